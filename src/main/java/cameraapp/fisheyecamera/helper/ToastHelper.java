/*
 * Keeps at most one toast visible. Each showToast cancels the last toast still held in
 * currentToast, then makes and shows a new one. Both overloads differ only in whether the text is
 * a string resource id or a CharSequence.
 */
package cameraapp.fisheyecamera.helper;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper extends Toast {
    /**
     * Holds the most recent toast; cancelToast does not clear it.
     */
    private static Toast currentToast = null;

    public static void cancelToast() {
        if (currentToast != null) {
            // Cancelling a toast that has already disappeared has no visible effect.
            currentToast.cancel();
        }
    }

    public static void showToast(Context context,
                                 int stringResourceId, int duration) {
        cancelToast();
        currentToast = makeText(context, stringResourceId,
                duration);
        currentToast.show();
    }

    public static void showToast(Context context,
                                 CharSequence message, int duration) {
        cancelToast();
        currentToast = makeText(context, message, duration);
        currentToast.show();
    }

    protected ToastHelper() {
        super(null);
    }
}
