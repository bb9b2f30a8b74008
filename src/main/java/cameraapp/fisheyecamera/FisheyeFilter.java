/*
 * Wraps the RenderScript script from the fisheye_filter raw resource. Callers bind a main source
 * with setInputAllocation and, for filter code 4, a second texture with setAuxAllocation.
 * setParams then passes the radius, colour, mode code, transparency flag and scale, and
 * filterAllocation launches kernel 0 into an RGBA8 output. Bound allocations and parameters stay
 * in the script between calls, so each pass sets what it needs before launching.
 */
package cameraapp.fisheyecamera;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

public class FisheyeFilter extends ScriptC {

    private Element float4Element;
    private Element floatElement;
    private Element allocationElement;
    private Element uint32Element;

    private Element float2Element;

    private Element rgba8Element;

    private Element boolElement;
    private Element int32Element;

    private Allocation inputAllocation;
    private Allocation auxAllocation;


    public FisheyeFilter(RenderScript rs) {
        this(rs, rs.getApplicationContext().getResources(), rs.getApplicationContext().getResources().getIdentifier("fisheye_filter", "raw", rs.getApplicationContext().getPackageName()));
    }

    public FisheyeFilter(RenderScript rs, Resources resources, int resourceId) {
        super(rs, resources, resourceId);
        this.float4Element = Element.F32_4(rs);
        this.floatElement = Element.F32(rs);
        this.allocationElement = Element.ALLOCATION(rs);
        this.uint32Element = Element.U32(rs);
        this.float2Element = Element.F32_2(rs);
        this.boolElement = Element.BOOLEAN(rs);
        this.int32Element = Element.I32(rs);
        this.rgba8Element = Element.U8_4(rs);
    }

    /**
     * Builds the 32-byte record for invokable 0: five floats (20 bytes), one int (4), a one-byte
     * boolean with three padding bytes (4), and scaleFactor (4), for 20 + 4 + 4 + 4 = 32. The
     * order must match the script's struct.
     */
    public void setParams(float radius, float rf, float gf, float bf, float a, int filter_code, boolean isPreserved, float scaleFactor) {
        FieldPacker fieldPacker = new FieldPacker(32);
        fieldPacker.addF32(radius);
        fieldPacker.addF32(rf);
        fieldPacker.addF32(gf);
        fieldPacker.addF32(bf);
        fieldPacker.addF32(a);
        fieldPacker.addI32(filter_code);
        fieldPacker.addBoolean(isPreserved);
        fieldPacker.skip(3);
        fieldPacker.addF32(scaleFactor);
        invoke(0, fieldPacker);
    }

    /**
     * Uses script global slot 2, and setAuxAllocation uses slot 3, so the two bindings never
     * overwrite each other.
     */
    public synchronized void setInputAllocation(Allocation allocation) {
        this.setVar(2, allocation);
        this.inputAllocation = allocation;
    }

    public synchronized void setAuxAllocation(Allocation allocation) {
        this.setVar(3, allocation);
        this.auxAllocation = allocation;
    }

    /**
     * Throws for any output that is not U8_4. The kernel gets no input allocation and reads its
     * source pixels from the globals bound earlier.
     */
    public void filterAllocation(Allocation allocation) {
        if (allocation.getType().getElement().isCompatible(this.rgba8Element)) {
            this.forEach(0, (Allocation)null, allocation, null);
        } else {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
    }
}
