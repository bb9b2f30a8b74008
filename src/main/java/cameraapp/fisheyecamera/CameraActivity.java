/*
 * Runs the fisheye camera screen: it opens the hardware camera, hands it to a preview processor
 * and an OpenGL renderer, and wires the buttons to filter switching, capture, camera settings and
 * photo import. initCamera is the central path: it releases any held camera, opens and configures
 * a new one, registers a callback that attaches the current filter once the renderer is ready, and
 * starts the preview on a background thread. A failure releases the camera, then either retries
 * once after a second or shows an error dialog. Shared state lives in public static fields, which
 * onCreate must fill before onResume calls initCamera.
 */
package cameraapp.fisheyecamera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import cameraapp.fisheyecamera.Crop.CropActivity;
import cameraapp.fisheyecamera.Share.ShareImageActivity;
import cameraapp.fisheyecamera.UI.TakePictureBtn;
import cameraapp.fisheyecamera.render.CameraRenderer;
import cameraapp.fisheyecamera.effect.FilterConstants;
import cameraapp.fisheyecamera.render.TextureLoader;
import cameraapp.fisheyecamera.render.control.FilterSeekController;
import cameraapp.fisheyecamera.settings.SettingsDialog;
import cameraapp.fisheyecamera.helper.BitmapLimits;
import cameraapp.fisheyecamera.helper.CameraSetup;
import cameraapp.fisheyecamera.helper.DialogHelper;
import cameraapp.fisheyecamera.helper.MenuIconHelper;
import cameraapp.fisheyecamera.helper.ToastHelper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import yuku.ambilwarna.AmbilWarnaDialog;

public class CameraActivity extends Activity implements TextureView.SurfaceTextureListener
{
    /**
     * Chooses which facing initCamera asks for; reset to false in each onCreate, and forced back
     * to false when no front camera exists.
     */
    public static boolean useFrontCamera;

    public enum LifecycleEvent
    {
        CREATE, PAUSE, RESUME, DESTROY
    }

    public static TakePictureBtn takePictureBtn;
    public static android.view.View importBtn = null;
    public static android.view.View toNextFilterBtn;
    public static android.view.View toPreviousFilterBtn;
    public static RelativeLayout takeVideoBtn = null;
    public static android.hardware.Camera camera;
    public static Camera.Parameters cameraParameters;
    /**
     * Set in onCreate so the background preview task can reach the UI thread through
     * runOnUiThread.
     */
    public static CameraActivity instance = null;

    public static FirstViewLayer firstViewLayer;
    public static int displayWidth;
    public static int displayHeight;
    public static int surfaceWidth;
    public static int surfaceHeight;
    /**
     * Half of surfaceWidth and surfaceHeight, recomputed with the size on every surface change.
     */
    public static float surfaceCenterX;
    public static float surfaceCenterY;
    public static android.hardware.Camera.Size pictureSize;
    public static android.hardware.Camera.Size previewSize;
    PreviewFilterProcessor previewController = new PreviewFilterProcessor();
    SettingsDialog settingsDialogController = new SettingsDialog();
    public static CameraRenderer glFilterView;
    public static SeekBar seekBar;
    public static float unusedScale = 0;
    /**
     * Width over height of the texture surface, e.g. 1080 by 1920 gives 0.5625; stays 0 until the
     * first surface callback.
     */
    public static float surfaceAspectRatio = 0;
    public static float previewAspectRatio;
    public static boolean previewRatioLarger;
    public static ProgressDialog progressDialog;

    /**
     * Volatile so a value written on one thread is seen by readers on other threads without
     * locking.
     */
    public static volatile CameraEvent cameraEvent = null;

    public static volatile LifecycleEvent lifecycleEvent = null;

    enum CameraEvent
    {
        ON_CREATE, ON_PAUSE, ON_CLEAR_PREVIEW_DATA
    }

    public static boolean supportsVideo = false;
    public static boolean unusedFlag = false;
    public static boolean supportsLollipop = false;

    public static boolean cameraFlag;

    /**
     * Stores the picked colour, saves it under the key "bcg color" and pushes it to the current
     * filter; picking the colour already set only adds a toast and still saves and reapplies it.
     */
    private void applyBackgroundColor(int color)
    {
        if (ShareImageActivity.backgroundColor == color)
            ToastHelper.showToast(this, R.string.color_already_selected, Toast.LENGTH_SHORT);

        ShareImageActivity.backgroundColor = color;

        SettingsDialog.saveInt(ShareImageActivity.backgroundColor, "bcg color");

        PreviewFilterProcessor.currentFilter.processShare(ShareImageActivity.backgroundColor);
    }

    private void clearBackgroundColor()
    {
        // Color.TRANSPARENT acts as "no background colour"; clearing it again only adds a toast.
        if (ShareImageActivity.backgroundColor == Color.TRANSPARENT)
            ToastHelper.showToast(this, R.string.color_already_selected, Toast.LENGTH_SHORT);

        ShareImageActivity.backgroundColor = Color.TRANSPARENT;

        SettingsDialog.saveInt(ShareImageActivity.backgroundColor, "bcg color");

        PreviewFilterProcessor.currentFilter.processShare(ShareImageActivity.backgroundColor);
    }

    private void pickBackgroundColor()
    {
        AmbilWarnaDialog colorDialog = new AmbilWarnaDialog(this, ShareImageActivity.backgroundColor, false, new AmbilWarnaDialog.OnAmbilWarnaListener()
        {
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color)
            {
                applyBackgroundColor(color);
            }

            @Override
            public void onCancel(AmbilWarnaDialog dialog)
            {

            }
        });
        colorDialog.show();
    }

    /**
     * Caches the new size and its derived centre and ratio before reopening the camera, so the
     * values are current when the camera and renderer restart.
     */
    private void updateSurfaceSize(android.graphics.SurfaceTexture surface, int width, int height)
    {
        surfaceWidth = width;
        surfaceHeight = height;
        surfaceCenterX = surfaceWidth / 2.0f;
        surfaceCenterY = surfaceHeight / 2.0f;
        surfaceAspectRatio = ((float) surfaceWidth / surfaceHeight);

        initCamera(surface, false);
    }


    /**
     * Does nothing until a camera has been opened, because the flash entry is built from
     * cameraParameters.
     */
    private void showCameraPopupMenu(final android.view.View source)
    {
        if (cameraParameters != null)
        {
            final PopupMenu menu = new PopupMenu(CameraActivity.this, source);
            menu.inflate(R.menu.main_settings_popup);


            // The camera API reports a null flash mode when flash is unsupported, so the menu's
            // first item, the flash entry, is removed in that case.
            boolean flashAvailable = (cameraParameters.getFlashMode() != null);
            if (flashAvailable)
            {
                // Any mode other than on, auto or torch, including off, keeps the flash-off icon
                // and title.
                int newFlashSettingsIcon = R.drawable.ic_flash_off;
                int newFlashSettingsTitle = R.string.flash_off;

                String flash = cameraParameters.getFlashMode();

                if (flash.contentEquals(Camera.Parameters.FLASH_MODE_ON))
                {
                    newFlashSettingsIcon = R.drawable.ic_flash_on;
                    newFlashSettingsTitle = R.string.flash_on;
                } else if (flash.contentEquals(Camera.Parameters.FLASH_MODE_AUTO))
                {
                    newFlashSettingsIcon = R.drawable.ic_flash_auto;
                    newFlashSettingsTitle = R.string.flash_auto;
                } else if (flash.contentEquals(Camera.Parameters.FLASH_MODE_TORCH))
                {
                    newFlashSettingsIcon = R.drawable.ic_highlight;
                    newFlashSettingsTitle = R.string.flash_torch;
                }

                menu.getMenu().getItem(0).setIcon(newFlashSettingsIcon);
                menu.getMenu().getItem(0).setTitle(newFlashSettingsTitle);
            } else
                menu.getMenu().removeItem(menu.getMenu().getItem(0).getItemId());
            MenuIconHelper.forceShowIcons(menu);
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    switch (item.getItemId())
                    {
                        case R.id.flash_btn:
                            CameraSetup.cycleFlashMode();
                            break;
                        case R.id.camera_settings_btn:
                            settingsDialogController.createSettingsDialog(CameraActivity.this).show();
                            break;
                        case R.id.change_camera_btn:
                            // Flips the stored camera choice, then fully releases and reopens so
                            // the other facing camera is used.
                            SettingsDialog.setFrontCamera(!useFrontCamera);
                            releaseCamera();
                            CameraActivity.this.initCamera(null, false);

                            break;

                        case R.id.background_color_select:
                            pickBackgroundColor();
                            break;
                        case R.id.clear_background:
                            clearBackgroundColor();
                            break;
                        default:
                            return false;
                    }
                    return true;
                }
            });
            menu.show();
        }
    }


    /**
     * Both entries set the static CropActivity.source before starting CropActivity, so that
     * activity knows whether to open the camera or the gallery.
     */
    private void showAddPhotoMenu(final android.view.View source)
    {
        final PopupMenu menu = new PopupMenu(CameraActivity.this, source);
        menu.inflate(R.menu.add_photo_popup);
        MenuIconHelper.forceShowIcons(menu);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                switch (item.getItemId())
                {
                    case R.id.take_the_photo:
                        CropActivity.source = CropActivity.LaunchSource.CAME_FROM_CAMERA_ACTIVITY_FOR_OPEN_CAMERA;
                        startActivity(new Intent(CameraActivity.this, CropActivity.class));
                        showInterstitialAd();
                        break;
                    case R.id.import_from_gallery:
                        CropActivity.source = CropActivity.LaunchSource.CAME_FROM_CAMERA_ACTIVITY_FOR_OPEN_GALLERY;
                        startActivity(new Intent(CameraActivity.this, CropActivity.class));
                        showInterstitialAd();
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });
        menu.show();
    }

    private void updateDisplaySize()
    {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        displayWidth = size.x;
        displayHeight = size.y;
    }

    /**
     * The Handler binds to the calling thread's Looper, so this must run on the UI thread. The
     * retry passes disableRetry true, so if it fails too the error dialog appears instead of
     * another retry.
     */
    private void scheduleCameraRetry()
    {
        android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                initCamera(null, true);
            }
        }, 1000);
    }

    /**
     * The preview callback is cleared before stopping so no frame reaches it after release. camera
     * becomes null only if all three calls succeed; an exception is logged and the reference kept.
     */
    public void releaseCamera()
    {
        if (camera != null)
        {
            try
            {
                camera.setPreviewCallbackWithBuffer(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            } catch (Exception ex)
            {
                ex.printStackTrace();
                Log.d("TEST", "release Camera Exception");
            }
        }
    }

    /**
     * Posted to the UI thread because callers may be on others. "Try again" reopens with retries
     * disabled, so each further failure shows this dialog again; the cancel choice opens the
     * import menu instead.
     */
    private void showCameraErrorDialog()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                DialogHelper.showDialog(CameraActivity.this, R.string.camera_open_error_title, R.string.camera_open_error_message, R.string.try_again, R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        initCamera(null, true);
                    }
                }, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showAddPhotoMenu(importBtn);
                    }
                });
            }
        });
    }

    /**
     * With disableRetry false, one failure schedules a single delayed retry; with true, a failure
     * shows the error dialog. Both the open and the background preview start route errors to the
     * same release-then-retry-or-dialog handling.
     */
    public void initCamera(final android.graphics.SurfaceTexture surface, final boolean disableRetry)
    {
        Log.e("TEST", "start camera init2");
        // Releasing first lets Camera.open succeed when this activity already holds a camera, e.g.
        // on a camera switch or a surface change.
        releaseCamera();

        int requestedCamera = useFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        int cameraId = CameraSetup.findCameraId(requestedCamera);

        // This fallback runs after cameraId is chosen, so it changes the rotation and mirroring
        // values passed below, not the id that is opened.
        if (useFrontCamera && !CameraSetup.hasFrontCamera())
            useFrontCamera = false;

        try
        {
            camera = android.hardware.Camera.open(cameraId);
            // A null result is turned into an exception so it takes the same catch path as any
            // other open failure.
            if (camera == null)
                throw new RuntimeException("Default camera not available");

            cameraParameters = camera.getParameters();

            CameraSetup.configureParameters(cameraParameters);
            camera.setParameters(cameraParameters);

            previewController.startPreview(camera, this, previewSize);

            // Only ROTATION_90 counts as landscape; other rotations use the portrait angles, e.g.
            // a back camera in portrait gets 90 and a front camera 270.
            boolean isLandscape = (getWindowManager().getDefaultDisplay().getRotation() == android.view.Surface.ROTATION_90);

            int rotation = isLandscape ? 0 : (useFrontCamera ? 270 : 90);

            glFilterView.setCamera(camera, rotation, useFrontCamera, false);

            // Runs only once the renderer reports ready: it prepares the renderer, gives the
            // current filter a fresh seek controller, turns the filter off if it is on, attaches
            // it to the view and binds the seek bar to it.
            FilterConstants.setOnRendererReady(new FilterConstants.OnRendererReady()
            {
                @Override
                public void onRendererReady()
                {
                    glFilterView.renderer.prepare();
                    previewController.filterSeekController = new FilterSeekController(PreviewFilterProcessor.currentFilter);

                    if (PreviewFilterProcessor.currentFilter.enabled)
                        PreviewFilterProcessor.currentFilter.setEnabled(false);

                    glFilterView.setFilter(PreviewFilterProcessor.currentFilter);

                    PreviewFilterProcessor.currentFilter.bindSeekBar(seekBar);
                }
            });

            Log.e("TEST", "end camera init2");

            // Captured so the failure handler can tell whether the camera it started is still the
            // current one.
            final Camera startedCamera = camera;
            // Starting processing and the preview off the UI thread keeps the screen responsive
            // while the camera spins up.
            new AsyncTask<SurfaceTexture, Void, Void>()
            {
                @Override
                protected Void doInBackground(android.graphics.SurfaceTexture... params)
                {
                    try
                    {
                        previewController.startProcessing();
                        camera.startPreview();

                        Log.e("TEST", "after start preview");
                    } catch (Exception ex)
                    {
                        Log.e("TEST", "Error in start preview task !");
                        ex.printStackTrace();
                        // Handled on the UI thread, which opens and releases the camera, and whose
                        // Looper the retry's Handler needs. A camera opened since then is kept.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // If another initCamera has replaced the camera meanwhile, the
                                // newer camera is kept and no retry is started.
                                if (camera != startedCamera)
                                    return;
                                releaseCamera();
                                previewController.releaseCamera();

                                if (disableRetry)
                                    showCameraErrorDialog();
                                else
                                    scheduleCameraRetry();
                            }
                        });
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result)
                {
                    dismissProgress(result);
                }

                private void dismissProgress(Void result)
                {
                    instance.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                        }
                    });
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, surface);
        } catch (Exception ex)
        {
            // Releases both the activity's camera and the preview processor's handle before
            // retrying or showing the dialog, so the next open starts clean.
            ex.printStackTrace();
            releaseCamera();
            previewController.releaseCamera();

            if (disableRetry)
                showCameraErrorDialog();
            else
                scheduleCameraRetry();
        }
    }

    /**
     * Must run after onCreate has looked up the views, since it dereferences each of them.
     */
    private void setupClickListeners()
    {
        seekBar.setOnSeekBarChangeListener(previewController);

        takeVideoBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showCameraPopupMenu(v);
                showInterstitialAd();
            }
        });

        toNextFilterBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // After each filter switch the seek bar is rebound so it drives the newly current
                // filter.
                previewController.attachNextFilter(glFilterView);
                PreviewFilterProcessor.currentFilter.bindSeekBar(seekBar);
            }
        });

        toPreviousFilterBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                previewController.attachPreviousFilter(glFilterView);
                PreviewFilterProcessor.currentFilter.bindSeekBar(seekBar);

            }
        });

        takePictureBtn.setFinishTouchListener(new TakePictureBtn.FinishTouchListener()
        {
            @Override
            public void onFinishTouch()
            {
                // Capture is delayed 100 ms after the button's touch finishes, posted on the UI
                // thread's Looper.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        CameraSetup.capture();
                    }
                }, 100);
            }
        });

        importBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showAddPhotoMenu(v);
                showInterstitialAd();
            }
        });
    }

    /**
     * Reloading on close means a new ad is requested after each one shown, so a later
     * showInterstitialAd call can find one ready; load failures are ignored.
     */
    private InterstitialAd createInterstitialAd()
    {
        InterstitialAd result = new InterstitialAd(this);
        result.setAdUnitId(getString(R.string.admob_int));

        result.setAdListener(new AdListener()
        {
            @Override
            public void onAdLoaded()
            {
            }

            @Override
            public void onAdFailedToLoad(int errorCode)
            {
            }

            @Override
            public void onAdClosed()
            {
                loadInterstitialAd();
            }
        });
        return result;
    }

    private void loadInterstitialAd()
    {
        AdRequest.Builder builder = new AdRequest.Builder();
        AdRequest request = builder.build();
        interstitialAd.loadAd(request);
    }

    InterstitialAd interstitialAd;

    /**
     * Shows the ad only when one has finished loading; otherwise the call does nothing, so button
     * actions never wait on ads.
     */
    public void showInterstitialAd()
    {
        if (interstitialAd != null && interstitialAd.isLoaded())
        {
            interstitialAd.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Order matters below: instance is set before the progress dialog uses it, setContentView
        // runs before any findViewById, and the views exist before setupClickListeners reads them.
        super.onCreate(savedInstanceState);
        Log.e("TEST", "onCreate (CameraActivity)");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        supportsLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        supportsVideo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;

        updateDisplaySize();

        instance = this;

        useFrontCamera = false;
        setContentView(R.layout.camera);

        settingsDialogController.initialize(this);

        progressDialog = new ProgressDialog(instance);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setMessage(getResources().getString(R.string.loading));

        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        takePictureBtn = (TakePictureBtn) findViewById(R.id.take_picture_btn);
        importBtn = findViewById(R.id.import_btn);
        toNextFilterBtn = findViewById(R.id.to_next_filter);
        toPreviousFilterBtn = findViewById(R.id.to_previous_filter);
        takeVideoBtn = (RelativeLayout) findViewById(R.id.take_video_btn);

        // The button that opens the camera settings popup is hidden below API 18 (JELLY_BEAN_MR2).
        if (!supportsVideo)
            takeVideoBtn.setVisibility(View.INVISIBLE);

        firstViewLayer = (FirstViewLayer) findViewById(R.id.first_view_layer);

        glFilterView = new CameraRenderer(this);
        TextureLoader.load(R.drawable.sketch, this);
        glFilterView.setSurfaceView((GLSurfaceView) findViewById(R.id.OpenGL_filter_view));

        previewController.initialize(this);
        previewController.createFilters();

        setupClickListeners();

        MobileAds.initialize(getApplicationContext(), getString(R.string.adid));
        interstitialAd = createInterstitialAd();
        loadInterstitialAd();
    }

    @Override
    protected void onDestroy()
    {
        Log.e("TEST", "onDestroy (CameraActivity)");

        // Filters are unloaded before super.onDestroy; the preview processor is stopped
        // afterwards.
        previewController.unloadFilters();

        super.onDestroy();

        if (previewController != null)
            previewController.stopAndVerify();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Any toast still showing is cancelled on each key press before normal key handling.
        ToastHelper.cancelToast();
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.e("TEST", "onPause (CameraActivity)");

        // Only the preview processor's handle is released here; the camera itself is released at
        // the start of the initCamera call that onResume makes.
        previewController.releaseCamera();

        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        ShareImageActivity.clearImages();

        Log.e("TEST", "onResume (CameraActivity)");

        // The bitmap size limit is queried again before the camera restarts on every resume.
        BitmapLimits.queryMaxBitmapSize();
        initCamera(null, false);
    }

    @Override
    public void onSurfaceTextureAvailable(android.graphics.SurfaceTexture surface, int width, int height)
    {
        updateSurfaceSize(surface, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture surface)
    {

        // Returning false tells TextureView that the app, not the view, is responsible for
        // releasing the SurfaceTexture.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture surface, int width, int height)
    {
        // Size changes restart the camera with the new dimensions, the same path as when the
        // surface first becomes available.
        if (surface != null)
            updateSurfaceSize(surface, width, height);
    }

    @Override
    public void onSurfaceTextureUpdated(android.graphics.SurfaceTexture surface)
    {
    }
}
