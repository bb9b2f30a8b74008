/*
 * Drives CameraActivity under Robolectric through its camera, shutter, focus tap, popup menus,
 * settings dialog, folder chooser, import menu, open-failure retries and filter buttons. Much of
 * the app's state is static, so setUp resets the parts that would carry over between tests, and
 * the helpers read CameraActivity.camera afresh on each call. Time moves only when a test advances
 * the paused main looper, which lets the tests check delayed retries and clears at set moments.
 * AsyncTask work runs inline unless a test installs its own executor.
 */
package cameraapp.fisheyecamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cameraapp.fisheyecamera.Crop.CropActivity;
import cameraapp.fisheyecamera.Share.ShareImageActivity;
import cameraapp.fisheyecamera.Share.ShareView;
import cameraapp.fisheyecamera.SimpleBrowser.FileChooser;
import cameraapp.fisheyecamera.effect.EffectParam;
import cameraapp.fisheyecamera.effect.FilterConstants;
import cameraapp.fisheyecamera.effect.fisheye.FisheyeFilter2;
import cameraapp.fisheyecamera.effect.fisheye.FisheyeFogFilter;
import cameraapp.fisheyecamera.effect.fisheye.FisheyeGrayscaleFilter;
import cameraapp.fisheyecamera.effect.fisheye.SketchFilter;
import cameraapp.fisheyecamera.render.CameraRenderer;
import cameraapp.fisheyecamera.render.GlFilterTest;
import cameraapp.fisheyecamera.settings.SettingsDialog;
import stubs.ShadowSceneCamera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class CameraActivityTest {
    private ActivityController<CameraActivity> controller;
    private CameraActivity activity;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Statics outlive a test, so the cached preferences and the renderer flag are reset here.
        SettingsDialog.preferences = null;
        FilterConstants.isRendererReady = false;
        // AsyncTask jobs run on the calling thread, so they have finished by the time the call
        // that queued them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowSceneCamera.install();
    }

    @After
    public void tearDown() {
        System.clearProperty("scene.photo");
        // Only a test that started an activity has one to pause.
        if (controller != null)
            controller.pause();
    }

    private CameraActivity start() {
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        return activity = controller.get();
    }

    private static void idle(long ms) {
        // Moves the paused main looper's clock forward and runs whatever falls due, so delayed
        // posts such as retries fire at exact times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("mysettings", 0);
    }

    private static PopupMenu popup(View anchor) {
        anchor.performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void pick(PopupMenu menu, int id) {
        // Calls the menu's item listener directly instead of clicking a shown item, then runs
        // whatever that posted.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
        idle(0);
    }

    private static void tap(View v, float x, float y) {
        // Goes through dispatchTouchEvent so the view's own handling runs; TakePictureBtn, for
        // example, acts only on the up.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static ShadowCamera cam() {
        // Fetched on each call, since changing or reopening the camera replaces
        // CameraActivity.camera.
        return shadowOf(CameraActivity.camera);
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle(0);
    }

    @Test
    public void opensBackCameraWithPickedSizesAndPreviewFrameIsConvertedAndDrawn() throws Exception {
        start();
        // The activity opens camera 0 and sets these preview and picture widths, and it queues
        // four buffers for preview callbacks.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        Camera.Parameters p = CameraActivity.camera.getParameters();
        assertEquals(640, p.getPreviewSize().width);
        assertEquals(800, p.getPictureSize().width);
        assertTrue(cam().isPreviewing());
        assertEquals(4, cam().getAddedCallbackBuffers().size());

        // With no real surface this is called by hand, which marks the renderer ready through
        // FilterConstants.
        CameraActivity.glFilterView.renderer.onSurfaceCreated(null, null);
        final CountDownLatch drawn = new CountDownLatch(1);
        // Replaces the renderer so that the draw request following a converted frame only counts
        // down the latch.
        CameraActivity.glFilterView = new CameraRenderer(activity) {
            @Override
            public void requestRender() {
                drawn.countDown();
            }
        };
        byte[] frame = cam().getAddedCallbackBuffers().get(0);
        // Luma 235 with every chroma byte at the neutral 128 is full white in video-range YUV, so
        // every converted pixel should be white.
        Arrays.fill(frame, 0, 640 * 480, (byte) 235);
        Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
        cam().invokePreviewCallback(frame);
        // Waits with a timeout because the conversion need not finish on this thread.
        assertTrue(drawn.await(5, TimeUnit.SECONDS));
        // Reads under the same lock the renderer holds while uploading the buffer.
        synchronized (YuvToRgbConverter.bufferLock) {
            // All bits set means opaque white, read at the last index of the 640 x 480 frame.
            assertEquals(0xFFFFFFFF, YuvToRgbConverter.rgbaBuffer.get(640 * 480 - 1));
        }
    }

    @Test
    public void shutterOpensShareWithSquaredPhotoAndNoPictureShowsError() throws Exception {
        // A 90 x 60 image in three 30-pixel columns: red, green, blue.
        int[] stripes = new int[90 * 60];
        for (int i = 0; i < stripes.length; i++)
            stripes[i] = i % 90 < 30 ? Color.RED : i % 90 < 60 ? Color.GREEN : Color.BLUE;
        Bitmap scene = Bitmap.createBitmap(stripes, 90, 60, Bitmap.Config.ARGB_8888);
        File photo = tmp.newFile("scene.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            scene.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The shutter's result is checked against this striped JPEG, whose path the property
        // holds.
        System.setProperty("scene.photo", photo.getPath());
        start();
        // The tap goes through the button's touch handling, so the shutter fires on the up.
        tap(CameraActivity.takePictureBtn, 10, 10);
        idle(100);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareImageActivity.class.getName(), next.getComponent().getClassName());
        for (Bitmap b : new Bitmap[]{ShareView.sourceBitmap, ShareImageActivity.sourceBitmap}) {
            // The photo is squared to the shorter side, 60, by a centred crop of columns 15 to 74.
            // So x 7 is source column 22 (red), x 30 is column 45 (green) and x 53 is column 68
            // (blue). The thresholds of 200 and 60 allow for JPEG error.
            assertEquals(60, b.getWidth());
            assertEquals(60, b.getHeight());
            assertTrue(Color.red(b.getPixel(7, 30)) > 200 && Color.green(b.getPixel(7, 30)) < 60);
            assertTrue(Color.green(b.getPixel(30, 30)) > 200 && Color.red(b.getPixel(30, 30)) < 60);
            assertTrue(Color.blue(b.getPixel(53, 30)) > 200 && Color.green(b.getPixel(53, 30)) < 60);
        }

        System.clearProperty("scene.photo");
        // With no photo path and invalid image data refused, the next decode gives no bitmap, so
        // the shutter must show the error toast and start nothing.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        tap(CameraActivity.takePictureBtn, 10, 10);
        idle(100);
        assertEquals(activity.getString(R.string.camera_first_error), ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity already took the earlier intent off the queue, so null means this
        // tap started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tapSetsFocusAreaAndDrawsRectThatTurnsGreenThenClears() {
        start();
        FirstViewLayer layer = CameraActivity.firstViewLayer;
        int w = layer.getWidth();
        // The tap is at the layer's horizontal centre, with y the same distance from the top.
        tap(layer, w / 2f, w / 2f);
        Camera.Parameters p = CameraActivity.cameraParameters;
        // Focus areas use the camera's -1000..1000 span, so a centred tap gives a square around 0.
        // Its half side of about 143 is 2000/14, the same share of the span that the drawn box's
        // half side w/14 is of the width.
        assertEquals(new Rect(-142, -142, 143, 143), p.getFocusAreas().get(0).rect);
        assertTrue(cam().hasRequestedAutoFocus());
        // A point on the box's left side, w/14 left of centre.
        int edge = (int) (w / 2f - w / 14f);
        assertTrue(Color.alpha(pixel(layer, edge, w / 2)) > 0);

        // A successful focus turns the box green, and a second later the box is cleared to
        // nothing.
        cam().invokeAutoFocusCallback(true, CameraActivity.camera);
        assertEquals(Color.GREEN, pixel(layer, edge, w / 2));
        idle(1000);
        assertEquals(0, pixel(layer, edge, w / 2));
    }

    /**
     * Draws the view into a new transparent bitmap, so any pixel the view leaves untouched reads
     * 0.
     */
    private static int pixel(View v, int x, int y) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b.getPixel(x, y);
    }

    @Test
    public void popupCyclesFlashAndChangesCamera() {
        start();
        // The popup is anchored on takeVideoBtn, and its first item names the current flash mode,
        // which is auto at start.
        PopupMenu menu = popup(CameraActivity.takeVideoBtn);
        assertEquals(activity.getString(R.string.flash_auto), menu.getMenu().getItem(0).getTitle());
        String[] modes = {"on", "off", "auto"};
        int[] titles = {R.string.flash_on, R.string.flash_off, R.string.flash_auto};
        // Each pick steps auto to on, on to off and off to auto, with a toast naming the new mode,
        // and the next popup's first item shows that mode.
        for (int i = 0; i < 3; i++) {
            pick(menu, R.id.flash_btn);
            assertEquals(activity.getString(R.string.flash_mode) + ": " + modes[i], ShadowToast.getTextOfLatestToast());
            menu = popup(CameraActivity.takeVideoBtn);
            assertEquals(activity.getString(titles[i]), menu.getMenu().getItem(0).getTitle());
        }

        // Switching opens camera 1, marks the front camera, saves that choice and restarts the
        // preview.
        pick(menu, R.id.change_camera_btn);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(CameraActivity.useFrontCamera);
        assertTrue(prefs().getBoolean("cammera front", false));
        assertTrue(cam().isPreviewing());
    }

    /**
     * Runs with GlFilterTest.RecordingGles as the GLES20 shadow, through which the test reads back
     * the bcg_color vector written by a draw.
     */
    @Test
    @Config(shadows = GlFilterTest.RecordingGles.class)
    public void popupBackgroundColourSavesAndClears() {
        start();
        // Starts at 1 so that a later 0 proves the clear reached the filter.
        final int[] handed = {1};
        // The current filter is swapped for one that records the colour passed to processShare.
        PreviewFilterProcessor.currentFilter = new EffectParam() {
            @Override
            public void processShare(int color) {
                handed[0] = color;
            }
        };
        pick(popup(CameraActivity.takeVideoBtn), R.id.background_color_select);
        chooseRed();
        // One choice is saved to preferences, set app-wide and handed to the current filter.
        assertEquals(Color.RED, prefs().getInt("bcg color", 0));
        assertEquals(Color.RED, ShareImageActivity.backgroundColor);
        assertEquals(Color.RED, handed[0]);
        pick(popup(CameraActivity.takeVideoBtn), R.id.background_color_select);
        chooseRed();
        // Choosing the colour already in use gives a toast instead.
        assertEquals(activity.getString(R.string.color_already_selected), ShadowToast.getTextOfLatestToast());

        pick(popup(CameraActivity.takeVideoBtn), R.id.clear_background);
        // Clearing writes 0 in all three places, and EffectParam's rgba turns 0 into 0,0,0,0.
        assertEquals(0, prefs().getInt("bcg color", 1));
        assertEquals(0, ShareImageActivity.backgroundColor);
        assertEquals(0, handed[0]);

        // The colour is the app's: the next filter draws with it too.
        pick(popup(CameraActivity.takeVideoBtn), R.id.background_color_select);
        chooseRed();
        CameraActivity.toNextFilterBtn.performClick();
        // Drawing a frame by hand runs the current filter's draw, which writes bcg_color from
        // ShareImageActivity.backgroundColor; Color.RED becomes 1, 0, 0, 1.
        CameraActivity.glFilterView.renderer.onDrawFrame(null);
        assertArrayEquals(new float[] {1, 0, 0, 1}, GlFilterTest.RecordingGles.vector("bcg_color"), 0);
    }

    private static void chooseRed() {
        // Sets the second child of the picker's view, a seek bar, to 255 and confirms; the callers
        // expect Color.RED to result.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) ((ViewGroup) shadowOf(picker).getView()).getChildAt(1)).setProgress(255);
        click(picker, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void settingsSwitchInfoAndSizesApply() {
        start();
        pick(popup(CameraActivity.takeVideoBtn), R.id.camera_settings_btn);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        idle(0);
        ViewGroup sw = settings.findViewById(R.id.rl_large_images_switch);
        TextView label = (TextView) sw.getChildAt(0);
        // The large-images switch starts checked, and one click flips the label, the flag and the
        // saved preference together.
        assertEquals(activity.getString(R.string.checked), label.getText().toString());
        sw.performClick();
        assertEquals(activity.getString(R.string.unchecked), label.getText().toString());
        assertFalse(SettingsDialog.largeImages);
        assertFalse(prefs().getBoolean("large images check", true));

        // The info icon opens a dialog with the explanation.
        settings.findViewById(R.id.info_iv).performClick();
        assertEquals(activity.getString(R.string.info_about_large_images),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        Spinner preview = settings.findViewById(R.id.spinner_preview_quality);
        Spinner picture = settings.findViewById(R.id.spinner_picture_quality);
        // Two preview sizes and three picture sizes are offered, with 640 x 480 and 800 x 600
        // selected.
        assertEquals(2, preview.getCount());
        assertEquals("640 x 480", preview.getSelectedItem());
        assertEquals(3, picture.getCount());
        assertEquals("800 x 600", picture.getSelectedItem());
        // Selects the first preview size and the second picture size; the checks below show them
        // to be 320 and 640 wide.
        preview.setSelection(0);
        picture.setSelection(1);
        idle(0);
        Camera old = CameraActivity.camera;
        click(settings, AlertDialog.BUTTON_POSITIVE);
        assertEquals(640, prefs().getInt("capture width", 0));
        // The picture size is saved and applied to the open camera at once.
        assertEquals(640, old.getParameters().getPictureSize().width);
        // The preview size is not saved yet; after a second it is, and a new camera runs at 320.
        assertEquals(0, prefs().getInt("preview width", 0));
        idle(1000);
        assertEquals(320, prefs().getInt("preview width", 0));
        assertNotSame(old, CameraActivity.camera);
        assertEquals(320, CameraActivity.camera.getParameters().getPreviewSize().width);
    }

    @Test
    public void mediaFolderPickerBrowsesAndSelects() throws Exception {
        File media = tmp.newFolder("media");
        new File(media, "sub").mkdirs();
        // The saved folder ends in a slash, but File drops trailing separators, so it still equals
        // media.
        prefs().edit().putString("corner folder", media.getPath() + "/").commit();
        start();
        pick(popup(CameraActivity.takeVideoBtn), R.id.camera_settings_btn);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        TextView folder = settings.findViewById(R.id.media_folder_layout);
        folder.performClick();
        FileChooser chooser = (FileChooser) shadowOf(FileChooser.dialog).getView();
        // The chooser opens at the saved folder with ".." first.
        assertEquals(media, FileChooser.currentDir);
        assertEquals("..", chooser.getItemAtPosition(0));
        // onItemClick does not use the row's view, so null is enough here.
        chooser.performItemClick(null, indexOf(chooser, "sub"), 0);
        assertEquals(new File(media, "sub"), FileChooser.currentDir);
        chooser.performItemClick(null, 0, 0);
        assertEquals(media, FileChooser.currentDir);
        chooser.performItemClick(null, indexOf(chooser, "sub"), 0);
        // Confirming writes the absolute path plus a slash to preferences,
        // SettingsDialog.mediaFolder and the label.
        click(FileChooser.dialog, AlertDialog.BUTTON_POSITIVE);
        String picked = new File(media, "sub").getAbsolutePath() + "/";
        assertEquals(picked, prefs().getString("corner folder", null));
        assertEquals(picked, SettingsDialog.mediaFolder);
        assertEquals(picked, folder.getText().toString());
    }

    /**
     * Gives the row of a folder name, or -1 if no row has that name.
     */
    private static int indexOf(FileChooser chooser, String name) {
        for (int i = 0; i < chooser.getCount(); i++)
            if (name.equals(chooser.getItemAtPosition(i)))
                return i;
        return -1;
    }

    @Test
    public void importMenuOpensCropForCameraOrGallery() {
        start();
        // Each import entry starts CropActivity and records in CropActivity.source where the image
        // is to come from.
        pick(popup(CameraActivity.importBtn), R.id.take_the_photo);
        assertEquals(CropActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(CropActivity.LaunchSource.CAME_FROM_CAMERA_ACTIVITY_FOR_OPEN_CAMERA, CropActivity.source);
        pick(popup(CameraActivity.importBtn), R.id.import_from_gallery);
        assertEquals(CropActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(CropActivity.LaunchSource.CAME_FROM_CAMERA_ACTIVITY_FOR_OPEN_GALLERY, CropActivity.source);
    }

    @Test
    public void failedOpenRetriesOnceThenDialogTryAgainReopensCancelOpensImport() {
        // A back camera without preview sizes fails inside initCamera's try, like a failed open.
        Camera broken = Camera.open(0);
        // The test relies on these being the parameters that every later open of camera 0 sees.
        // Removing the sizes breaks the activity's open, and setting them back lets the retry
        // succeed.
        Camera.Parameters p = broken.getParameters();
        String sizes = p.get("preview-size-values");
        p.remove("preview-size-values");
        broken.release();
        start();
        assertNull(CameraActivity.camera);
        // No dialog at 900 ms and one at 1100 ms: a second attempt comes about a second after the
        // first, and the error dialog appears when that attempt fails too.
        idle(900);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        idle(200);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.camera_open_error_message), shadowOf(error).getMessage().toString());
        // Five more seconds bring no new dialog.
        idle(5000);
        assertEquals(error, ShadowAlertDialog.getLatestAlertDialog());

        // Cancel opens the import popup, which offers the gallery.
        click(error, AlertDialog.BUTTON_NEGATIVE);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(menu.getMenu().findItem(R.id.import_from_gallery) != null);
        p.set("preview-size-values", sizes);
        // Try again, with the sizes restored, opens the camera and starts the preview.
        click(error, AlertDialog.BUTTON_POSITIVE);
        assertTrue(cam().isPreviewing());
    }

    /** A camera whose first preview start fails, as one still held elsewhere can. */
    @Implements(Camera.class)
    public static class BusyOnceCamera extends ShadowSceneCamera {
        /**
         * Counts preview starts across the run; it is static, so the test resets it first.
         */
        static int starts;

        @Implementation
        protected void startPreview() {
            // Only the first start throws, after counting, so the second one goes through.
            if (starts++ == 0)
                throw new RuntimeException("busy");
            super.startPreview();
        }
    }

    @Test
    @Config(shadows = BusyOnceCamera.class)
    public void previewStartFailingOnItsWorkerThreadRetriesASecondLater() {
        BusyOnceCamera.starts = 0;
        // The preview task runs on a thread without a Looper, as on a device.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Each task runs on a fresh thread and is joined, so it has finished when execute
            // returns but has run off the main thread.
            Thread worker = new Thread(task);
            worker.start();
            try {
                worker.join();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        start();
        // One failed start by 900 ms and a second, successful one by 1100 ms: the retry comes
        // about a second later.
        idle(900);
        assertEquals(1, BusyOnceCamera.starts);
        idle(200);
        assertEquals(2, BusyOnceCamera.starts);
        assertTrue(cam().isPreviewing());
    }

    @Test
    public void filterButtonsWrapAndSeekBarValueIsSavedAndReloaded() {
        start();
        // Previous from the first filter wraps to the last, and next from there wraps back. The
        // cycle these steps walk is FisheyeFogFilter, FisheyeGrayscaleFilter, SketchFilter,
        // FisheyeFilter2.
        CameraActivity.toPreviousFilterBtn.performClick();
        assertTrue(PreviewFilterProcessor.currentFilter instanceof FisheyeFilter2);
        CameraActivity.toNextFilterBtn.performClick();
        assertTrue(PreviewFilterProcessor.currentFilter instanceof FisheyeFogFilter);
        // The bar shows the filter's stored value, as updateSeekBar maps -1..1 to 0..100: 75 is
        // 0.5, and the 70 below is 0.4.
        assertEquals(75, CameraActivity.seekBar.getProgress());
        CameraActivity.toNextFilterBtn.performClick();
        assertTrue(PreviewFilterProcessor.currentFilter instanceof FisheyeGrayscaleFilter);
        CameraActivity.toNextFilterBtn.performClick();
        assertTrue(PreviewFilterProcessor.currentFilter instanceof SketchFilter);
        assertEquals(70, CameraActivity.seekBar.getProgress());
        // The sketch filter is set to 90, then two steps pass FisheyeFilter2 and return to the fog
        // filter.
        CameraActivity.seekBar.setProgress(90);
        CameraActivity.toNextFilterBtn.performClick();
        CameraActivity.toNextFilterBtn.performClick();
        assertTrue(PreviewFilterProcessor.currentFilter instanceof FisheyeFogFilter);

        EffectParam fog = PreviewFilterProcessor.currentFilter;
        // Progress 100 sets the value to (100 - 50) / 50 = 1.
        CameraActivity.seekBar.setProgress(100);
        assertEquals(1f, fog.parameter, 1e-6);
        // After a full teardown the new activity has new filters, yet the value comes back, so it
        // was saved; two steps on, the sketch filter shows its saved 90.
        controller.pause().stop().destroy();
        start();
        assertNotSame(fog, PreviewFilterProcessor.currentFilter);
        assertEquals(1f, PreviewFilterProcessor.currentFilter.parameter, 1e-6);
        CameraActivity.toNextFilterBtn.performClick();
        CameraActivity.toNextFilterBtn.performClick();
        assertEquals(90, CameraActivity.seekBar.getProgress());
    }
}
