/*
 * Robolectric tests, with native graphics so drawn pixels hold real colours, for the screen that
 * lists pictures saved under Pictures/FisheyeCamera. Each test writes small red PNGs into that
 * folder and then builds the screen. The tests check the grid's count and columns, the square
 * thumbnails, the view intent sent on a tap, and the confirm dialog that guards deleting.
 */
package cameraapp.fisheyecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyCreationActivityTest {
    /**
     * The folder the screen lists; picture writes here and the tests check its contents.
     */
    private final File dir = new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "FisheyeCamera");

    private File picture(String name) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8 x 8 all-red image, so the centre of any scaled thumbnail should read red.
            Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.RED);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private MyCreationActivity open() {
        return Robolectric.buildActivity(MyCreationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyCreationActivity.class)).setup().get();
    }

    /** Waits for Glide's background decode, then draws the thumbnail and reads its centre. */
    private int centrePixel(ImageView view) throws InterruptedException {
        // The bitmap starts transparent, so the loop redraws at least once. It tries up to 100
        // times with 50 ms sleeps, about 5 seconds, and returns the last reading even if it never
        // turned red, so the caller's assertion shows the actual colour.
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 100 && drawn.getPixel(view.getWidth() / 2, view.getHeight() / 2) != Color.RED; i++) {
            Thread.sleep(50);
            shadowMainLooper().idle();
            drawn.eraseColor(Color.TRANSPARENT);
            view.draw(new Canvas(drawn));
        }
        return drawn.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    @Test
    public void listsSavedPicturesInSquareTwoColumnGridAndTapViewsOne() throws Exception {
        picture("a.png");
        picture("b.png");
        // A subfolder is added, and the count of 2 shows only the files are listed.
        new File(dir, "folder").mkdirs();
        MyCreationActivity activity = open();
        GridView grid = activity.findViewById(R.id.grid_video);
        assertEquals(2, grid.getCount());
        assertEquals(2, grid.getNumColumns());
        View cell = grid.getChildAt(0);
        ImageView thumb = cell.findViewById(R.id.imgThumb);
        // A positive width shows the cell has been laid out before the square check.
        assertTrue(thumb.getWidth() > 0);
        assertEquals(thumb.getWidth(), thumb.getHeight());
        assertEquals(Color.RED, centrePixel(thumb));

        cell.findViewById(R.id.imagepanel).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(Uri.parse("file://" + grid.getItemAtPosition(0)), sent.getData());
        assertEquals("image/*", sent.getType());
    }

    @Test
    public void deleteAsksThenNoKeepsAndYesDeletes() throws IOException {
        picture("a.png");
        picture("b.png");
        MyCreationActivity activity = open();
        GridView grid = activity.findViewById(R.id.grid_video);
        // Grid items are path strings, so the first one gives the file this test deletes.
        File first = new File((String) grid.getItemAtPosition(0));
        View delete = grid.getChildAt(0).findViewById(R.id.imgDelete);

        delete.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure to want to delete?", shadowOf(ask).getMessage().toString());
        // The negative button must leave the file on disk and the grid unchanged.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowMainLooper().idle();
        assertTrue(first.exists());
        assertEquals(2, grid.getCount());

        delete.performClick();
        // The positive button deletes the file and the grid shrinks to the other picture.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowMainLooper().idle();
        assertFalse(first.exists());
        assertEquals(1, grid.getCount());
        assertFalse(first.getPath().equals(grid.getItemAtPosition(0)));
    }

    @Test
    public void emptyFolderLeavesGridEmpty() {
        // No pictures are written; the folder must exist once the screen is open and the grid must
        // be empty.
        GridView grid = open().findViewById(R.id.grid_video);
        assertTrue(dir.isDirectory());
        assertEquals(0, grid.getCount());
    }
}
