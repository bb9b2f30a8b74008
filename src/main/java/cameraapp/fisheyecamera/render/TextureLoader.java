package cameraapp.fisheyecamera.render;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import cameraapp.fisheyecamera.effect.EffectParam;

public class TextureLoader
{
    /**
     * Decodes the drawable into EffectParam.textureBitmap, which filters reading inputImageTexture2
     * upload when they are initialised.
     */
    public static void load(int resId, Context context)
    {
        EffectParam.textureBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
    }

    /**
     * Makes a linear, edge-clamped 2D texture and leaves it bound. Call on the GL thread.
     */
    public static int createTexture()
    {
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return texture[0];
    }
}
