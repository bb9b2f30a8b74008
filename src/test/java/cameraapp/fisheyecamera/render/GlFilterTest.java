/*
 * Tests CameraRenderer and its filters with GLES20 replaced by RecordingGles. That class gives
 * each uniform name a location, keeps the uniform writes of the program used last, and records
 * shader sources and the framebuffer bound at each draw. frame() runs the surface-created,
 * surface-changed and draw calls in order, and the tests then read the recorded values through
 * uniform() and vector(). The recording lists are static, so setUp and some tests clear them
 * before use.
 */
package cameraapp.fisheyecamera.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.widget.SeekBar;

import cameraapp.fisheyecamera.R;
import cameraapp.fisheyecamera.effect.EffectParam;
import cameraapp.fisheyecamera.effect.FilterConstants;
import cameraapp.fisheyecamera.effect.FilterGroup;
import cameraapp.fisheyecamera.effect.fisheye.FisheyeFilter2;
import cameraapp.fisheyecamera.effect.fisheye.FisheyeFogFilter;
import cameraapp.fisheyecamera.effect.fisheye.FisheyeGradingFilter;
import cameraapp.fisheyecamera.effect.fisheye.SketchFilter;
import cameraapp.fisheyecamera.render.control.FilterSeekController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlFilterTest.RecordingGles.class)
public class GlFilterTest {

    /** Robolectric's GL does nothing; this one also gives each uniform name a location and records writes and draws. */
    @Implements(GLES20.class)
    public static class RecordingGles extends ShadowGLES20 {
        /**
         * A uniform's location is its index in this list, in first-seen order. The list is shared
         * by all programs, so a name has the same location in each program.
         */
        static final List<String> names = new ArrayList<>();
        static final Map<Integer, Float> uniforms = new HashMap<>();
        static final Map<Integer, float[]> vectors = new HashMap<>();
        /**
         * The framebuffer bound at each draw. 0 is the default framebuffer, which is the screen.
         */
        static final List<Integer> drawTargets = new ArrayList<>();
        static final List<String> shaders = new ArrayList<>();
        static int framebuffer;

        /**
         * Looking a name up registers it if it is new. A name never written gives null.
         */
        public static float[] vector(String name) {
            return vectors.get(glGetUniformLocation(0, name));
        }

        /** Writes are kept for the program drawn last. */
        @Implementation
        protected static void glUseProgram(int program) {
            // Because writes are cleared on each program switch, a multi-pass group leaves only
            // its final pass's values.
            uniforms.clear();
            vectors.clear();
        }

        @Implementation
        protected static int glGetUniformLocation(int program, String name) {
            if (!names.contains(name))
                names.add(name);
            return names.indexOf(name);
        }

        @Implementation
        protected static void glUniform1f(int location, float x) {
            uniforms.put(location, x);
        }

        @Implementation
        protected static void glUniform2f(int location, float x, float y) {
            vectors.put(location, new float[] {x, y});
        }

        @Implementation
        protected static void glUniform4fv(int location, int count, float[] v, int offset) {
            // The array is cloned because the caller may reuse it. The whole array is kept,
            // whatever count and offset say.
            vectors.put(location, v.clone());
        }

        @Implementation
        protected static void glShaderSource(int shader, String source) {
            shaders.add(source);
        }

        @Implementation
        protected static void glBindFramebuffer(int target, int id) {
            framebuffer = id;
        }

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            drawTargets.add(framebuffer);
        }
    }

    /**
     * JUnit creates a new test instance for each test, so each test gets its own renderer.
     */
    private final CameraRenderer cameraRenderer = new CameraRenderer(RuntimeEnvironment.getApplication());
    private int readyCalls;

    @Before
    public void setUp() {
        RecordingGles.names.clear();
        RecordingGles.uniforms.clear();
        RecordingGles.drawTargets.clear();
        // The ready flag is static, so it is reset to let each test see the first ready call.
        FilterConstants.isRendererReady = false;
        // The sketch texture is loaded before any filter draws.
        TextureLoader.load(R.drawable.sketch, RuntimeEnvironment.getApplication());
    }

    /**
     * Calls the renderer in the order a GLSurfaceView would: surface created, surface changed,
     * then one frame. GL and config are null.
     */
    private void frame(int width, int height) {
        cameraRenderer.renderer.onSurfaceCreated(null, null);
        cameraRenderer.renderer.onSurfaceChanged(null, width, height);
        cameraRenderer.renderer.onDrawFrame(null);
    }

    /**
     * Returns the last float written to the name by the program used last, or null if there was
     * none.
     */
    private static Float uniform(String name) {
        return RecordingGles.uniforms.get(RecordingGles.glGetUniformLocation(0, name));
    }

    @Test
    public void rendererReportsReadyAndRunsGroupThroughFrameBuffer() {
        FilterConstants.setOnRendererReady(new FilterConstants.OnRendererReady() {
            @Override
            public void onRendererReady() {
                readyCalls++;
            }
        });
        // A listener set before the renderer is ready is not called yet.
        assertEquals(0, readyCalls);

        EffectParam first = new EffectParam();
        EffectParam second = new EffectParam();
        cameraRenderer.setFilter(new FilterGroup(Arrays.asList(first, second)));
        frame(200, 100);

        assertTrue(FilterConstants.isRendererReady);
        assertEquals(1, readyCalls);
        // Both members of the group are enabled once the first frame has run.
        assertTrue(first.enabled && second.enabled);
        // The first pass goes into a frame buffer, the last to the screen.
        assertEquals(2, RecordingGles.drawTargets.size());
        assertNotEquals(0, (int) RecordingGles.drawTargets.get(0));
        assertEquals(0, (int) RecordingGles.drawTargets.get(1));
        // A 200x100 surface gives a vertical scale of 200 / 100 = 2.
        assertEquals(2f, FilterConstants.verticalScale, 0);

        // Once ready, a new listener is called at once.
        FilterConstants.setOnRendererReady(new FilterConstants.OnRendererReady() {
            @Override
            public void onRendererReady() {
                readyCalls += 10;
            }
        });
        // The first listener was called once, and the new one was called at once for +10, so 1 +
        // 10 = 11.
        assertEquals(11, readyCalls);
    }

    @Test
    public void valueWrittenBeforeInitReachesShaderOnceInitialised() {
        FisheyeFogFilter filter = new FisheyeFogFilter(0.5f);
        // A value set before the first frame is kept. Nothing reaches GL, and the filter stays
        // disabled until the frame below.
        filter.setParameter(-0.3f);
        cameraRenderer.setFilter(filter);
        assertFalse(filter.enabled);
        assertTrue(RecordingGles.uniforms.isEmpty());

        frame(100, 100);

        assertTrue(filter.enabled);
        assertEquals(-0.3f, uniform("parameter"), 0);
        // A square image keeps the circle round with both scales 1.
        assertEquals(1f, uniform("vertScale"), 0);
        assertEquals(1f, uniform("horizScale"), 0);

        filter.setParameter(0.7f);
        // A value set after initialisation is only written on the next draw.
        assertEquals(-0.3f, uniform("parameter"), 0);
        cameraRenderer.renderer.onDrawFrame(null);
        assertEquals(0.7f, uniform("parameter"), 0);

        // Cut to its square, a 640x480 image keeps x from 0.125 to 0.875; turned, x runs down the
        // view. A change of the scales initialises the filter again, so it draws with them.
        cameraRenderer.setPreviewBitmap(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        cameraRenderer.setCamera(null, 90, false, false);
        cameraRenderer.renderer.onDrawFrame(null);
        // With the 640x480 preview turned 90 degrees on the 100x100 surface, vertScale is 4/3.
        assertEquals(4f / 3, uniform("vertScale"), 1e-6);
        // Changing the surface to 100x200 doubles vertScale from 4/3 to 8/3, the surface's
        // height-to-width ratio of 2 times 4/3.
        cameraRenderer.renderer.onSurfaceChanged(null, 100, 200);
        cameraRenderer.renderer.onDrawFrame(null);
        assertEquals(8f / 3, uniform("vertScale"), 1e-6);
        assertEquals(1f, uniform("horizScale"), 0);
    }

    @Test
    public void sketchPassReadsFrameBufferInViewCoordinates() {
        cameraRenderer.setFilter(new SketchFilter(0.4f));
        // Only the last program's writes are kept, so these are the sketch pass's values on a
        // 300x100 surface.
        frame(300, 100);
        // The sketch pass is drawn last; the first pass has its own scale of 3.
        assertEquals(1f, uniform("width"), 0);
        assertEquals(1f, uniform("vertScale"), 0);
        assertArrayEquals(new float[] {0.5f, 0.5f}, RecordingGles.vector("center"), 0);
    }

    @Test
    public void gradingShaderWritesFloatsAsOpenGlEs2Reads() {
        // Shader sources are not cleared in setUp, so they are cleared here. The pattern catches a
        // digit or dot followed by a lone f, as in 1.0f.
        RecordingGles.shaders.clear();
        cameraRenderer.setFilter(new FisheyeGradingFilter());
        frame(100, 100);
        assertFalse(RecordingGles.shaders.isEmpty());
        // GLSL ES 1.00 has no f suffix on float literals.
        for (String shader : RecordingGles.shaders)
            assertFalse(shader, Pattern.compile("[0-9.]f\\b").matcher(shader).find());
    }

    @Test
    public void seekProgressMapsToFilterValueAndBack() {
        FisheyeFilter2 filter = new FisheyeFilter2(0.4f);
        FilterSeekController controller = new FilterSeekController(filter);
        SeekBar seekBar = new SeekBar(RuntimeEnvironment.getApplication());

        // Progress maps to value as progress / 50 - 1. For example, 75 gives 0.5 and 0 gives -1.
        controller.setProgress(75);
        assertEquals(0.5f, filter.parameter, 0);
        controller.setProgress(0);
        assertEquals(-1f, filter.parameter, 0);

        controller.setProgress(30);
        // Binding sets the bar from the value: -0.4 maps back to (−0.4 + 1) * 50 = 30.
        filter.bindSeekBar(seekBar);
        assertEquals(30, seekBar.getProgress());
    }
}
