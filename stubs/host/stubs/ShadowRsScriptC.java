// Stand-in for the RenderScript driver (see ShadowRsAllocation): a ScriptC wrapper loads without
// its compiled script, which only the Android build makes from src/main/rs.
package stubs;

import android.content.res.Resources;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ScriptC.class)
public class ShadowRsScriptC extends ShadowRsScript {
    @Implementation
    protected void __constructor__(RenderScript rs, Resources resources, int resourceID) {
    }
}
