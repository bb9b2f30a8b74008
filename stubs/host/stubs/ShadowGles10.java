// Stand-in for the GL driver's answer to GL_MAX_TEXTURE_SIZE (4096, as common phones give), which
// Robolectric leaves at 0; the app would then ask EGL, whose native library Robolectric lacks.
package stubs;

import android.opengl.GLES10;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES10.class)
public class ShadowGles10 {
    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        if (pname == GLES10.GL_MAX_TEXTURE_SIZE) params[offset] = 4096;
    }
}
