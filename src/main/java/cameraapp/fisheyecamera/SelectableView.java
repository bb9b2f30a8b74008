/*
 * A plain View with a public selected flag that callers set and read. It adds no drawing or
 * behaviour.
 */
package cameraapp.fisheyecamera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SelectableView extends View
{
    public boolean selected;

    public SelectableView(Context context, AttributeSet attribute)
    {
        super(context, attribute);
    }
}
