/*
 * Sets up the legacy android.hardware.Camera for the activity and handles tap-to-focus, flash
 * cycling and still capture. It reads and writes static state on CameraActivity (camera,
 * cameraParameters, previewSize, pictureSize, firstViewLayer, instance). It also caches the
 * supported size and flash lists in its own static fields for other helpers. configureParameters
 * picks a preview size and a matching picture size, hands both to SettingsDialog.loadSizes and
 * then writes them into the parameters. Capture runs from takePhoto into the picture callback:
 * decode, optional size cap, square crop, mirror for the front camera, a copy for
 * ShareImageActivity, then that activity is started.
 */
package cameraapp.fisheyecamera.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.widget.Toast;

import cameraapp.fisheyecamera.CameraActivity;
import cameraapp.fisheyecamera.PreviewFilterProcessor;
import cameraapp.fisheyecamera.R;
import cameraapp.fisheyecamera.Share.ShareImageActivity;
import cameraapp.fisheyecamera.Share.ShareView;
import cameraapp.fisheyecamera.settings.SettingsDialog;

import java.util.ArrayList;
import java.util.List;

public class CameraSetup {
    /**
     * Updated as a side effect of findCameraId whenever a matching camera is found.
     */
    public static int cameraIndex = 0;
    /**
     * Filled by configureParameters. SizeSpinnerAdapter indexes previewSizes and pictureSizes by
     * position, so they must be set before a spinner is drawn.
     */
    public static List<Camera.Size> previewSizes = null;
    public static List<Camera.Size> videoSizes = null;
    public static List<String> flashModes = null;
    public static List<Camera.Size> pictureSizes = null;

    /**
     * Returns the index of the first camera whose facing equals cameraType, or 0 if none matches.
     * In the no-match case cameraIndex keeps its old value.
     */
    public static int findCameraId(int cameraType) {
        // find the first camera facing the requested direction
        int cameraId = 0;

        Camera.CameraInfo info = new Camera.CameraInfo();
        int numCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == cameraType) {
                try {
                    cameraId = i;
                    cameraIndex = cameraId;
                    break;
                } catch (RuntimeException e) {
                    Log.e("TEST", "Camera failed to open: " + e.getLocalizedMessage());
                }
            }
        }
        return cameraId;
    }

    /**
     * Chooses the size whose pixel area is closest to 777600; on a tie the earlier entry is kept.
     * Example: 1280 x 720 is 144000 away, while 1024 x 768 is only 8832 away, so 1024 x 768 wins.
     * A null or empty list gives null.
     */
    private static Camera.Size pickNearestSize(List<Camera.Size> sizes) {
        Camera.Size previewSize = null;
        if (sizes != null) {
            double optSize = 777600;
            double minDistance = Double.MAX_VALUE;
            double nCurDistance;
            int nSize;

            for (Camera.Size size : sizes) {
                nSize = size.width * size.height;
                nCurDistance = Math.abs(nSize - optSize);
                if (minDistance > nCurDistance) {
                    minDistance = nCurDistance;
                    previewSize = size;
                }
            }
        }
        return previewSize;
    }

    /**
     * Takes the largest picture size whose width/height ratio is within 0.1 of the preview's.
     * previewSize must be non-null whenever pictureSizes is. Example: for a 1024 x 768 preview
     * (ratio 1.333), 4000 x 3000 qualifies, 4000 x 2250 (1.778) does not, and the larger
     * qualifying area wins.
     */
    private static Camera.Size pickMatchingAspectSize(List<Camera.Size> pictureSizes, Camera.Size previewSize) {
        Camera.Size pictureSize = null;
        if (pictureSizes != null) {
            float previewRatio = (float) previewSize.width / previewSize.height;
            float prevSize = previewSize.width * previewSize.height;
            final float deviation = 0.1f;
            double nSize;
            // Double.MIN_VALUE is the smallest positive double, so the first matching size always
            // replaces it.
            double maxSize = Double.MIN_VALUE;
            // find picture sizes matching preview aspect ratio (within a deviation limit)
            for (Camera.Size size : pictureSizes) {
                float ratio = (float) size.width / size.height;

                if (Math.abs(previewRatio - ratio) < deviation) {
                    nSize = size.width * size.height;
                    if (maxSize < nSize) {
                        maxSize = nSize;
                        pictureSize = size;
                    }
                }
            }
            // if no size with the aspect ratio within the deviation limit is found, or it is smaller than the preview - take the closest width
            if (pictureSize == null || !(pictureSize.width * pictureSize.height >= prevSize)) {
                float nCurWidthDelta;
                float minWidthDelta = Float.MAX_VALUE;
                // Closest width to the preview's; on a tie the first such entry is kept.
                for (Camera.Size size : pictureSizes) {
                    nCurWidthDelta = Math.abs(size.width - previewSize.width);
                    if (minWidthDelta > nCurWidthDelta) {
                        minWidthDelta = nCurWidthDelta;
                        pictureSize = size;
                    }
                }
            }
        }
        return pictureSize;
    }

    public static void applyDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        int degrees = 0;
        Display display = activity.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        // A rotation outside the four cases leaves degrees at 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: a front camera mounted at 270 with the display at 0 gives 270, then (360 -
            // 270) % 360 = 90.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            // Example: a back camera mounted at 90 with the display rotated 90 gives (90 - 90 +
            // 360) % 360 = 0. Adding 360 keeps the value non-negative before the modulo.
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }


    /**
     * The argument only supplies width and height; the matrix is applied to
     * ShareView.sourceBitmap, which is replaced by the result. Rotating 180 about the centre and
     * then mirroring x about the centre nets a vertical flip: a pixel at (x, y) ends at (x, height
     * - y).
     */
    public static void flipBitmap(Bitmap photoBitmap) {
        Matrix mergedMatrix = new Matrix();
        mergedMatrix.setRotate(180f, (float) (photoBitmap.getWidth() * 0.5), (float) (photoBitmap.getHeight() * 0.5));

        Matrix mirrorMatrix = new Matrix();
        mirrorMatrix.setValues(new float[]{-1, 0, 0, 0, 1, 0, 0, 0, 1});

        mergedMatrix.postTranslate(photoBitmap.getWidth() * -0.5f, photoBitmap.getHeight() * -0.5f);
        mergedMatrix.postConcat(mirrorMatrix);
        mergedMatrix.postTranslate((float) (photoBitmap.getWidth() * 0.5), (float) (photoBitmap.getHeight() * 0.5));

        ShareView.sourceBitmap = Bitmap.createBitmap(ShareView.sourceBitmap, 0, 0, ShareView.sourceBitmap.getWidth(), ShareView.sourceBitmap.getHeight(), mergedMatrix, false);
    }

    /**
     * Uses CameraActivity's static camera, parameters and firstViewLayer, which must all be set. It
     * drops back to plain auto focus and clears the indicator after one second.
     */
    static Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            CameraActivity.camera.cancelAutoFocus();
            if (CameraActivity.cameraParameters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_AUTO)) {
                CameraActivity.cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                CameraActivity.camera.setParameters(CameraActivity.cameraParameters);
            }
            // The colour stays until delayedResetFocus restores white and hides the rectangle.
            if (success) {
                CameraActivity.firstViewLayer.setColorFocusRect(Color.GREEN);
            } else {
                CameraActivity.firstViewLayer.setColorFocusRect(Color.RED);
            }
            CameraActivity.firstViewLayer.invalidate();
            delayedResetFocus(1000);
        }
    };

    /**
     * Has three paths. Without FOCUS_MODE_AUTO, it shows a toast and clears the rectangle after 10
     * ms. With focus-area support, it focuses on rect. Otherwise it focuses the whole frame and
     * schedules a reset, as the callback also does. Any exception, such as from setParameters, is
     * treated as unsupported.
     */
    public static void startAutofocus(Rect rect) {
        try {
            if (!CameraActivity.cameraParameters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_AUTO)) {
                ToastHelper.showToast(CameraActivity.instance, CameraActivity.instance.getResources().getString(R.string.autofocus_not_supported), Toast.LENGTH_SHORT);
                delayedResetFocus(10);
                Log.i("TEST", "Autofocus is not supported");
            } else if (CameraActivity.cameraParameters.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> focusList = new ArrayList<Camera.Area>();
                // Single area at weight 1000, the top of the range Camera.Area accepts. rect must
                // already be in the camera's -1000..1000 coordinates. The area is reused for
                // metering when supported.
                focusList.add(new Camera.Area(rect, 1000));
                CameraActivity.cameraParameters.setFocusAreas(focusList);
                if (CameraActivity.cameraParameters.getMaxNumMeteringAreas() > 0) {
                    CameraActivity.cameraParameters.setMeteringAreas(focusList);
                }
                // The areas set above reach the driver only through the setParameters call inside
                // triggerAutoFocus.
                triggerAutoFocus();
            } else {
                triggerAutoFocus();
                delayedResetFocus(1000);
            }
        } catch (Exception e) {
            ToastHelper.showToast(CameraActivity.instance, CameraActivity.instance.getResources().getString(R.string.autofocus_not_supported), Toast.LENGTH_SHORT);
            delayedResetFocus(10);
            e.printStackTrace();
            Log.i("TEST", "start autofocus error");
        }
    }

    /**
     * Runs only when NV21 preview is supported; otherwise it shows a toast and finishes the
     * activity. It changes cameraParams but never calls camera.setParameters, so the caller must
     * apply them.
     */
    public static void configureParameters(Camera.Parameters cameraParams) {
        if (cameraParams.getSupportedPreviewFormats().contains(ImageFormat.NV21)) {
            cameraParams.setPreviewFormat(ImageFormat.NV21);

            previewSizes = cameraParams.getSupportedPreviewSizes();
            pictureSizes = cameraParams.getSupportedPictureSizes();
            videoSizes = cameraParams.getSupportedVideoSizes();
            Camera.Size nearestSize = pickNearestSize(previewSizes);
            Camera.Size matchingPictureSize = pickMatchingAspectSize(pictureSizes, nearestSize);

            // From here on, the code reads CameraActivity.previewSize and pictureSize rather than
            // the local picks, so those must be set by this point.
            SettingsDialog.loadSizes(nearestSize, matchingPictureSize);

            Log.e("TEST", "Preview size: " + String.valueOf(CameraActivity.previewSize.width) + " x " + CameraActivity.previewSize.height);


            // auto focus
            List<String> focusList = cameraParams.getSupportedFocusModes();
            if (focusList != null && focusList.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            // antibanding effect
            List<String> antiBandingList = cameraParams.getSupportedAntibanding();
            if (antiBandingList != null && antiBandingList.contains(Camera.Parameters.ANTIBANDING_AUTO)) {
                cameraParams.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
            }

            // Height over width, for example 768 / 1024 = 0.75, compared below with the surface's
            // ratio.
            CameraActivity.previewAspectRatio = 1f * CameraActivity.previewSize.height / CameraActivity.previewSize.width;

            CameraActivity.previewRatioLarger = CameraActivity.previewAspectRatio > CameraActivity.surfaceAspectRatio;

            // Also updates cameraIndex as a side effect.
            int cameraId = findCameraId(CameraActivity.useFrontCamera
                    ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);

            applyDisplayOrientation(CameraActivity.instance, cameraId, CameraActivity.camera);

            // set preview and picture size
            cameraParams.setPreviewSize(CameraActivity.previewSize.width, CameraActivity.previewSize.height);
            cameraParams.setPictureSize(CameraActivity.pictureSize.width, CameraActivity.pictureSize.height);


            // initialize flash modes
            flashModes = cameraParams.getSupportedFlashModes();


            Matrix m = new Matrix();
            if (CameraActivity.previewRatioLarger) {
                m.setScale(CameraActivity.displayWidth * CameraActivity.previewAspectRatio / CameraActivity.displayHeight, 1, CameraActivity.surfaceCenterX, CameraActivity.surfaceCenterY);
            } else {
                m.setScale(1, CameraActivity.displayHeight * (1 / CameraActivity.previewAspectRatio) / CameraActivity.displayWidth, CameraActivity.surfaceCenterX, CameraActivity.surfaceCenterY);
            }
        } else {
            ToastHelper.showToast(CameraActivity.instance, "NV21 is not supported", Toast.LENGTH_LONG);
            CameraActivity.instance.finish();
        }
    }

    public static boolean hasFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int numCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return true;
            }
        }
        return false;
    }

    public static void cycleFlashMode() {
        FlashToggle.cycleFlashMode(flashModes, CameraActivity.camera, CameraActivity.cameraParameters, null, CameraActivity.instance);
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so this must be called from a
     * thread that has one, such as the UI thread.
     */
    private static void delayedResetFocus(long millis) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CameraActivity.firstViewLayer.setColorFocusRect(Color.WHITE);
                CameraActivity.firstViewLayer.setFocusRect(false, new Rect(0, 0, 0, 0));
                CameraActivity.firstViewLayer.invalidate();
            }
        }, millis);
    }

    /**
     * Centred crop to a square with side min(width, height). Example: 4000 x 3000 gives a 3000 x
     * 3000 square starting at x = 500, y = 0; the negative offset for the shorter side is clamped
     * to 0.
     */
    private static Bitmap cropToSquare(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width == height) {
            return bitmap;
        }
        int newWidth = (height > width) ? width : height;
        int newHeight = (height > width) ? height - (height - width) : height;
        int cropW = (width - height) / 2;
        cropW = (cropW < 0) ? 0 : cropW;
        int cropH = (height - width) / 2;
        cropH = (cropH < 0) ? 0 : cropH;
        return Bitmap.createBitmap(bitmap, cropW, cropH, newWidth, newHeight);
    }

    public static void capture() {
        takePhoto();
    }

    private static void takePhoto() {
        Camera.Parameters params = CameraActivity.camera.getParameters();
        // Requests a 90 degree JPEG rotation for every capture, whatever the camera or display
        // orientation.
        params.setRotation(90);
        CameraActivity.camera.setParameters(params);
        // The dialog is dismissed either at the end of the picture callback or in the catch below
        // if takePicture throws.
        CameraActivity.progressDialog.show();
        try {
            // The raw-image callback is null; only the shutter sound and the JPEG callback are
            // used.
            CameraActivity.camera.takePicture(new Camera.ShutterCallback() {
                @Override
                public void onShutter() {
                    AudioManager audioManager = (AudioManager) CameraActivity.instance.getSystemService(Context.AUDIO_SERVICE);
                    audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
                }
            }, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(final byte[] data, Camera camera) {

                    final BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
                    // Mutable so later steps can draw on the decoded bitmap.
                    bitmapFactoryOptions.inMutable = true;
                    Bitmap photoBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, bitmapFactoryOptions);

                    if (SettingsDialog.largeImages) {
                        // Example: 4000 x 3000 is 12,000,000 pixels, so the factor is sqrt(8/12),
                        // about 0.816, giving roughly 3265 x 2449.
                        final float maxSize = 8000000;  // allow image with at most 8 million pixels. other images will be resized
                        long imageSize = photoBitmap.getWidth() * photoBitmap.getHeight();
                        if (imageSize > maxSize) {
                            double reductionFactor = Math.sqrt(maxSize / imageSize);
                            photoBitmap = Bitmap.createScaledBitmap(photoBitmap, (int) (photoBitmap.getWidth() * reductionFactor), (int) (photoBitmap.getHeight() * reductionFactor), false);
                        }
                    }

                    // Up to three attempts. After an OutOfMemoryError, the code waits 300 ms and
                    // halves photoBitmap before trying again.
                    boolean retry = true;
                    for (int i = 0; i < 3 && retry; i++) {
                        try {
                            ShareView.sourceBitmap = cropToSquare(photoBitmap);
                            if (CameraActivity.useFrontCamera) {
                                flipBitmap(ShareView.sourceBitmap);
                            }
                            // ShareImageActivity gets its own mutable ARGB_8888 copy, separate
                            // from ShareView's bitmap.
                            ShareImageActivity.sourceBitmap = ShareView.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                            PreviewFilterProcessor.processShare(ShareImageActivity.backgroundColor);
                            retry = false;
                        } catch (OutOfMemoryError oome) {
                            oome.printStackTrace();
                            ShareImageActivity.sourceBitmap = null;
                            try {
                                Thread.sleep(300);
                                retry = true;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                retry = true;
                            }
                        }
                        // retry is still true only after an OutOfMemoryError, so successful
                        // attempts skip the halving.
                        if (retry) {
                            photoBitmap = Bitmap.createScaledBitmap(photoBitmap, photoBitmap.getWidth() / 2, photoBitmap.getHeight() / 2, false);
                        }
                    }
                    // Runs after the loop whether or not an attempt succeeded.
                    ShareView.updateDisplayBitmap();
                    if (CameraActivity.progressDialog != null && CameraActivity.progressDialog.isShowing()) {
                        CameraActivity.progressDialog.dismiss();
                    }

                    ShareImageActivity.origin = ShareImageActivity.ActivityOrigin.MAIN_ACTIVITY;
                    CameraActivity.instance.startActivity(new Intent(CameraActivity.instance, ShareImageActivity.class));
                    CameraActivity.instance.showInterstitialAd();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            ToastHelper.showToast(CameraActivity.instance, CameraActivity.instance.getResources().getString(R.string.camera_first_error), Toast.LENGTH_LONG);
            CameraActivity.progressDialog.dismiss();
        }
    }

    /**
     * Switches to FOCUS_MODE_AUTO and applies any pending area settings before autoFocus. The
     * result arrives in autoFocusCallback.
     */
    private static void triggerAutoFocus() {
        CameraActivity.cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        CameraActivity.camera.setParameters(CameraActivity.cameraParameters);
        CameraActivity.camera.autoFocus(autoFocusCallback);
    }
}
