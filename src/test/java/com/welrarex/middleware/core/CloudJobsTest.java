/*
 * Tests the cloud-backed calls of MiddlewareImpl against the test cloud that TestSupport provides:
 * checking and sending store info, unbinding, and the two QR code bitmaps. Each test first resets
 * TestSupport and initializes a fresh instance. Results that arrive later are read back as text
 * events from a shared Events listener, such as "storeInfo:true". The QR bitmaps are decoded with
 * ZXing, so the test checks the encoded URL text rather than pixels.
 */
package com.welrarex.middleware.core;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
    /**
     * Receives the library's callbacks as text events that the tests await by prefix.
     */
    private final TestSupport.Events events = new TestSupport.Events();
    private MiddlewareImpl middleware;

    @Before
    public void setUp() throws Exception {
        // Clears state left by earlier tests so initialize builds a new instance instead of
        // returning an old one.
        TestSupport.reset();
        middleware = TestSupport.initialize(events);
    }

    @Test
    public void storeInfoIsCheckedSentAndKeptAcrossAnExpiredToken() throws Exception {
        // Each empty or null field gets its own negative code (store name -1, user name -2, phone
        // -3), and none of these calls reports a storeInfo event.
        assertEquals(-1, middleware.setStoreInfo("", "Li", "138"));
        assertEquals(-2, middleware.setStoreInfo("Store", null, "138"));
        assertEquals(-3, middleware.setStoreInfo("Store", "Li", ""));
        assertEquals(0, middleware.setStoreInfo("Store", "Li", "13800000000"));
        assertEquals("storeInfo:true", events.await("storeInfo:"));
        // The test cloud drops its issued tokens, so the next upload goes out with a token the
        // server no longer accepts, yet it is still expected to report success.
        TestSupport.cloud.forgetTokens();
        assertEquals(0, middleware.setStoreInfo("Store 2", "Wang", "13900000000"));
        assertEquals("storeInfo:true", events.await("storeInfo:"));
        // The getters must return the second set of values, so the call after the token loss was
        // stored, not only sent.
        assertEquals("Store 2", middleware.getStoreInfo().getStoreName());
        assertEquals("Wang", middleware.getStoreInfo().getUserName());
        assertEquals("13900000000", middleware.getStoreInfo().getPhoneNumber());
    }

    @Test
    public void unbindGoesThroughTheServer() throws Exception {
        middleware.unbind();
        // A failing report with code 1 is expected before the success with code 0.
        assertEquals("unbind:false:1", events.await("unbind:"));
        assertEquals("unbind:true:0", events.await("unbind:"));
    }

    @Test
    public void qrCodesCarryTheSerial() throws Exception {
        String agent = decode(middleware.getAgentQRCode());
        assertTrue(agent.contains("activate?device_id=" + middleware.getDeviceSerial() + "&softType=03"));
        assertTrue(decode(middleware.getUserQRCode()).endsWith("nonLogin?device_id=" + middleware.getDeviceSerial()));
    }

    /**
     * Decodes the QR text from a 400x400 bitmap, and fails if the size differs.
     */
    private static String decode(Bitmap bitmap) throws Exception {
        assertEquals(400, bitmap.getWidth());
        assertEquals(400, bitmap.getHeight());
        int[] pixels = new int[400 * 400];
        bitmap.getPixels(pixels, 0, 400, 0, 0, 400, 400);
        // The alpha byte is the top 8 bits, so 0x00000000 gives alpha 0 and turns white, while
        // opaque black 0xff000000 is kept.
        for (int i = 0; i < pixels.length; i++) {
            // the transparent background shows as white
            pixels[i] = (pixels[i] >>> 24) == 0 ? 0xffffffff : pixels[i];
        }
        // RGBLuminanceSource turns the ARGB ints into grey levels, HybridBinarizer thresholds them
        // to black and white, and QRCodeReader returns the decoded text or throws if no code is
        // found.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(400, 400, pixels)))).getText();
    }
}
