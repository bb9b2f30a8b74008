/*
 * Exercises the share screen under Robolectric, with a 200x100 photo whose left half is red and
 * right half blue. Setup starts the camera screen first, puts the photo into both static source
 * bitmaps, and then opens ShareImageActivity. The helpers drive the screen as a user would:
 * touch() builds MotionEvents on an advancing clock, pick() fires a popup menu item, and click()
 * presses a button. Each helper idles the main looper so that posted work finishes. The assertions
 * read shared static state, such as ShareView.sourceBitmap, ShareImageActivity.sourceBitmap,
 * backgroundColor and TaskRunner.running, so each test depends on what setup puts there.
 */
package cameraapp.fisheyecamera.Share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import cameraapp.fisheyecamera.CameraActivity;
import cameraapp.fisheyecamera.PreviewFilterProcessor;
import cameraapp.fisheyecamera.R;
import cameraapp.fisheyecamera.Crop.CropActivity;
import cameraapp.fisheyecamera.helper.StorageUtils;
import cameraapp.fisheyecamera.helper.TaskRunner;
import cameraapp.fisheyecamera.settings.SettingsDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;

import stubs.ShadowSceneCamera;

@RunWith(RobolectricTestRunner.class)
public class ShareImageActivityTest {
    /**
     * Activity under test, created anew in setup before each test.
     */
    private ShareImageActivity share;
    /**
     * Event clock in milliseconds. touch() adds 60 for each event, and doubleTap() first adds
     * 1000, so separate gestures lie far apart in time.
     */
    private long time;

    /** Opens the share screen as a capture does, on a 200x100 photo: red left half, blue right. */
    @Before
    public void openWithPhoto() {
        // Installed before any activity starts, so the camera screen opens against it.
        ShadowSceneCamera.install();
        // AsyncTask bodies run on the calling thread, so work started by a click is done when the
        // click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Each test has fresh preferences, which the settings must open again.
        SettingsDialog.preferences = null;
        // The camera screen opens first, so the app-wide state it sets up, such as the current
        // filter, exists before the share screen reads it.
        Robolectric.buildActivity(CameraActivity.class).setup();
        // Row-major pixels: index i falls in column i % 200. For example, i = 250 is column 50,
        // which is red, and i = 150 is column 150, which is blue.
        int[] pixels = new int[200 * 100];
        for (int i = 0; i < pixels.length; i++) pixels[i] = i % 200 < 100 ? Color.RED : Color.BLUE;
        // createBitmap from an int array gives an immutable bitmap, and copy(..., true) makes it
        // mutable so tests can eraseColor it.
        ShareView.sourceBitmap = Bitmap.createBitmap(pixels, 200, 100, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
        // A separate copy, so the unfiltered source and the displayed bitmap are distinct objects
        // and a change to one does not show in the other.
        ShareImageActivity.sourceBitmap = ShareView.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        ShareView.updateDisplayBitmap();
        // setup() runs create, start, resume and makes the window visible, so views have sizes
        // when the tests measure them.
        share = Robolectric.buildActivity(ShareImageActivity.class).setup().get();
    }

    /** Records where the view draws its bitmap: the part (null: all) and the target. */
    static class Frame extends Canvas {
        /**
         * Last source rect passed to drawBitmap, copied. It is null when the whole bitmap is
         * drawn.
         */
        Rect src;
        RectF dst;
        /**
         * Draws the view once into an offscreen canvas of the view's size, so the override below
         * captures the view's drawBitmap call.
         */
        Frame(View view) {
            super(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
            view.draw(this);
        }
        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
            this.src = src == null ? null : new Rect(src);
            this.dst = new RectF(dst);
        }
    }

    /**
     * xy holds flat x,y pairs and pointer i gets id i. For example, (c-10, c, c+10, c) gives two
     * pointers. An odd last value is ignored.
     */
    private void touch(View view, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        time += 60;
        // obtain's trailing arguments are meta state 0, button state 0, x and y precision 1,
        // device 0, edge flags 0, source 0 and flags 0. Down time is always 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * The two down/up pairs fall 60 ms apart, so the second down comes 120 ms after the first,
     * inside the platform's double-tap timeout.
     */
    private void doubleTap(View view, float x, float y) {
        time += 1000;
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** Waits for the zoom animation's thread to reach the source rect. */
    private static void awaitSource(View view, Rect src) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about 5 s in all. Objects.equals lets a null
        // src match the fitted, unzoomed state.
        for (int i = 0; i < 500; i++, Thread.sleep(10)) {
            shadowMainLooper().idle();
            if (java.util.Objects.equals(src, new Frame(view).src)) return;
        }
        throw new AssertionError(src);
    }

    /**
     * Calls the listener of the latest popup directly with the item found by id, instead of
     * tapping the shown menu.
     */
    private void pick(int item) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        shadowMainLooper().idle();
    }

    private void click(int id) {
        share.findViewById(id).performClick();
        shadowMainLooper().idle();
    }

    @Test
    public void shareViewFitsPhotoZoomsPansAndRimTapOpensEditMenu() throws InterruptedException {
        ShareView view = share.findViewById(R.id.share_view);
        // The view is square, so a 2:1 photo fits at full width and half height, centred. For w =
        // 400, dst is (0, 100, 400, 300). The test uses integer w/4 and w/2.
        int w = view.getWidth();
        float c = w / 2f;
        assertEquals(w, view.getHeight());
        Frame fitted = new Frame(view);
        assertEquals(new RectF(0, w / 4, w, w / 4 + w / 2), fitted.dst);
        assertNull(fitted.src);

        // A single tap at x = 1, mid-height, opens the edit popup. Its first item is the
        // background colour choice.
        touch(view, MotionEvent.ACTION_DOWN, 1, c);
        touch(view, MotionEvent.ACTION_UP, 1, c);
        assertEquals(R.id.background_color_select, ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).getItemId());

        // Double taps at the centre zoom 5x in there, then back out.
        doubleTap(view, c, c);
        // A 5x zoom on a 200x100 photo shows a 40x20 area centred on (100, 50), which is (80, 40,
        // 120, 60).
        awaitSource(view, new Rect(80, 40, 120, 60));
        doubleTap(view, c, c);
        awaitSource(view, null);

        time += 1000;
        touch(view, MotionEvent.ACTION_DOWN, c - 10, c);
        // The second finger goes down with pointer index 1 shifted into the action bits, which
        // marks it as a pointer-down for that index.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, c - 10, c, c + 10, c);
        // The fingers spread from 20 px apart to 80 px apart, so the view zooms in and the visible
        // width drops below the photo's 200.
        touch(view, MotionEvent.ACTION_MOVE, c - 40, c, c + 40, c);
        touch(view, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, c - 40, c, c + 40, c);
        touch(view, MotionEvent.ACTION_UP, c - 40, c);
        Rect pinched = new Frame(view).src;
        assertTrue(pinched.width() < 200);
        // The visible area keeps the photo's 2:1 shape.
        assertEquals(pinched.width() / 2f, pinched.height(), 1);

        // Dragging left by 30 px moves the visible area right in the photo, so its left edge grows
        // while its size stays the same.
        touch(view, MotionEvent.ACTION_DOWN, c, c);
        touch(view, MotionEvent.ACTION_MOVE, c - 30, c);
        touch(view, MotionEvent.ACTION_UP, c - 30, c);
        Rect panned = new Frame(view).src;
        assertTrue(panned.left > pinched.left);
        assertEquals(pinched.width(), panned.width());
    }

    @Test
    public void flipRotateAndArrowsChangeTheImagesAndRebindTheSeekBar() {
        SeekBar seekBar = share.findViewById(R.id.seek_bar);
        // Progress starts at 0, so the rebinding below is seen as a change.
        seekBar.setProgress(0);
        // The unfiltered source is turned green, so a green displayed pixel after the arrow click
        // shows the filter reran from that source.
        ShareImageActivity.sourceBitmap.eraseColor(Color.GREEN);
        click(R.id.arrow_right_iv);
        assertEquals(2, PreviewFilterProcessor.currentFilterType());
        // Progress follows (parameter + 1) * 50. For example, a parameter of 0.5 gives 75 and -1
        // gives 0.
        assertEquals((int) ((PreviewFilterProcessor.currentFilter.parameter + 1) * 50), seekBar.getProgress());
        assertEquals(Color.GREEN, ShareView.sourceBitmap.getPixel(5, 5));
        click(R.id.arrow_left_iv);
        assertEquals(1, PreviewFilterProcessor.currentFilterType());

        Bitmap filtered = ShareView.sourceBitmap, source = ShareImageActivity.sourceBitmap;
        // Flipping replaces both bitmaps with new objects instead of changing them in place.
        click(R.id.flip);
        assertNotSame(filtered, ShareView.sourceBitmap);
        assertNotSame(source, ShareImageActivity.sourceBitmap);
        // Rotating right turns the 200x100 images into 100x200 ones. Rotating left afterwards
        // brings the width back to 200.
        click(R.id.rotate_right);
        assertEquals(100, ShareView.sourceBitmap.getWidth());
        assertEquals(100, ShareImageActivity.sourceBitmap.getWidth());
        click(R.id.rotate_left);
        assertEquals(200, ShareImageActivity.sourceBitmap.getWidth());
    }

    @Test
    public void draggingTheSeekBarShowsTheLivePreviewAndReleaseReprocesses() {
        SeekBar seekBar = share.findViewById(R.id.seek_bar);
        ImageView preview = share.findViewById(R.id.filtered_iv);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        // The start-of-drag call comes first, so the progress change below counts as a live drag.
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(75);
        // Advances the looper 100 ms, so a delayed preview update has run.
        shadowMainLooper().idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, preview.getVisibility());
        // Progress 75 maps to 75 / 50 - 1 = 0.5.
        assertEquals(0.5f, PreviewFilterProcessor.currentFilter.parameter, 1e-6);
        // Preview pixel (799, 399) lies in the photo's blue right half.
        assertEquals(Color.BLUE, ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(799, 399));

        // The source is changed before release, so the green result proves that release filters
        // the source again.
        ShareImageActivity.sourceBitmap.eraseColor(Color.GREEN);
        drag.onStopTrackingTouch(seekBar);
        shadowMainLooper().idle();
        assertEquals(View.INVISIBLE, preview.getVisibility());
        assertEquals(Color.GREEN, ShareView.sourceBitmap.getPixel(5, 5));
    }

    /**
     * Compares the first two bytes. read() returns -1 at end of file, so an empty or one-byte file
     * gives false.
     */
    private static boolean startsWith(File file, int first, int second) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            return in.read() == first && in.read() == second;
        }
    }

    @Test
    public void saveTakesFirstFreeNumberJpgOrPngWhileTransparentShareSendsNewImage() throws IOException {
        File folder = new File(SettingsDialog.mediaFolder);
        // With image_1 and image_3 taken, the first free number is 2. Bytes FF D8 begin a JPEG
        // file.
        assertTrue(new File(folder, "image_1.jpg").createNewFile());
        assertTrue(new File(folder, "image_3.jpg").createNewFile());
        ShareImageActivity.backgroundColor = Color.BLACK;
        click(R.id.save_btn);
        File jpg = new File(folder, "image_2.jpg");
        assertTrue(startsWith(jpg, 0xFF, 0xD8));
        assertEquals(share.getString(R.string.saved_to) + jpg.getPath(), ShadowToast.getTextOfLatestToast());

        // A transparent background saves a PNG, whose signature starts 0x89 'P'. Numbers are
        // counted per extension, so image_1.png is free even though image_1.jpg exists.
        ShareImageActivity.backgroundColor = Color.TRANSPARENT;
        click(R.id.save_btn);
        assertTrue(startsWith(new File(folder, "image_1.png"), 0x89, 'P'));
        // findAvailableName takes the prefix, separator, extension and folder, and returns the
        // lowest unused number. Here IMG_1.jpg is taken, so it returns 2.
        assertTrue(new File(folder, "IMG_1.jpg").createNewFile());
        assertEquals("IMG_2.jpg", StorageUtils.findAvailableName("IMG", "_", ".jpg", SettingsDialog.mediaFolder));

        ShareImageActivity.backgroundColor = Color.BLACK;
        // Sharing writes a JPEG to newImagePath and sends it by ACTION_SEND, with its file Uri in
        // EXTRA_STREAM.
        click(R.id.share_btn);
        Intent sent = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/jpeg", sent.getType());
        assertEquals(Uri.fromFile(new File(SettingsDialog.newImagePath)), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(startsWith(new File(SettingsDialog.newImagePath), 0xFF, 0xD8));
    }

    @Test
    public void editMenuSetsAndClearsTheBackgroundAndImportAsksFirst() {
        Bitmap filtered = ShareView.sourceBitmap;
        click(R.id.more_btn);
        pick(R.id.background_color_select);
        // Accepting the colour dialog sets black and stores it under "bcg color". The displayed
        // bitmap stays the same object.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowMainLooper().idle();
        assertEquals(Color.BLACK, ShareImageActivity.backgroundColor);
        assertEquals(Color.BLACK, share.getSharedPreferences("mysettings", Context.MODE_PRIVATE).getInt("bcg color", 0));
        assertSame(filtered, ShareView.sourceBitmap);

        click(R.id.more_btn);
        // Clearing the background sets it to transparent and replaces the displayed bitmap.
        pick(R.id.clear_background);
        assertEquals(Color.TRANSPARENT, ShareImageActivity.backgroundColor);
        assertNotSame(filtered, ShareView.sourceBitmap);

        // peekNextStartedActivity does not consume the intent, so an unchanged result means the
        // import started nothing and asked first.
        Intent before = shadowOf(share).peekNextStartedActivity();
        click(R.id.import_btn);
        pick(R.id.import_from_gallery);
        assertSame(before, shadowOf(share).peekNextStartedActivity());
        // "Don't ask again" is kept through a restart, which loads the preferences again.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dont_ask_later).performClick();
        // The preferences are dropped and the flag is set back to true, so only reloading the
        // stored choice can make it false again.
        SettingsDialog.preferences = null;
        SettingsDialog.showAgainMessage = true;
        Robolectric.buildActivity(CameraActivity.class).setup();
        assertFalse(SettingsDialog.showAgainMessage);
        // Confirming the dialog opens the crop screen, tagged as coming from the share screen for
        // the gallery, and finishes the share screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowMainLooper().idle();
        assertEquals(CropActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
        assertEquals(CropActivity.LaunchSource.CAME_FROM_SHARE_ACTIVITY_FOR_OPEN_GALLERY, CropActivity.source);
        assertTrue(share.isFinishing());
    }

    @Test
    public void importAsksAgainWhenTheSavedImageIsEditedAfterwards() {
        click(R.id.save_btn);
        // Rotating after the save makes the saved file stale, so the import asks again with the
        // not-saved dialog.
        click(R.id.rotate_right);
        click(R.id.import_btn);
        pick(R.id.take_the_photo);
        assertNull(shadowOf(share).peekNextStartedActivity());
        assertEquals(share.getString(R.string.image_not_saved_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void whileATaskRunsButtonsAndKeysDoNothing() {
        Bitmap filtered = ShareView.sourceBitmap;
        Intent before = shadowOf(share).peekNextStartedActivity();
        // While the flag is set, every listed button and the back key must do nothing. Back is
        // still consumed, since onKeyDown returns true.
        TaskRunner.running = true;
        for (int id : new int[] {R.id.flip, R.id.rotate_left, R.id.arrow_right_iv, R.id.save_btn, R.id.share_btn,
                R.id.import_btn, R.id.more_btn})
            click(id);
        assertTrue(share.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Cleared before the assertions, so a failed assertion does not leave the static flag set
        // for later tests.
        TaskRunner.running = false;
        assertSame(filtered, ShareView.sourceBitmap);
        assertEquals(1, PreviewFilterProcessor.currentFilterType());
        assertNull(ShadowPopupMenu.getLatestPopupMenu());
        assertSame(before, shadowOf(share).peekNextStartedActivity());
        assertTrue(!new File(SettingsDialog.newImagePath).exists() && !share.isFinishing());
    }
}
