// Stand-in for the RenderScript driver (see ShadowRsAllocation): no script runs here, so a kernel
// copies into its output the allocation last bound with setVar, and invoke does nothing. The YUV
// intrinsic converts NV21 to RGBA for real (BT.601, as on a device).
package stubs;

import android.renderscript.Allocation;
import android.renderscript.BaseObj;
import android.renderscript.FieldPacker;
import android.renderscript.Script;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Script.class)
public class ShadowRsScript {
    @RealObject private Script script;
    private Allocation bound;

    @Implementation
    protected void setVar(int index, BaseObj o) {
        if (o instanceof Allocation) bound = (Allocation) o;
    }

    @Implementation
    protected void invoke(int slot, FieldPacker v) {
    }

    @Implementation
    protected void forEach(int slot, Allocation ain, Allocation aout, FieldPacker v) {
        byte[] in = ShadowRsAllocation.bytes(bound), out = ShadowRsAllocation.bytes(aout);
        if (!(script instanceof ScriptIntrinsicYuvToRGB)) {
            System.arraycopy(in, 0, out, 0, Math.min(in.length, out.length));
            return;
        }
        int w = aout.getType().getX(), h = aout.getType().getY();
        for (int i = 0; i < w * h; i++) {
            int uv = w * h + (i / w / 2) * w + (i % w & ~1);
            float y = 1.164f * ((in[i] & 255) - 16), cr = (in[uv] & 255) - 128, cb = (in[uv + 1] & 255) - 128;
            out[4 * i] = clamp(y + 1.596f * cr);
            out[4 * i + 1] = clamp(y - 0.813f * cr - 0.391f * cb);
            out[4 * i + 2] = clamp(y + 2.018f * cb);
            out[4 * i + 3] = (byte) 255;
        }
    }

    private static byte clamp(float c) {
        return (byte) Math.max(0, Math.min(255, Math.round(c)));
    }
}
