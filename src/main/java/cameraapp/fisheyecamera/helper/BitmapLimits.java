/*
 * Computes how far to shrink a bitmap so it fits the largest texture size the graphics stack
 * reports, and, for one method, a pixel budget as well. queryMaxBitmapSize fills the shared static
 * maxWidth and maxHeight. It must run before fitScale or scaleForPixelBudget, because both divide
 * by those limits.
 */
package cameraapp.fisheyecamera.helper;

import android.graphics.Bitmap;
import android.opengl.GLES10;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class BitmapLimits {
    public static long maxWidth;
    public static long maxHeight = 0;

    /**
     * Returns 1 when the bitmap already fits both limits. Otherwise it returns the reciprocal of
     * the larger overshoot, so both sides fit. Example with limits of 4096: an 8192 x 4096 bitmap
     * gives scaleX 2 and scaleY 1, so the result is 0.5.
     */
    public static float fitScale(Bitmap bitmap) {
        float scaleX = (float) bitmap.getWidth() / maxWidth;
        float scaleY = (float) bitmap.getHeight() / maxHeight;
        float scale;
        if ((scaleX <= 1) && (scaleY <= 1)) {
            scale = 1f;
        } else if (scaleX == scaleY) {
            scale = 1f / scaleX;
        } else if (scaleX > scaleY) {
            scale = 1f / scaleX;
        } else {
            scale = 1f / scaleY;
        }
        return scale;
    }


    public static void queryMaxBitmapSize() {
        int[] sizeBuf = new int[1];
        // Reads GL_MAX_TEXTURE_SIZE from the GL context current on this thread. The buffer starts
        // at 0, so 0 below means no size was reported.
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, sizeBuf, 0);

        maxWidth = sizeBuf[0];
        maxHeight = sizeBuf[0];

        if (maxWidth == 0) {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

            int[] version = new int[2];
            egl.eglInitialize(display, version);

            int[] totalConfigurations = new int[1];
            // With a null array, this first call only writes the config count, which sizes the
            // array for the second call.
            egl.eglGetConfigs(display, null, 0, totalConfigurations);

            EGLConfig[] configurationsList = new EGLConfig[totalConfigurations[0]];
            egl.eglGetConfigs(display, configurationsList, totalConfigurations[0], totalConfigurations);

            int[] textureSize = new int[1];
            int maximumTextureSize = 0;

            for (int i = 0; i < totalConfigurations[0]; i++) {
                egl.eglGetConfigAttrib(display, configurationsList[i], EGL10.EGL_MAX_PBUFFER_WIDTH, textureSize);
                if (maximumTextureSize < textureSize[0]) {
                    maximumTextureSize = textureSize[0];
                }
            }

            egl.eglTerminate(display);

            // Takes the largest pbuffer width over all configs, but never less than 2048.
            maxWidth = Math.max(maximumTextureSize, 2048);
            maxHeight = Math.max(maximumTextureSize, 2048);
        }

        if (maxWidth == 0) {
            maxWidth = 32000;
            maxHeight = 32000;
        }
        Log.e("TEST", "Max bitmap dimensions for displaying is : " + String.valueOf(maxWidth) + " X " + String.valueOf(maxHeight));
    }


    /**
     * Keeps the area near 3,000,000 pixels, stays within the texture limits and never upscales.
     * Example: 4000 x 3000 is 12,000,000 pixels, so sqrt(0.25) gives 0.5, and the smaller of that
     * and fitScale wins. A 1000 x 1000 bitmap gives about 1.73, which is replaced by fitScale, at
     * most 1.
     */
    public static float scaleForPixelBudget(Bitmap bitmap) {
        float scale = (float) Math.sqrt((float) 3000000 / (bitmap.getWidth() * bitmap.getHeight()));
        if (scale >= 1.f) {
            scale = fitScale(bitmap);
        } else {
            scale = Math.min(scale, fitScale(bitmap));
        }
        // if scale is smaller than 1. keep it
        return scale;
    }
}
