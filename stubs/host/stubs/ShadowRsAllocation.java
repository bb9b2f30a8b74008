// Stand-in for the RenderScript driver, which Robolectric lacks (with ShadowRsScript and
// ShadowRsScriptC): an Allocation keeps its bytes, in the memory order a device uses (pixels as
// R, G, B, A), and copies them from and to bitmaps. The kernels' own work is seen only on a device.
package stubs;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Type;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(Allocation.class)
public class ShadowRsAllocation {
    @RealObject private Allocation allocation;
    private byte[] bytes;

    static byte[] bytes(Allocation allocation) {
        ShadowRsAllocation shadow = Shadow.extract(allocation);
        if (shadow.bytes == null) shadow.bytes = new byte[allocation.getBytesSize()];
        return shadow.bytes;
    }

    @Implementation
    protected static Allocation createFromBitmap(RenderScript rs, Bitmap b, Allocation.MipmapControl mips, int usage) {
        Type type = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(b.getWidth()).setY(b.getHeight()).create();
        Allocation allocation = Allocation.createTyped(rs, type, mips, usage);
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        for (int i = 0; i < pixels.length; i++) pixels[i] = Integer.rotateLeft(pixels[i], 8);
        ByteBuffer.wrap(bytes(allocation)).asIntBuffer().put(pixels);
        return allocation;
    }

    @Implementation
    protected void copyTo(Bitmap b) {
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        ByteBuffer.wrap(bytes(allocation)).asIntBuffer().get(pixels);
        for (int i = 0; i < pixels.length; i++) pixels[i] = Integer.rotateRight(pixels[i], 8);
        b.setPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
    }

    @Implementation
    protected void copyTo(int[] d) {
        ByteBuffer.wrap(bytes(allocation)).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(d, 0, d.length);
    }

    @Implementation
    protected void copyFromUnchecked(byte[] d) {
        System.arraycopy(d, 0, bytes(allocation), 0, Math.min(d.length, bytes(allocation).length));
    }
}
