/*
 * Wraps a RenderScript script loaded from a raw resource that runs one kernel over an RGBA8
 * allocation. A caller binds the source with setInputAllocation and sets the colour and flag with
 * setEdgeParams, then calls filterAllocation, which launches kernel slot 0 writing into the
 * allocation it receives. PreviewFilterProcessor runs it as the second pass for filter code 3.
 */
package cameraapp.fisheyecamera;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

public class CartoonEdgeFilter extends ScriptC  {
    private Allocation inputAllocation;

    private Element int32Element;
    private Element float2Element;
    private Element float4Element;
    private Element rgba8Element;

    private Element allocationElement;

    public CartoonEdgeFilter(RenderScript rs) {
        this(rs, rs.getApplicationContext().getResources(), rs.getApplicationContext().getResources().getIdentifier("cartoon_edge_detector", "raw", rs.getApplicationContext().getPackageName()));
    }

    public CartoonEdgeFilter(RenderScript rs, Resources resources, int resourceId) {
        super(rs, resources, resourceId);
        this.allocationElement = Element.ALLOCATION(rs);
        this.int32Element = Element.I32(rs);
        this.float2Element = Element.F32_2(rs);
        this.float4Element = Element.F32_4(rs);
        this.rgba8Element = Element.U8_4(rs);
    }

    /**
     * Packs the arguments into the 20-byte record that invokable 0 reads: four 32-bit floats (16
     * bytes), one byte for the boolean, and three padding bytes so the record ends on a 4-byte
     * boundary. The field order and sizes must match the script's declaration.
     */
    public void setEdgeParams(float rf, float gf, float bf, float af, boolean flag) {
        FieldPacker fieldPacker = new FieldPacker(20);
        fieldPacker.addF32(rf);
        fieldPacker.addF32(gf);
        fieldPacker.addF32(bf);
        fieldPacker.addF32(af);
        fieldPacker.addBoolean(flag);
        fieldPacker.skip(3);
        invoke(0, fieldPacker);
    }

    /**
     * Binds the allocation to script global slot 0, and the field keeps a Java reference to it as
     * well. Because the method is synchronized, concurrent binds run one at a time.
     */
    public synchronized void setInputAllocation(Allocation allocation) {
        this.setVar(0, allocation);
        this.inputAllocation = allocation;
    }

    /**
     * Any output whose element is not U8_4 throws before the launch. Kernel 0 runs with no input
     * allocation, so the script reads source pixels through the global set by setInputAllocation.
     */
    public void filterAllocation(Allocation allocation) {
        if (allocation.getType().getElement().isCompatible(this.rgba8Element)) {
            this.forEach(0, (Allocation)null, allocation, null);
        } else {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
    }
}
