/*
 * Converts NV21 camera frames to packed RGBA pixels with the YUV-to-RGB intrinsic. allocateBuffers
 * must run with the preview size before convertFrame. convertFrame copies a frame in, runs the
 * intrinsic into an RGBA allocation, and copies the result into the static rgbaBuffer while
 * holding the static bufferLock. The intrinsic, the buffer and the lock are static, so creating a
 * new instance or reallocating replaces them for every user.
 */
package cameraapp.fisheyecamera;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Log;

import java.nio.IntBuffer;

public class YuvToRgbConverter
{
    public Allocation nv21Allocation;
    public Allocation rgbaAllocation;
    RenderScript renderScript;
    /**
     * Static and replaced on each allocateBuffers call, so readers should fetch it again under
     * bufferLock rather than keep a reference.
     */
    public static IntBuffer rgbaBuffer;
    public static Object bufferLock = new Object();

    static ScriptIntrinsicYuvToRGB yuvToRgbScript;

    int logCountdown = 5;
    public YuvToRgbConverter(RenderScript renderScript) {
        this.renderScript = renderScript;
        yuvToRgbScript = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));
    }

    /**
     * NV21 stores 12 bits per pixel, so the input is a flat byte allocation of w*3*h/2 entries;
     * 640x480 gives 640*3*480/2 = 460800 bytes. The output is a w by h grid of 32-bit pixels, and
     * rgbaBuffer holds w*h ints to receive it.
     */
    public void allocateBuffers(int w, int h) {
        nv21Allocation = Allocation.createTyped(renderScript, new Type.Builder(renderScript, Element.U8(renderScript)).setX(w * 3 * h / 2).create(), Allocation.USAGE_SCRIPT);
        rgbaAllocation = Allocation.createTyped(renderScript, new Type.Builder(renderScript, Element.I32(renderScript)).setX(w).setY(h).create(), Allocation.USAGE_SCRIPT);
        rgbaBuffer = IntBuffer.allocate(w*h);

        Log.e("TEST", "nv21_Allocation init size: " + String.valueOf(nv21Allocation.getBytesSize()));
        Log.e("TEST", "rgba_Allocation init size: " + String.valueOf(rgbaAllocation.getBytesSize()));
        Log.e("TEST", "mGLRgbBuffer init size: " + String.valueOf(rgbaBuffer.array().length));
    }

    /**
     * Sizes are logged only while logCountdown is positive, which covers the first five calls; the
     * counter keeps falling after that. The frame is copied in without checking it against the
     * allocation's element type.
     */
    public void convertFrame(byte[] data) {
        if(logCountdown > 0) {
            Log.e("TEST", "nv21_data preview size: " + String.valueOf(data.length));
            Log.e("TEST", "nv21_Allocation preview size: " + String.valueOf(nv21Allocation.getBytesSize()));
            Log.e("TEST", "rgba_Allocation preview size: " + String.valueOf(rgbaAllocation.getBytesSize()));
        }
        nv21Allocation.copyFromUnchecked(data);

        yuvToRgbScript.setInput(nv21Allocation);
        yuvToRgbScript.forEach(rgbaAllocation);
        // The copy into rgbaBuffer runs under bufferLock, so a reader holding the same lock never
        // sees a partly written frame. Copy failures are caught and printed only during the first
        // calls.
        synchronized (bufferLock) {

            if(logCountdown > 0) {
                Log.e("TEST", "mGLRgbBuffer preview size: " + String.valueOf(rgbaBuffer.array().length));
            }
            if (rgbaBuffer != null) {
                try {
                    rgbaAllocation.copyTo(rgbaBuffer.array());
                } catch (Exception e) {
                    if(logCountdown > 0)
                        e.printStackTrace();
                }
                if(logCountdown > 0)
                    Log.e("TEST", "after copy of preview data");
            }
            // Waits for all queued RenderScript work on this context to finish before the lock is
            // released.
            renderScript.finish();

        }

        logCountdown--;
    }
}
