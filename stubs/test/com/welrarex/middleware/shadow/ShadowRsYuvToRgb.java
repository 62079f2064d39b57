// Stand-in: a Robolectric shadow for RenderScript's YUV-to-RGB intrinsic, which Robolectric runs as no-ops.
// setInput remembers the input allocation; forEach hands its NV21 bytes to the output allocation.
package com.welrarex.middleware.shadow;

import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(ScriptIntrinsicYuvToRGB.class)
public class ShadowRsYuvToRgb {
    private Allocation input;

    @Implementation
    protected void setInput(Allocation in) {
        input = in;
    }

    @Implementation
    protected void forEach(Allocation out) {
        // Android converts here; this stub defers decoding to copyTo.
        ShadowRsAllocation src = input == null ? null : Shadow.extract(input);
        ((ShadowRsAllocation) Shadow.extract(out)).nv21 = src == null ? null : src.data;
    }
}
