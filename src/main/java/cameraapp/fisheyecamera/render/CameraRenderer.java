package cameraapp.fisheyecamera.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import cameraapp.fisheyecamera.CameraActivity;
import cameraapp.fisheyecamera.YuvToRgbConverter;
import cameraapp.fisheyecamera.effect.EffectParam;
import cameraapp.fisheyecamera.effect.FilterConstants;

/**
 * Draws the newest camera frame (YuvToRgbConverter.rgbaBuffer), or a still bitmap, through the
 * current filter when asked. The image is cut to its centred square, then turned and flipped for
 * the display.
 */
public class CameraRenderer
{
    private static final int NO_TEXTURE = -1;
    // Triangle strip over the whole view: bottom-left, bottom-right, top-left, top-right.
    private static final float[] CUBE = {-1, -1, 1, -1, -1, 1, 1, 1};

    public final FrameRenderer renderer = new FrameRenderer();

    private final FloatBuffer vertices = floatBuffer(CUBE);
    private volatile FloatBuffer textureCoordinates;
    private volatile EffectParam filter;
    private GLSurfaceView surfaceView;
    private SurfaceTexture surfaceTexture;
    private Bitmap previewBitmap;
    private int rotation;
    private boolean flipHorizontal;
    private boolean flipVertical;
    private int imageWidth = 1;
    private int imageHeight = 1;

    public CameraRenderer(Context context)
    {
        updateTextureCoordinates();
    }

    public void setSurfaceView(GLSurfaceView surfaceView)
    {
        this.surfaceView = surfaceView;
        surfaceView.setEGLContextClientVersion(2);
        surfaceView.setRenderer(renderer);
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Rotation is the clockwise turn, in degrees, that shows the camera image upright; the flips
     * mirror the display. With a null camera only those are taken.
     */
    public void setCamera(Camera camera, int rotation, boolean flipHorizontal, boolean flipVertical)
    {
        this.rotation = rotation;
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;

        if (camera != null)
        {
            // The camera needs a preview target to run; frames reach this renderer through the
            // preview callback buffers, so this texture is never drawn.
            if (surfaceTexture != null)
                surfaceTexture.release();
            surfaceTexture = new SurfaceTexture(0);
            try
            {
                camera.setPreviewTexture(surfaceTexture);
            } catch (IOException e)
            {
                e.printStackTrace();
            }
            imageWidth = CameraActivity.previewSize.width;
            imageHeight = CameraActivity.previewSize.height;
        }
        updateTextureCoordinates();
    }

    public void setPreviewBitmap(Bitmap bitmap)
    {
        previewBitmap = bitmap;
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
        updateTextureCoordinates();
    }

    public void setFilter(EffectParam filter)
    {
        this.filter = filter;
    }

    public void requestRender()
    {
        surfaceView.requestRender();
    }

    private void updateTextureCoordinates()
    {
        // The centred square: a 640x480 image keeps x from 0.125 to 0.875.
        int side = Math.min(imageWidth, imageHeight);
        float cropX = (1 - (float) side / imageWidth) / 2;
        float cropY = (1 - (float) side / imageHeight) / 2;

        float[] coordinates = new float[8];
        for (int i = 0; i < 4; i++)
        {
            // The corner's display position (u right, v down), flipped, then turned back into
            // image position (s right, t down).
            float u = (CUBE[2 * i] + 1) / 2;
            float v = (1 - CUBE[2 * i + 1]) / 2;
            if (flipHorizontal)
                u = 1 - u;
            if (flipVertical)
                v = 1 - v;
            float s = rotation == 90 ? v : rotation == 180 ? 1 - u : rotation == 270 ? 1 - v : u;
            float t = rotation == 90 ? 1 - u : rotation == 180 ? 1 - v : rotation == 270 ? u : v;
            coordinates[2 * i] = cropX + s * (1 - 2 * cropX);
            coordinates[2 * i + 1] = cropY + t * (1 - 2 * cropY);
        }
        textureCoordinates = floatBuffer(coordinates);
        updateScales();
    }

    /**
     * The fisheye shaders measure texture x in verticalScale units against y, so the circle is
     * round when verticalScale is the view pixels per unit of texture x over those per unit of y.
     * Example: rotation 90, a 640x480 image and a 480x480 view give (480 / 0.75) / 480 = 4/3.
     * Filters write the scales when initialised, so a change initialises the current one again.
     */
    private void updateScales()
    {
        if (renderer.outputWidth == 0 || renderer.outputHeight == 0)
            return;
        int side = Math.min(imageWidth, imageHeight);
        boolean turned = rotation == 90 || rotation == 270;
        float pixelsPerX = (turned ? renderer.outputHeight : renderer.outputWidth) * (float) imageWidth / side;
        float pixelsPerY = (turned ? renderer.outputWidth : renderer.outputHeight) * (float) imageHeight / side;
        if (pixelsPerX / pixelsPerY == FilterConstants.verticalScale)
            return;
        FilterConstants.verticalScale = pixelsPerX / pixelsPerY;
        FilterConstants.horizontalScale = 1;
        EffectParam current = filter;
        if (current != null)
            current.setEnabled(false);
    }

    private static FloatBuffer floatBuffer(float[] values)
    {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public class FrameRenderer implements GLSurfaceView.Renderer
    {
        private int frameTexture = NO_TEXTURE;
        private int outputWidth;
        private int outputHeight;

        /**
         * The next frame gets a new texture, as a new GL context needs.
         */
        public void prepare()
        {
            frameTexture = NO_TEXTURE;
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config)
        {
            GLES20.glClearColor(0, 0, 0, 1);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            FilterConstants.rendererReady();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height)
        {
            GLES20.glViewport(0, 0, width, height);
            outputWidth = width;
            outputHeight = height;
            updateScales();

            EffectParam current = filter;
            if (current != null && current.enabled)
                current.onOutputSizeChanged(width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl)
        {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            if (frameTexture == NO_TEXTURE)
                frameTexture = TextureLoader.createTexture();
            else
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture);

            synchronized (YuvToRgbConverter.bufferLock)
            {
                if (YuvToRgbConverter.rgbaBuffer != null)
                    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, imageWidth, imageHeight, 0,
                            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, YuvToRgbConverter.rgbaBuffer);
                else if (previewBitmap != null)
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, previewBitmap, 0);
            }

            EffectParam current = filter;
            if (current == null)
                return;
            if (!current.enabled)
            {
                current.init();
                current.onOutputSizeChanged(outputWidth, outputHeight);
            }
            current.draw(frameTexture, vertices, textureCoordinates);
        }
    }
}
