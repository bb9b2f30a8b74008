/*
 * Renders live filter previews while the user drags a SeekBar. During a drag, each progress change
 * cancels the pending PreviewTask and starts a new one. That task turns the progress into a
 * distortion value, renders the scaled image through PreviewFilterProcessor into one of three
 * rotating bitmaps, and shows the result in the ImageView. The bitmaps and RenderScript
 * allocations are static and shared by all instances, so prepareBuffers must run for an image
 * before previews start, and release frees them. Lifting the finger clears tracking and notifies
 * the PreviewStopListener.
 */
package cameraapp.fisheyecamera.Share;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.renderscript.Allocation;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import cameraapp.fisheyecamera.PreviewFilterProcessor;

public class SeekPreviewController implements SeekBar.OnSeekBarChangeListener {
    private SeekBar seekBar;
    private ImageView imageView;
    /**
     * Static, so a drag started on any instance's bar turns on previews for every instance.
     */
    private static volatile boolean tracking = false;
    private final int bufferCount = 3;
    private static Bitmap scaledBitmap = null;
    private static Bitmap[] previewBitmaps = null;
    private static Allocation inputAllocation = null;
    private static Allocation[] outputAllocations = null;
    PreviewTask previewTask = null;
    public static Object lock = new Object();
    private int currentFrame = 0;

    private PreviewStopListener callback = null;
    public interface PreviewStopListener{
        public void onPreviewStopped();
    }

    /**
     * Destroys and drops the shared allocations, and drops the scaled bitmap. prepareBuffers must
     * run again before another preview renders, or renderFrame gets null allocations.
     */
    public static void release(){


        if (inputAllocation != null)
            inputAllocation.destroy();
        inputAllocation = null;
        if (outputAllocations != null) {

            for (int i = 0; i < outputAllocations.length; i++) {
                outputAllocations[i].destroy();
                outputAllocations[i] = null;
            }
            outputAllocations = null;
        }

        scaledBitmap = null;
    }
    public ImageView getImageView() {
        return imageView;
    }

    private class PreviewTask extends AsyncTask<Integer, Integer, Integer> {
        /**
         * Set once this task starts rendering, so a task cancelled before then shows nothing.
         */
        Boolean running = false;
        void showFrame(Integer frameIndex){
            if (frameIndex != -1) {
                imageView.setImageBitmap(previewBitmaps[frameIndex]);
                imageView.invalidate();
            }

        }
        protected void onFrameDone(Integer frameIndex) {
            showFrame(frameIndex);
        }

        /**
         * A task cancelled after it rendered still shows its frame, so the last finished render
         * appears even when a newer request cancelled it.
         */
        protected void onFrameCancelled(Integer frameIndex) {
            if (running) {
                showFrame(frameIndex);
            }

        }

        // renders into the next of the rotating preview buffers and returns its index
        protected Integer renderFrame(Integer... strength){
            int frameIndex = -1;
            if (!isCancelled()) {
                running = true;
                frameIndex = currentFrame;
                // Progress 50 maps to zero distortion; for example, 0 gives -1, 75 gives 0.5 and
                // 100 gives 1.
                float distortion = (float) (strength[0] - 50) / 50;
                // This writes the filter shared through PreviewFilterProcessor, not a per-task copy.
                PreviewFilterProcessor.currentFilter.parameter = distortion;
                PreviewFilterProcessor.renderAllocation(inputAllocation, outputAllocations[frameIndex], previewBitmaps[frameIndex], ShareImageActivity.backgroundColor);
                ShareImageActivity.readPixelColor(previewBitmaps[frameIndex]);
                // Advancing modulo three means consecutive renders write into different bitmaps.
                currentFrame = (currentFrame + 1) % bufferCount;
            }
            return  frameIndex;
        }
        @Override
        protected Integer doInBackground(Integer... strength) {
            return renderFrame(strength);
        }

        @Override
        protected void onCancelled(Integer result) {
            onFrameCancelled(result);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onFrameDone(result);
        }
    }

    SeekPreviewController(ImageView imageView, SeekBar seekBar, PreviewStopListener callback){
        this.seekBar = seekBar;
        this.imageView = imageView;
        this.seekBar.setOnSeekBarChangeListener(this);
        this.callback = callback;
    }


    /**
     * cancel(false) lets a running render finish; it only marks the task, so onCancelled runs in
     * place of onPostExecute.
     */
    public void requestPreview(int progress){

        if (previewTask != null){
            previewTask.cancel(false);
        }
        previewTask = new PreviewTask();
        previewTask.execute(progress);
    }

    public void prepareBuffers(Bitmap originalImageBitmap){

        Log.e("TEST", "create_sb_alloc (ShareActivity)");

        currentFrame = 0;
        // The allocations of an earlier image are destroyed before new ones replace them.
        release();

        // Scales the image so its longer side becomes 800 pixels: 4000x3000 gives a ratio of 5 and
        // a size of 800x600. A smaller image is scaled up in the same way.
        float scaleRatio = Math.max((float) originalImageBitmap.getWidth() / 800, (float) originalImageBitmap.getHeight() / 800);
        scaledBitmap = Bitmap.createScaledBitmap(originalImageBitmap, (int) (originalImageBitmap.getWidth() / scaleRatio), (int) (originalImageBitmap.getHeight() / scaleRatio), false);

        previewBitmaps = new Bitmap[bufferCount];
        for (int i = 0; i < bufferCount; ++i)
            previewBitmaps[i] = Bitmap.createBitmap(scaledBitmap.getWidth(), scaledBitmap.getHeight(), scaledBitmap.getConfig());

        inputAllocation = Allocation.createFromBitmap(PreviewFilterProcessor.renderScript, scaledBitmap);
        outputAllocations = new Allocation[bufferCount];
        for (int i = 0; i < bufferCount; ++i)
            outputAllocations[i] = Allocation.createFromBitmap(PreviewFilterProcessor.renderScript, previewBitmaps[i]);

        // Buffer 0 is shown at once, and currentFrame moves to 1 so the first render does not
        // write into the displayed bitmap.
        imageView.setImageBitmap(previewBitmaps[0]);
        currentFrame = (currentFrame + 1) % bufferCount;


    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress changes made outside a drag, including ones set in code, render nothing.
        if(SeekPreviewController.tracking){
            Log.e("TEST", "onProgressChanged (SeekBar)");
            requestPreview(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Log.e("TEST", "onStartTrackingTouch (SeekBar)");
        SeekPreviewController.tracking = true;
        requestPreview(this.seekBar.getProgress());
        final Handler handler = new Handler();
        Runnable showImageViewRunnable = new Runnable() {
            @Override
            public void run() {
                imageView.setVisibility(View.VISIBLE);
            }
        };
        // The image view becomes visible 50 ms after the drag starts, on the thread that created
        // this Handler.
        handler.postDelayed(showImageViewRunnable, 50);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Log.e("TEST", "onStopTrackingTouch (SeekBar)");
        SeekPreviewController.tracking = false;
        if (callback != null){
            callback.onPreviewStopped();
        }
    }
}
