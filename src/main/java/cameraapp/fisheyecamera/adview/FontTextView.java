/*
 * A TextView whose every constructor sets its typeface to a font loaded from the app's assets,
 * except in the layout editor's preview.
 */
package cameraapp.fisheyecamera.adview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class FontTextView extends TextView {

    public FontTextView(Context context) {
        super(context);
        init();
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public static Typeface getNormal(Context context) {
        // Builds a new Typeface from the asset on each call, so each view reads the font file
        // again.
        return Typeface.createFromAsset(context.getAssets(),
                "SF-UI-Text-Medium.otf");
    }

    public void init() {
        if (!isInEditMode()) {
            setTypeface(getNormal(getContext()));
        }
    }
}
