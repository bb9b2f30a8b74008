/*
 * Drives the live camera preview and still-image filtering. Camera frames arrive in onPreviewFrame
 * through four reusable buffers and go to a FrameProcessor thread. That thread converts each frame
 * to RGBA with YuvToRgbConverter, asks the GL view to redraw and returns the buffer to the camera.
 * Still images go through renderFrame or renderAllocation, which take the current filter's type
 * code and run one or two RenderScript passes in runFilterPass. The filter ring, the RenderScript
 * context, the scripts and the texture are static and shared by all instances and callers.
 */
package cameraapp.fisheyecamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.TextView;

import cameraapp.fisheyecamera.Share.ShareView;
import cameraapp.fisheyecamera.render.CameraRenderer;
import cameraapp.fisheyecamera.effect.EffectParam;
import cameraapp.fisheyecamera.effect.FilterConstants;
import cameraapp.fisheyecamera.render.control.FilterSeekController;
import cameraapp.fisheyecamera.settings.SettingsDialog;
import cameraapp.fisheyecamera.effect.fisheye.FisheyeFogFilter;
import cameraapp.fisheyecamera.effect.fisheye.FisheyeGradingFilter;
import cameraapp.fisheyecamera.effect.fisheye.FisheyeFilter2;
import cameraapp.fisheyecamera.effect.fisheye.FisheyeGrayscaleFilter;
import cameraapp.fisheyecamera.effect.fisheye.SketchFilter;
import cameraapp.fisheyecamera.helper.FpsCounter;
import cameraapp.fisheyecamera.helper.FrameTimer;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class PreviewFilterProcessor implements SeekBar.OnSeekBarChangeListener {
    /**
     * The selected filter, kept static so the still-image helpers can read its parameter without
     * an instance. createFilters sets it, and nextFilter and previousFilter change it.
     */
    public static EffectParam currentFilter;
    /**
     * A fixed ring of four filters filled by createFilters. nextFilter and previousFilter wrap
     * around its length.
     */
    private static EffectParam[] filters = new EffectParam[4];
    /**
     * Position of currentFilter in filters; initialize resets it to 0.
     */
    private static int filterIndex;
    public FilterSeekController filterSeekController;
    private String logTag = "TEST";

    private Camera camera;
    private TextView fpsText;

    //YUV to RGBA conversion
    public static RenderScript renderScript;
    private static YuvToRgbConverter yuvConverter;

    public FrameProcessor frameProcessor;
    private Thread processingThread;
    private Context context;

    /**
     * RGBA texture built from EffectParam.textureBitmap. Filter code 4 binds it as a second input
     * and derives its scale from its width.
     */
    public static Allocation textureAllocation;
    private static FisheyeFilter fisheyeFilter;
    private static CartoonEdgeFilter cartoonFilter;
    private static BackgroundChangeFilter backgroundFilter;
    /**
     * Scratch allocation for the first of the two code-3 passes. It is reused across calls and
     * rebuilt when the output size changes.
     */
    private static Allocation intermediateAllocation;


    FrameTimer yuvTimer = new FrameTimer("YUV To RGBA convertion", 40);
    FrameTimer filterTimer = new FrameTimer("RS filtering", 40);
    private FpsCounter frameCounter = null;
    Object placeholderLock = new Object();

    /**
     * Filters ShareView.sourceBitmap in place with the current filter, using the filter's
     * parameter as the radius. With a transparent colour, renderFrame instead swaps in a new
     * bitmap.
     */
    public static void processShare(int background_color) {
        renderFrame(ShareView.sourceBitmap, ShareView.sourceBitmap, PreviewFilterProcessor.currentFilter.parameter, background_color, currentFilterType());
    }

    /**
     * Reads from source and writes into ShareView.sourceBitmap, which must already exist because
     * it supplies the output size and config.
     */
    public static void processBitmap(Bitmap source, int background_color) {
        renderFrame(source, ShareView.sourceBitmap, PreviewFilterProcessor.currentFilter.parameter, background_color, currentFilterType());
    }

    /**
     * Advances the ring, wrapping past the last filter to the first, then renders source with the
     * new filter.
     */
    public static void nextFilterAndProcess(Bitmap source, int background, boolean isLastFilter) {
        nextFilter();
        processBitmap(source, background);
    }

    /**
     * Wraps in as an allocation, creates an output of the same type, runs the filter, then
     * destroys both, so every call allocates and frees its own script memory. With
     * Color.TRANSPARENT the result goes into a new bitmap sized like out, which then replaces
     * ShareView.sourceBitmap; any other colour writes into out directly.
     */
    public static void renderFrame(Bitmap in, Bitmap out, float radius, int color, int filter_code) {
        Allocation input_allocation = Allocation.createFromBitmap(renderScript, in);
        Allocation out_allocation = Allocation.createTyped(renderScript, input_allocation.getType());

        // Color.TRANSPARENT is 0, so every other value, including opaque black, takes the in-place
        // branch.
        if (color == Color.TRANSPARENT) {
            Bitmap filteredBitmap = Bitmap.createBitmap(out.getWidth(), out.getHeight(), out.getConfig());
            runFilterPass(input_allocation, out_allocation, filteredBitmap, color, filter_code, radius);
            ShareView.sourceBitmap = filteredBitmap;
        } else {
            runFilterPass(input_allocation, out_allocation, out, color, filter_code, radius);
        }
        input_allocation.destroy();
        out_allocation.destroy();

    }

    /**
     * Runs the current filter on allocations the caller owns. Unlike renderFrame, it neither
     * creates nor destroys them.
     */
    public static void renderAllocation(Allocation input_allocation, Allocation out_allocation, Bitmap out, int background) {
        int filter_code = PreviewFilterProcessor.currentFilterType();
        float radius = PreviewFilterProcessor.currentFilter.parameter;
        runFilterPass(input_allocation, out_allocation, out, background, filter_code, radius);
    }

    /**
     * Picks one of three paths by filter_code. Code 3 runs the fisheye script into an intermediate
     * allocation and then the edge script into output. Code 4 runs the fisheye script with the
     * texture as a second source and a scale derived from widths. Every other code, including -1,
     * runs the fisheye script once with scale 1. Each path calls renderScript.finish before the
     * result is read and ends by copying output into out_bitmap.
     */
    private static void runFilterPass(Allocation input, Allocation output, Bitmap out_bitmap, int color, int filter_code, float radius) {
        // A transparent color zeroes every channel and sets the transparency flag passed to the scripts.
        // Example: 0xFFFF8000 gives r=1.0, g=128/255≈0.502, b=0, a=1.
        float r = color == Color.TRANSPARENT ? 0 : Color.red(color) / 255f;
        float g = color == Color.TRANSPARENT ? 0 : Color.green(color) / 255f;
        float b = color == Color.TRANSPARENT ? 0 : Color.blue(color) / 255f;
        // Alpha is 1 for any colour other than transparent, whatever that colour's own alpha is;
        // 0x80FF0000 still gives a = 1.
        float a = color == Color.TRANSPARENT ? 0 : 1;

        if (filter_code == 3) {
            // The cached allocation is checked against out_bitmap's size but built from input's
            // type, so input and out_bitmap are expected to have the same dimensions.
            if (intermediateAllocation == null
                    || intermediateAllocation.getType().getX() != out_bitmap.getWidth()
                    || intermediateAllocation.getType().getY() != out_bitmap.getHeight()) {
                intermediateAllocation = Allocation.createTyped(renderScript, input.getType());
            }

            fisheyeFilter.setInputAllocation(input);
            // This pass gets alpha 1 instead of a, and the transparent case is signalled only by
            // the boolean flag.
            fisheyeFilter.setParams(radius, r, g, b, 1, filter_code, color == Color.TRANSPARENT, 1f);
            fisheyeFilter.filterAllocation(intermediateAllocation);
            // Blocks until the fisheye kernel completes, so the edge pass reads a fully written
            // intermediate allocation.
            renderScript.finish();
            cartoonFilter.setInputAllocation(intermediateAllocation);
            // Reuses the same colour and flag, with alpha again fixed at 1.
            cartoonFilter.setEdgeParams(r, g, b, 1, color == Color.TRANSPARENT);
            cartoonFilter.filterAllocation(output);
            renderScript.finish();
            output.copyTo(out_bitmap);
        } else if (filter_code == 4) {
            // radm cancels out, so kv = input width / 2448. Example: an input 1224 wide gives kv =
            // 0.5. textureAllocation must already exist, because initialize creates it on a
            // background thread.
            float radm = (PreviewFilterProcessor.textureAllocation.getType().getX() * 0.5f);
            float imr = input.getType().getX() / radm;
            float kr = 2448f / radm;
            float kv = imr / kr;

            // Binds the texture to the script's second slot. The binding stays there until
            // something replaces it.
            fisheyeFilter.setAuxAllocation(PreviewFilterProcessor.textureAllocation);
            fisheyeFilter.setInputAllocation(input);
            // kv goes into the final scaleFactor slot in place of the 1f used by the other paths.
            fisheyeFilter.setParams(radius, r, g, b, a, filter_code, color == Color.TRANSPARENT, kv);
            fisheyeFilter.filterAllocation(output);
            renderScript.finish();
            output.copyTo(out_bitmap);
        } else {
            fisheyeFilter.setInputAllocation(input);
            fisheyeFilter.setParams(radius, r, g, b, a, filter_code, color == Color.TRANSPARENT, 1f);
            fisheyeFilter.filterAllocation(output);
            renderScript.finish();
            output.copyTo(out_bitmap);
        }
    }

    public static void previousFilterAndProcess(Bitmap source, int background, boolean isLastFilter) {
        previousFilter();
        processBitmap(source, background);
    }


    /**
     * Wraps forward: with four filters, index 3 becomes 0.
     */
    public static void nextFilter() {
        filterIndex = filterIndex == filters.length - 1 ? 0 : filterIndex + 1;
        currentFilter = filters[filterIndex];
    }

    /**
     * Wraps backward: index 0 becomes 3.
     */
    public static void previousFilter() {
        filterIndex = filterIndex == 0 ? filters.length - 1 : filterIndex - 1;
        currentFilter = filters[filterIndex];
    }


    /**
     * Maps the current filter's class to the mode code passed to the scripts. The checks run in
     * this order, so an object matching more than one class gets the first code. Returns -1 when
     * currentFilter is null or matches none of the classes.
     */
    public static int currentFilterType() {
        if (currentFilter instanceof FisheyeFogFilter)
            return 1;
        else if (currentFilter instanceof FisheyeGrayscaleFilter)
            return 2;
        else if (currentFilter instanceof SketchFilter)
            return 3;
        else if (currentFilter instanceof FisheyeFilter2)
            return 4;
        else if (currentFilter instanceof FisheyeGradingFilter)
            return 5;
        return -1;
    }


    /**
     * Passes slider progress to the current filter's controller. Progress is ignored until
     * attachNextFilter or attachPreviousFilter has created a controller.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (filterSeekController != null) {
            filterSeekController.setProgress(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Runs for each filled preview buffer. It counts preview fps and hands the buffer to
     * frameProcessor, which startPreview must already have created.
     */
    public class FramePreviewCallback implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // The first frame only creates the counter, and ticking begins with the second frame.
            if (previewFpsCounter == null) {
                previewFpsCounter = new FpsCounter(fpsText, "Preview FPS = ", 40);
            } else {
                previewFpsCounter.tick();
            }

            frameProcessor.onFrame(data, camera);
        }
    }

    /**
     * Maps each preview array to the ByteBuffer that wraps it. onFrame drops any array not found
     * here, so only buffers from createPreviewBuffer are processed. Arrays use identity for equals
     * and hashCode, so lookup is by the exact array object.
     */
    private Map<byte[], ByteBuffer> bufferMap = new HashMap<byte[], ByteBuffer>();
    /**
     * Keeps releaseCamera and stopAndVerify from overlapping.
     */
    private final Object frameLock = new Object();
    private FpsCounter previewFpsCounter = null;

    /**
     * Stops everything and then asserts that the processing thread has ended. Java monitors are
     * reentrant, so locking frameLock again inside releaseCamera does not block.
     */
    public void stopAndVerify() {
        synchronized (frameLock) {
            releaseCamera();
            if(frameProcessor != null)
                frameProcessor.checkThreadTerminated();
        }
    }

    /**
     * Sets up conversion buffers for the preview size, creates a new FrameProcessor and queues
     * four callback buffers with the camera. The buffers are sized from CameraActivity.previewSize
     * rather than the argument, so both must describe the same size. initialize must have run so
     * that yuvConverter exists, and startProcessing must follow for frames to be consumed.
     */
    public void startPreview(Camera camera, CameraActivity activity, Camera.Size previewSize) {
        this.camera = camera;

        yuvConverter.allocateBuffers(previewSize.width, previewSize.height);
        frameProcessor = new FrameProcessor();
        this.camera.setPreviewCallbackWithBuffer(new FramePreviewCallback());
        this.camera.addCallbackBuffer(createPreviewBuffer(CameraActivity.previewSize));
        this.camera.addCallbackBuffer(createPreviewBuffer(CameraActivity.previewSize));
        this.camera.addCallbackBuffer(createPreviewBuffer(CameraActivity.previewSize));
        this.camera.addCallbackBuffer(createPreviewBuffer(CameraActivity.previewSize));
    }

    /**
     * The filters and textureAllocation are created asynchronously. Until that task finishes,
     * fisheyeFilter and cartoonFilter are null and runFilterPass cannot run. The task requires
     * EffectParam.textureBitmap to be set.
     */
    public void initialize(CameraActivity ca) {
        // Also marks where the filter scripts get created; see the note above.
        this.context = ca;
        fpsText = (TextView) ca.findViewById(R.id.fps_preview_tv);
        // Replaces the shared static context, which the converter and every script below are built
        // on.
        renderScript = RenderScript.create(this.context);
        yuvConverter = new YuvToRgbConverter(renderScript);

        // Runs on the thread pool so the texture upload and script loading do not block the
        // caller.
        new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                PreviewFilterProcessor.textureAllocation = Allocation.createFromBitmap(PreviewFilterProcessor.renderScript, EffectParam.textureBitmap);
                PreviewFilterProcessor.backgroundFilter = new BackgroundChangeFilter(renderScript);
                PreviewFilterProcessor.fisheyeFilter = new FisheyeFilter(renderScript);
                PreviewFilterProcessor.cartoonFilter = new CartoonEdgeFilter(renderScript);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Resets the ring position, but leaves currentFilter as it is.
        filterIndex = 0;
    }

    /**
     * Moves to the next filter, gives it to the renderer and builds a new seek controller so the
     * slider edits that filter.
     */
    public void attachNextFilter(CameraRenderer cameraRenderer) {
        nextFilter();
        cameraRenderer.setFilter(PreviewFilterProcessor.currentFilter);
        filterSeekController = new FilterSeekController(PreviewFilterProcessor.currentFilter);
    }

    public void attachPreviousFilter(CameraRenderer cameraRenderer) {
        previousFilter();
        cameraRenderer.setFilter(PreviewFilterProcessor.currentFilter);
        filterSeekController = new FilterSeekController(PreviewFilterProcessor.currentFilter);
    }

    public void loadFilters(EffectParam[] effectParams) {
        SettingsDialog.loadFilters(effectParams);
    }

    /**
     * NV21 uses 12 bits per pixel, so 640x480 needs 640*480*12 = 3686400 bits, which is 460800
     * bytes, plus one byte for 460801. The array is then registered in bufferMap so onFrame can
     * recognise it.
     */
    public byte[] createPreviewBuffer(Camera.Size previewSize) {
        int bitsPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.NV21);
        long sizeInBits = previewSize.height * previewSize.width * bitsPerPixel;
        int bufferSize = (int) Math.ceil(sizeInBits / 8.0) + 1;
        // Creating the byte array this way and wrapping it, as opposed to using .allocate(),
        // should guarantee that there will be an array to work with.
        byte[] byteArray = new byte[bufferSize];
        ByteBuffer buffer = ByteBuffer.wrap(byteArray);
        if (!buffer.hasArray() || (buffer.array() != byteArray)) {
            throw new IllegalStateException("Failed to create valid buffer for camera source.");
        }

        this.bufferMap.put(byteArray, buffer);
        return byteArray;
    }

    /**
     * Fills the four slots in order with fog, grayscale, sketch and a disabled FisheyeFilter2.
     * SettingsDialog then loads saved settings into them, and filters[filterIndex] is selected.
     * This must run before any call that reads currentFilter.
     */
    public void createFilters() {
        int index = 0;

        PreviewFilterProcessor.filters[index++] = new FisheyeFogFilter(0.5f);
        PreviewFilterProcessor.filters[index++] = new FisheyeGrayscaleFilter(0.5f);
        PreviewFilterProcessor.filters[index++] = new SketchFilter(0.4f);
        FisheyeFilter2 filter = new FisheyeFilter2(0.4f);
        filter.setEnabled(false);
        PreviewFilterProcessor.filters[index++] = filter;
        loadFilters(filters);
        PreviewFilterProcessor.currentFilter = filters[PreviewFilterProcessor.filterIndex];
    }


    /**
     * A single-slot handoff between the camera callback and the processing thread. onFrame stores
     * the newest buffer in pendingBuffer and gives any unprocessed older buffer back to the
     * camera, so frames are dropped rather than queued. run waits on lock, converts the pending
     * buffer, requests a render and returns the buffer. running and pendingBuffer are only read or
     * written while holding lock.
     */
    private class FrameProcessor implements Runnable {
        private boolean running = true;
        private ByteBuffer pendingBuffer;
        final Object lock = new Object();
        private int frameCount = 0;
        private long startTime = SystemClock.elapsedRealtime();
        private long frameTimeMs;

        FrameProcessor() {
        }

        /**
         * Requests a GL redraw only once FilterConstants.isRendererReady is set.
         */
        private void reportFrame() {
            if (FilterConstants.isRendererReady) {//don't draw until the renderer was initialized
                CameraActivity.glFilterView.requestRender();
            }
        }

        void checkThreadTerminated() {
            // Checked only when assertions are enabled for this class. releaseCamera clears the
            // field once it has joined the thread.
            assert processingThread == null || processingThread.getState() == Thread.State.TERMINATED;
        }


        /**
         * notifyAll wakes a waiting run loop so it checks running again; a false value makes the
         * loop return.
         */
        void setRunning(boolean state) {

            synchronized (lock) {
                running = state;
                lock.notifyAll();
            }
        }

        /**
         * Called from the preview callback for each frame.
         */
        void onFrame(byte[] data, Camera camera) {
            synchronized (lock) {
                if (pendingBuffer != null) {
                    // Hand the unprocessed previous buffer back to the camera.
                    camera.addCallbackBuffer(pendingBuffer.array());
                    pendingBuffer = null;
                }

                // An array not found in bufferMap is neither processed nor given back with
                // addCallbackBuffer.
                if (!bufferMap.containsKey(data)) {
                    Log.e(logTag,
                            "Skipping frame.  Could not find ByteBuffer associated with the image data from the camera.");
                    return;
                }
                frameTimeMs = SystemClock.elapsedRealtime() - startTime;
                frameCount++;
                pendingBuffer = bufferMap.get(data);
                lock.notifyAll();
            }
        }

        /**
         * The loop ends only when running is false or its wait is interrupted.
         */
        @Override
        public void run() {
            ByteBuffer convertedBuffer;
            while (true) {
                synchronized (lock) {
                    while (running && (pendingBuffer == null)) {
                        try {
                            // Wait for the next frame to be received from the camera, since we
                            // don't have it yet.
                            lock.wait();
                        } catch (InterruptedException ex) {
                            Log.d(logTag, "Frame processing loop terminated.", ex);
                            return;
                        }
                    }

                    // A stop request wins even when a frame is pending, and that buffer stays in
                    // pendingBuffer.
                    if (!running) {
                        // Exit the loop once processing has been stopped.
                        return;
                    }
                    // The conversion runs while holding lock, so onFrame waits for the whole
                    // conversion.
                    if (yuvConverter != null) {
                        yuvTimer.start();
                        yuvConverter.convertFrame(pendingBuffer.array());
                        yuvTimer.tick();
                    }

                    convertedBuffer = pendingBuffer;
                    pendingBuffer = null;

                    reportFrame();


                }

                // Hands the converted buffer back outside the lock so the camera can refill it.
                camera.addCallbackBuffer(convertedBuffer.array());

            }
        }
    }

    /**
     * Writes the current filter settings back through SettingsDialog.
     */
    public void unloadFilters() {
        SettingsDialog.saveFilters(filters);
    }

    /**
     * Needs frameProcessor from startPreview. Calling setRunning(true) before start lets a
     * processor that releaseCamera stopped run again.
     */
    public void startProcessing() {
        processingThread = new Thread(frameProcessor);
        frameProcessor.setRunning(true);
        processingThread.start();
        Log.e("TEST", "after start filter thread");
    }

    /**
     * The order matters. Stopping and joining the thread first means it no longer calls
     * camera.addCallbackBuffer; then bufferMap is cleared, and then the preview is stopped, the
     * callback and texture are detached and the camera is released. An interrupted join still
     * clears processingThread.
     */
    public void releaseCamera() {
        synchronized (frameLock) {
            //
            // Stop the frame processing thread
            //
            if (this.frameProcessor != null) {
                this.frameProcessor.setRunning(false);
            }

            if (this.processingThread != null) {
                try {
                    processingThread.join();
                } catch (InterruptedException e) {
                    Log.d(this.logTag, "Frame processing thread interrupted on release.");
                }
                processingThread = null;
            }

            if (this.bufferMap != null) {
                this.bufferMap.clear();
            }

            //
            // Tear down camera preview
            //
            try {
                if (this.camera != null) {
                    this.camera.stopPreview();
                    this.camera.setPreviewCallbackWithBuffer(null);
                    try {
                        // setPreviewTexture was added in API 11 (Honeycomb), so older releases
                        // skip this call.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            this.camera.setPreviewTexture(null);
                        }
                    } catch (Exception e) {
                        Log.e(this.logTag, "Failed to clear camera preview: " + e);
                    }
                    this.camera.release();
                    this.camera = null;
                }
            } catch (Exception e) {
                Log.e(this.logTag, "Failed to clear camera preview: " + e);
            }
        }
    }
}
