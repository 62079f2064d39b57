/*
 * Renders text as a square QR code Bitmap. ZXing encodes the text into a size by size bit matrix;
 * each set module becomes a black pixel and each clear one the given background colour.
 */
package com.welrarex.middleware.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class QrCodeUtil {

    public static Bitmap createQrCode(String content, int size, int backgroundColor) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size);
            // The buffer is row-major: with size 200, the pixel at x 3, y 2 is at index 2*200+3 =
            // 403, which matches the stride passed to setPixels.
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : backgroundColor;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
            return bitmap;
        } catch (WriterException e) {
            // Encoding errors give null. Other exceptions from the writer, such as the one for a
            // negative size, are not caught here.
            e.printStackTrace();
            return null;
        }
    }
}
