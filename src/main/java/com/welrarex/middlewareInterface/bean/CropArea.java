/*
 * Immutable crop rectangle with a four-number text form. parse rebuilds what toString writes and
 * returns null for any text that does not split into four integers.
 */
package com.welrarex.middlewareInterface.bean;

import android.text.TextUtils;

/**
 * Crop area from its top-left corner; toString() and parse() round-trip as "x,y,w,h".
 */
public class CropArea {
    private final int x;
    private final int y;
    private final int w;
    private final int h;

    public CropArea(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getW() {
        return w;
    }

    public int getH() {
        return h;
    }

    @Override
    public String toString() {
        // Example: new CropArea(10, 20, 300, 200) prints "10,20,300,200".
        return x + "," + y + "," + w + "," + h;
    }

    /**
     * Returns null for null, empty or malformed text.
     */
    public static CropArea parse(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        // split drops trailing empty parts, so "1,2,3,4," still parses, while "1,2,3" and
        // "1,2,3,4,5" return null.
        String[] values = text.split(",");
        if (values.length != 4) {
            return null;
        }
        try {
            // Each part is trimmed, so " 10, 20 ,300,200" parses. Values are not range-checked and
            // may be negative.
            return new CropArea(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
