// Stand-in: a Robolectric shadow for RenderScript's YUV-to-RGB intrinsic, which Robolectric runs as no-ops.
// Keeps the NV21 bytes given to copyFrom(byte[]) and, on copyTo(Bitmap), converts them to ARGB (BT.601).
package com.welrarex.middleware.shadow;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Allocation.class)
public class ShadowRsAllocation {
    /** Bytes last copied into this allocation (the input side). */
    byte[] data;
    /** NV21 frame linked by ScriptIntrinsicYuvToRGB.forEach (the output side). */
    byte[] nv21;

    @Implementation
    protected void copyFrom(byte[] d) {
        data = d.clone();
    }

    @Implementation
    protected void copyTo(Bitmap b) {
        // Without a linked frame the bitmap stays unchanged; Android copies the allocation's
        // contents.
        if (nv21 == null) return;
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int yy = nv21[y * w + x] & 0xff;
                int uv = w * h + (y >> 1) * w + (x & ~1);
                int v = (nv21[uv] & 0xff) - 128, u = (nv21[uv + 1] & 0xff) - 128;
                int c = 298 * (yy - 16) + 128;
                px[y * w + x] = 0xff000000 | clip((c + 409 * v) >> 8) << 16
                        | clip((c - 100 * u - 208 * v) >> 8) << 8 | clip((c + 516 * u) >> 8);
            }
        }
        b.setPixels(px, 0, w, 0, 0, w, h);
    }

    private static int clip(int v) {
        return v < 0 ? 0 : Math.min(v, 255);
    }
}
