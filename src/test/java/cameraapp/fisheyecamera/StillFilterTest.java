package cameraapp.fisheyecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;

import cameraapp.fisheyecamera.Share.ShareImageActivity;
import cameraapp.fisheyecamera.Share.ShareView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.ShadowSceneCamera;

/**
 * Still filtering through PreviewFilterProcessor, with the filters and scripts the camera screen
 * creates. The RenderScript stand-in copies the input's pixels, so the output shows where they went.
 */
@RunWith(RobolectricTestRunner.class)
public class StillFilterTest {

    @Before
    public void startCameraScreen() {
        ShadowSceneCamera.install();
        // Runs the processor's script set-up task at once instead of on a pool thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.buildActivity(CameraActivity.class).setup();
    }

    private static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void noBackgroundColourRendersIntoANewBitmapAnotherColourWritesInPlace() {
        Bitmap out = solid(Color.GREEN);
        ShareView.sourceBitmap = out;
        PreviewFilterProcessor.renderFrame(solid(Color.BLUE), out, 0.5f, 0, 1);
        Bitmap created = ShareView.sourceBitmap;
        assertNotSame(out, created);
        assertEquals(Color.GREEN, out.getPixel(3, 3));
        assertEquals(Color.BLUE, created.getPixel(3, 3));

        PreviewFilterProcessor.renderFrame(solid(Color.YELLOW), out, 0.5f, Color.RED, 1);
        assertSame(created, ShareView.sourceBitmap);
        assertEquals(Color.YELLOW, out.getPixel(3, 3));
    }

    @Test
    public void switchingFiltersReprocessesTheUnfilteredSourceThroughEachBranch() {
        ShareImageActivity.sourceBitmap = solid(Color.BLUE);
        StringBuilder codes = new StringBuilder();
        for (char move : "nnppp".toCharArray()) {
            ShareView.sourceBitmap = solid(Color.GREEN);
            if (move == 'n') PreviewFilterProcessor.nextFilterAndProcess(ShareImageActivity.sourceBitmap, Color.RED, false);
            else PreviewFilterProcessor.previousFilterAndProcess(ShareImageActivity.sourceBitmap, 0, true);
            codes.append(PreviewFilterProcessor.currentFilterType());
            assertEquals("after code " + codes, Color.BLUE, ShareView.sourceBitmap.getPixel(3, 3));
        }
        // From the fog filter (1): grayscale (2), the two-pass sketch (3), back, and past the
        // first filter to the textured sketch (4).
        assertEquals("23214", codes.toString());
    }
}
