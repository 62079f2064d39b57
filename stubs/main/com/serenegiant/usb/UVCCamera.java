package com.serenegiant.usb;

import android.view.Surface;

import java.util.Arrays;

/**
 * Stand-in for the UVC camera driver's camera (a device). It has no sensor: getCache() gives a
 * blank frame. Brightness and zoom keep what was set.
 */
public class UVCCamera {

    private USBMonitor.UsbControlBlock ctrlBlock;
    private int brightness;
    private int zoom;

    public void open(USBMonitor.UsbControlBlock ctrlBlock) {
        this.ctrlBlock = ctrlBlock;
    }

    public void updateCameraParams() {
    }

    public void setPreviewSize(int width, int height, int format) {
    }

    public void setPreviewSize(int width, int height, int format, float bandwidth) {
    }

    /**
     * The callback is dropped, so no frames ever arrive; the real camera hands each preview frame
     * to it.
     */
    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
    }

    public void setPreviewDisplay(Surface surface) {
    }

    public void startPreview() {
    }

    public void destroy() {
        ctrlBlock = null;
    }

    public void getCache(byte[] buffer) {
        Arrays.fill(buffer, (byte) 0);
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public int getBrightness() {
        return brightness;
    }

    public int getMinZoom() {
        return 0;
    }

    public int getMaxZoom() {
        return 10;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public int getZoom() {
        return zoom;
    }
}
