package com.serenegiant.usb;

import java.nio.ByteBuffer;

/**
 * Stand-in for the UVC camera driver's frame callback (a device: no frames come from it here).
 */
public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
