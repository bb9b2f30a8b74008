/*
 * Robolectric tests that drive the crop screen as a user would: from the camera screen's import
 * popup, through a picker or capture result, then dragging, rotating, applying and pressing back.
 * Gallery is registered under the media store authority and answers queries with a PNG that
 * picture writes beforehand, so loading reads a known red-and-blue image. The crop, share and
 * camera screens exchange pictures through static fields, ShareView.sourceBitmap and
 * ShareImageActivity.sourceBitmap, and most assertions read those fields. Test setup runs first
 * and builds the camera screen that openCrop clicks through.
 */
package cameraapp.fisheyecamera.Crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.PopupMenu;

import cameraapp.fisheyecamera.CameraActivity;
import cameraapp.fisheyecamera.R;
import cameraapp.fisheyecamera.Share.ShareImageActivity;
import cameraapp.fisheyecamera.Share.ShareView;
import cameraapp.fisheyecamera.helper.TaskRunner;
import cameraapp.fisheyecamera.settings.SettingsDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import stubs.ShadowSceneCamera;

@RunWith(RobolectricTestRunner.class)
public class CropActivityTest {
    /** Media store: a query gives path as DATA; a file scan (camera intent) keeps the file Uri. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so the registered provider instance sees the file that cropFromGallery or a test
         * writes before opening the crop screen.
         */
        static String path;
        public boolean onCreate() { return true; }
        /**
         * Wraps the path given as arg in a file Uri under EXTRA_STREAM; method and extras are
         * ignored.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        /**
         * Ignores the Uri and selection and returns one row holding path, so any media Uri
         * resolves to the same file; MatrixCursor rejects a row whose length differs from the
         * column count, so this fits a single-column projection only.
         */
        public Cursor query(Uri u, String[] columns, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[] {path});
            return cursor;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private CameraActivity camera;

    @Before
    public void startCameraScreen() {
        ShadowSceneCamera.install();
        // Runs paused AsyncTask work on the calling thread, so background loading finishes within
        // the click or looper idle that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Cleared before the camera screen is built so no test starts with preferences held in
        // this static field.
        SettingsDialog.preferences = null;
        camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "picker";
        handler.activityInfo.name = "Picker";
        // Gives the chooser and capture intents a resolving activity, so a package manager lookup
        // for either finds a handler.
        shadowOf(camera.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), handler);
        shadowOf(camera.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), handler);
    }

    /** A w x h picture: red left of x 100, blue beyond. */
    private static String picture(String path, int w, int h) throws IOException {
        // Pixels with x below 100 are red, the rest blue: a 400 x 200 picture has columns 0–99 red
        // and 100–399 blue. PNG at quality 100 is lossless, so these colours read back exactly.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y++)
                bitmap.setPixel(x, y, x < 100 ? Color.RED : Color.BLUE);
        // The parent may not exist, as with SettingsDialog.tempPhotoPath.
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return path;
    }

    /** Opens the crop screen from the camera screen's import menu. */
    private CropActivity openCrop(int item) {
        camera.findViewById(R.id.import_btn).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the chosen item instead of tapping the menu
        // row.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        Intent intent = shadowOf(camera).getNextStartedActivity();
        // The intent the camera screen started is replayed into a new CropActivity taken through
        // create, start and resume.
        return Robolectric.buildActivity(CropActivity.class, intent).setup().get();
    }

    private CropActivity cropFromGallery(int w, int h) throws IOException {
        Gallery.path = picture(camera.getCacheDir() + "/gallery.png", w, h);
        CropActivity crop = openCrop(R.id.import_from_gallery);
        // The crop screen asks for a picker result as it opens; answering with media item 7 works
        // because Gallery returns path for any Uri.
        ShadowActivity.IntentForResult picker = shadowOf(crop).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        shadowOf(crop).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // Lets posted loading work finish before the test reads ShareView.sourceBitmap.
        shadowMainLooper().idle();
        return crop;
    }

    /** Drags along the middle from x to x + dx in 16 px steps, drawing after each. */
    private static void drag(CropView view, float x, float dx) {
        float y = view.getHeight() / 2f;
        // An initial draw comes before the first touch, and another after each move.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // d steps by 16 with the sign of dx until its size passes dx: dx = -64 gives moves at
        // offsets 0, -16, -32, -48, -64, then ACTION_UP at x + dx.
        for (float d = 0; Math.abs(d) <= Math.abs(dx); d += Math.signum(dx) * 16) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + d, y, 0));
            view.draw(canvas);
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    @Test
    public void galleryPickPansToEdgeApplyCropsThatSquareAndReturnReloads() throws IOException {
        CropActivity crop = cropFromGallery(400, 200);
        assertEquals(Color.RED, ShareView.sourceBitmap.getPixel(0, 0));
        CropView view = crop.findViewById(R.id.crop_view);
        // A drag three view widths long goes well past the picture edge; the square's left must
        // stop at 0.
        drag(view, 0, 3 * view.getWidth());
        assertEquals(0, view.cropRect.left);
        // Moves past the edge were dropped, so dragging back moves the square at once.
        drag(view, 200, -64);
        assertTrue(view.cropRect.left > 20);
        drag(view, 0, 160);
        assertEquals(0, view.cropRect.left);

        // Apply crops the 200-pixel square at left 0 and starts the share screen for a result,
        // marking the origin as the crop screen.
        crop.findViewById(R.id.apply_btn).performClick();
        shadowMainLooper().idle();
        ShadowActivity.IntentForResult share = shadowOf(crop).getNextStartedActivityForResult();
        assertEquals(ShareImageActivity.class.getName(), share.intent.getComponent().getClassName());
        assertEquals(ShareImageActivity.ActivityOrigin.CROP_ACTIVITY, ShareImageActivity.origin);
        Bitmap cropped = ShareImageActivity.sourceBitmap;
        assertEquals(200, cropped.getHeight());
        // Column 99 is the last red one and column 100 the first blue, so the crop began at x 0.
        assertEquals(Color.RED, cropped.getPixel(99, 100));
        assertEquals(Color.BLUE, cropped.getPixel(100, 100));
        assertEquals(Color.BLUE, ShareView.sourceBitmap.getPixel(199, 199));

        // Cancelling the share screen clears its bitmap and reloads the full 400-wide picture.
        shadowOf(crop).receiveResult(share.intent, Activity.RESULT_CANCELED, null);
        shadowMainLooper().idle();
        assertNull(ShareImageActivity.sourceBitmap);
        assertEquals(400, ShareView.sourceBitmap.getWidth());
    }

    @Test
    public void squareImageShowsToastAndWhileATaskRunsButtonsAndKeysDoNothing() throws IOException {
        // For a 300 x 300 picture the square already covers the picture, so a drag cannot move it
        // and a toast appears instead.
        CropActivity crop = cropFromGallery(300, 300);
        CropView view = crop.findViewById(R.id.crop_view);
        drag(view, 10, 200);
        assertEquals(crop.getString(R.string.rectang_image), ShadowToast.getTextOfLatestToast());
        // 299 is the last pixel column of the 300-wide picture.
        assertEquals(299, view.cropRect.right);

        Bitmap loaded = ShareView.sourceBitmap;
        // Marks a task as running through this static flag; rotate, apply and back must then do
        // nothing except consume the key. It is reset before the assertions so a failure does not
        // leave it set.
        TaskRunner.running = true;
        crop.findViewById(R.id.rotate_right_iv).performClick();
        crop.findViewById(R.id.apply_btn).performClick();
        shadowMainLooper().idle();
        assertTrue(crop.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        TaskRunner.running = false;
        assertSame(loaded, ShareView.sourceBitmap);
        assertNull(ShareImageActivity.sourceBitmap);
    }

    @Test
    public void cameraPhotoIsScaledToEightMegapixelsRotatesAndCancelledPickerCloses() throws IOException {
        // 4000 x 2500 is 10,000,000 pixels, above the 8,000,000 limit checked below.
        picture(SettingsDialog.tempPhotoPath, 4000, 2500);
        CropActivity crop = openCrop(R.id.take_the_photo);
        ShadowActivity.IntentForResult capture = shadowOf(crop).getNextStartedActivityForResult();
        // The capture intent must ask the camera to write to the temp photo path, where the test
        // already put the picture.
        assertEquals(Uri.fromFile(new File(SettingsDialog.tempPhotoPath)),
                capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // A RESULT_OK with no data still loads, since the photo is read from the temp path.
        shadowOf(crop).receiveResult(capture.intent, Activity.RESULT_OK, null);
        shadowMainLooper().idle();
        int w = ShareView.sourceBitmap.getWidth(), h = ShareView.sourceBitmap.getHeight();
        // The loaded size must be at most 8,000,000 pixels and above 7,900,000; 3577 x 2236 =
        // 7,998,172, for example, passes.
        assertTrue((long) w * h <= 8000000 && (long) w * h > 7900000);
        crop.findViewById(R.id.rotate_right_iv).performClick();
        shadowMainLooper().idle();
        // A quarter turn swaps the sides, so the new width equals the old height; turning back
        // restores the width.
        assertEquals(h, ShareView.sourceBitmap.getWidth());
        crop.findViewById(R.id.rotate_left_iv).performClick();
        shadowMainLooper().idle();
        assertEquals(w, ShareView.sourceBitmap.getWidth());

        CropActivity again = openCrop(R.id.take_the_photo);
        // Cancelling the capture must close the crop screen, since it has no picture to show.
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(again.isFinishing());
    }
}
