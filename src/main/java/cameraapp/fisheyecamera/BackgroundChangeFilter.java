/*
 * Loads a compiled RenderScript script from a raw resource and builds the element types that
 * describe its data, but exposes no invocations or kernel launches of its own.
 */
package cameraapp.fisheyecamera;

import android.content.res.Resources;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

public class BackgroundChangeFilter extends ScriptC {

    private Element float4Element;
    private Element allocationElement;
    private Element uint32Element;

    private Element float2Element;

    private Element rgba8Element;

    /**
     * Looks up the raw resource named change_background_filter in the application's package at run
     * time. getIdentifier returns 0 when no such resource exists, and that id is then passed on
     * unchanged.
     */
    public BackgroundChangeFilter(RenderScript renderScript) {
        this(renderScript, renderScript.getApplicationContext().getResources(), renderScript.getApplicationContext().getResources().getIdentifier("change_background_filter", "raw", renderScript.getApplicationContext().getPackageName()));
    }

    /**
     * Each Element is bound to the given RenderScript context, so this instance works only with
     * that context.
     */
    public BackgroundChangeFilter(RenderScript renderScript, Resources resources, int resourceId) {
        super(renderScript, resources, resourceId);
        this.float4Element = Element.F32_4(renderScript);
        this.allocationElement = Element.ALLOCATION(renderScript);
        this.uint32Element = Element.U32(renderScript);
        this.float2Element = Element.F32_2(renderScript);
        this.rgba8Element = Element.U8_4(renderScript);
    }
}
