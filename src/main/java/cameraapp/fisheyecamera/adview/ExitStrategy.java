/*
 * Keeps a static flag that is true only during a timed window: startExitDelay sets it and posts a
 * reset, and shutDown clears it and cancels that reset.
 */
package cameraapp.fisheyecamera.adview;

import android.os.Handler;

public class ExitStrategy {
    private static boolean isAbletoExit = false;
    private static Handler handler = new Handler();

    public static boolean canExit() {
        return isAbletoExit;
    }

    public static void shutDown() {
        isAbletoExit = false;
        handler.removeCallbacks(runnable);
    }

    public static void startExitDelay(long ms) {
        isAbletoExit = true;
        handler.postDelayed(runnable, ms);
    }

    static Runnable runnable = new Runnable() {
        @Override
        public void run() {
            isAbletoExit = false;
        }
    };
}
