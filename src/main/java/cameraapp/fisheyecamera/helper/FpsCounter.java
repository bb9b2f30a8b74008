/*
 * Measures frame rate over fixed windows of ticks. While running, each tick counts down, and at
 * zero the average frames per second for the window is posted to the TextView on the UI thread, or
 * logged when there is no TextView. The window then restarts. When not running, ticks instead add
 * the time since startTime into elapsedTotal until the countdown is used up.
 */
package cameraapp.fisheyecamera.helper;

import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.widget.TextView;

import cameraapp.fisheyecamera.CameraActivity;

/**
 * Counts ticks and reports the average rate once per interval ticks. aInterval must be positive:
 * with 0 the counter goes negative and never reaches zero, so nothing is reported.
 */
public class FpsCounter {

    /**
     * Set true by the constructor; when false, tick takes the accumulating branch.
     */
    boolean running;
    int remainingFrames;
    int interval;
    public double elapsedTotal = 0;
    long startTime;
    String label;
    String fpsText;
    private Paint paint;
    TextView textView;

    public FpsCounter(TextView textView , String aLabel, int aInterval) {
        label = aLabel;
        paint = new Paint();
        paint.setColor(Color.BLUE);
        paint.setTextSize(30);
        this.textView = textView;
        running = true;
        remainingFrames = aInterval;
        interval = remainingFrames;
        startTime = System.currentTimeMillis();
    }

    /**
     * Always returns true while running. Otherwise it returns true only once remainingFrames has
     * reached 0.
     */
    public boolean tick() {
        if (running) {
            remainingFrames--;
            if (remainingFrames == 0) {
                long now = System.currentTimeMillis();
                // Example: 30 frames in 1500 ms is 50 ms per frame, shown as
                // 1000/50 = "20.0".
                float millisPerFrame = (float) (now - startTime) / interval;

                if (textView != null) {
                    fpsText = String.valueOf(1000.f / millisPerFrame);
                    // Keeps four characters. For example, "29.41176" becomes "29.4", but "100.0"
                    // becomes "100.".
                    if (fpsText.length() > 4) {
                        fpsText = fpsText.substring(0, 4);
                    }
                    fpsText = label + fpsText;
                    // tick may run off the UI thread, so setText is posted to it.
                    CameraActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textView.setText(fpsText);
                        }
                    });
                } else {
                    Log.e("TEST", label + String.valueOf(1000.f / millisPerFrame));
                }
                startTime = System.currentTimeMillis();
                remainingFrames = interval;
            }
        } else {
            if (remainingFrames > 0) {
                // startTime is not reset here, so each call adds the full time since the last
                // window started.
                elapsedTotal = elapsedTotal + (System.currentTimeMillis() - startTime);
                remainingFrames--;
            }
            if (remainingFrames != 0) {
                return false;
            }
        }
        return true;
    }
}
