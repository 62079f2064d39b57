/*
 * Converts NV21 camera frames into ARGB_8888 bitmaps with the RenderScript YUV-to-RGB intrinsic.
 * The RenderScript context and script are made once in the constructor. convert keeps its input
 * and output allocations across calls and rebuilds them only when the frame length or target size
 * changes. It then copies the frame in, runs the script and copies the pixels into the bitmap.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

public class Nv21ToBitmapConverter {
    private RenderScript renderScript;
    private Type.Builder inputTypeBuilder;
    private Type.Builder outputTypeBuilder;
    private Allocation inputAllocation;
    private Allocation outputAllocation;
    private ScriptIntrinsicYuvToRGB yuvToRgb;

    public Nv21ToBitmapConverter(Context context) {
        renderScript = RenderScript.create(context);
        // The script produces 4-byte pixels, which matches the RGBA_8888 output allocation.
        yuvToRgb = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));
    }

    public Bitmap convert(byte[] nv21, int width, int height, Bitmap bmpout) {
        // A null frame, for example from a camera whose buffer is not yet sized, gives null and
        // creates no bitmap.
        if (nv21 == null)
            return null;
        if (bmpout == null)
            bmpout = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The allocations are made again when the frame length or size differs from the last one.
        if (inputTypeBuilder == null || inputAllocation.getType().getX() != nv21.length
                || outputAllocation.getType().getX() != width || outputAllocation.getType().getY() != height) {
            // A null inputTypeBuilder marks the first call, and it is tested first so the
            // still-null allocations are never read. The input is a flat byte array of the whole
            // frame, for example 460800 bytes for 640x480 NV21.
            inputTypeBuilder = new Type.Builder(renderScript, Element.U8(renderScript));
            inputTypeBuilder = inputTypeBuilder.setX(nv21.length);
            inputAllocation = Allocation.createTyped(renderScript, inputTypeBuilder.create(), Allocation.USAGE_SCRIPT);
            // The output is width by height RGBA pixels, the layout an ARGB_8888 bitmap expects
            // from copyTo.
            outputTypeBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript));
            outputTypeBuilder.setX(width).setY(height);
            outputAllocation = Allocation.createTyped(renderScript, outputTypeBuilder.create(), Allocation.USAGE_SCRIPT);
        }
        inputAllocation.copyFrom(nv21);
        yuvToRgb.setInput(inputAllocation);
        yuvToRgb.forEach(outputAllocation);
        // copyTo requires bmpout to have the allocation's width and height.
        outputAllocation.copyTo(bmpout);
        return bmpout;
    }
}
