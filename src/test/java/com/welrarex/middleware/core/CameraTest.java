/*
 * Robolectric tests for camera control through MiddlewareImpl and CameraManager. They cover
 * storing a crop area before and after the engine starts, opening the Android camera when no USB
 * device is present and snapshotting its frames, and opening without a selection rule. They also
 * drive a registered UVC device through selection, zoom limits, and a brightness that survives a
 * restart. Each test calls TestSupport.reset first so that state from earlier tests is cleared.
 */
package com.welrarex.middleware.core;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.Surface;

import com.welrarex.middleware.camera.CameraBase;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.camera.UvcCameraController;
import com.welrarex.middlewareInterface.bean.CropArea;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    @Test
    public void cropAreaIsStoredWithoutEngineAndCheckedWithOne() throws Exception {
        TestSupport.reset();
        MiddlewareImpl middleware = TestSupport.initialize(new TestSupport.Events());
        // Without a started engine, the area is accepted as given and read back in its text form.
        assertTrue(middleware.setCorpArea(new CropArea(10, 20, 300, 200)));
        assertEquals("10,20,300,200", middleware.getCorpArea().toString());

        middleware = TestSupport.startEngine(new TestSupport.Events());
        // Starting the engine keeps the area stored earlier.
        assertEquals("10,20,300,200", middleware.getCorpArea().toString());
        // With the engine running, this area, which reaches 400+300 = 700 across and 300+200 = 500
        // down, is refused and the stored area is unchanged.
        assertFalse(middleware.setCorpArea(new CropArea(400, 300, 300, 200)));
        assertEquals("10,20,300,200", middleware.getCorpArea().toString());
        // Passing null is accepted and clears the area.
        assertTrue(middleware.setCorpArea(null));
        assertNull(middleware.getCorpArea());
    }

    @Test
    public void autoRuleWithoutUsbOpensTheAndroidCameraAndSnapshotsItsFrame() throws Exception {
        TestSupport.reset();
        MiddlewareImpl middleware = TestSupport.initialize(new TestSupport.Events());
        // With no USB device registered, initialize alone leaves a camera open.
        assertTrue(middleware.isCameraOpen());
        assertTrue(middleware.setPreviewDisplay(new Surface(new SurfaceTexture(1))));
        int color = Color.rgb(200, 60, 40);
        TestSupport.showFrame(color);
        Bitmap shot = middleware.snapshot();
        // Snapshots are 640 by 480, and the centre pixel carries the shown colour.
        assertEquals(640, shot.getWidth());
        assertEquals(480, shot.getHeight());
        assertClose(color, shot.getPixel(320, 240));
        Bitmap given = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        // Snapshotting into a caller's bitmap of the same size also works; a pixel near the
        // bottom-left corner is checked.
        assertTrue(middleware.snapshot(given));
        assertClose(color, given.getPixel(10, 470));

        // The byte array obtained here keeps its first value after a new blue frame is shown.
        byte[] frame = CameraManager.getInstance().getByteBuffer();
        byte y = frame[0];
        TestSupport.showFrame(Color.BLUE);
        assertEquals(y, frame[0]);
    }

    @Test
    public void openWithoutARuleChoosesAutomatically() throws Exception {
        TestSupport.reset();
        TestSupport.initialize(new TestSupport.Events());
        CameraManager.getInstance().release();
        // Opening with both ids set to -1 and no rule still ends with an open camera.
        CameraManager.getInstance().open(TestSupport.context(), -1, -1);
        assertTrue(CameraManager.getInstance().isOpen());
    }

    @Test
    public void usbRuleOpensTheUvcCameraKeepsBrightnessAndBoundsZoom() throws Exception {
        TestSupport.reset();
        MiddlewareImpl middleware = TestSupport.initialize(new TestSupport.Events());
        // Vendor id 0x1234 and product id 0x5678. The shadow UsbManager then registers the device
        // with permission granted.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 239, 2, 0,
                "maker", "cam", "1.0", new UsbConfiguration[0], "SN1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        Context context = TestSupport.context();
        Shadows.shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        // Switching to the USB rule makes the current camera a UvcCameraController.
        assertTrue(middleware.setCameraSelectionRule(CameraManager.SelectionRule.USB));
        assertTrue(CameraManager.getInstance().getCamera() instanceof UvcCameraController);
        assertTrue(middleware.isCameraOpen());
        // Selecting the device succeeds the first time; selecting the same device again returns
        // false.
        assertTrue(middleware.setCameraDevice(device));
        assertFalse(middleware.setCameraDevice(device));
        assertEquals(0x5678, ((UvcCameraController) CameraManager.getInstance().getCamera()).getProductId());

        CameraBase camera = CameraManager.getInstance().getCamera();
        assertEquals(10, middleware.getCameraMaxZoom());
        // The maximum zoom is 10, and shrinking from the start ends at 0.
        middleware.shrinkCamera();
        assertEquals(0, camera.getZoom());
        // The loop runs 11 times, one more than the maximum, and the zoom stops at 10.
        for (int i = 0; i <= middleware.getCameraMaxZoom(); i++) {
            middleware.zoomCamera();
        }
        assertEquals(10, camera.getZoom());

        middleware.setCameraBrightness(70);
        assertEquals(70, middleware.getCameraBrightness());
        // After release, reset and a fresh initialize, the UVC camera and brightness 70 come back,
        // so both settings outlive the restart.
        middleware.release();
        TestSupport.reset();
        middleware = TestSupport.initialize(new TestSupport.Events());
        assertTrue(CameraManager.getInstance().getCamera() instanceof UvcCameraController);
        assertTrue(middleware.isCameraOpen());
        assertEquals(70, middleware.getCameraBrightness());
    }

    private static void assertClose(int expected, int actual) {
        String message = Integer.toHexString(expected) + " vs " + Integer.toHexString(actual);
        // Each colour channel may differ by up to 25 between the colour shown and the colour read
        // back.
        assertTrue(message, Math.abs(Color.red(expected) - Color.red(actual)) <= 25);
        assertTrue(message, Math.abs(Color.green(expected) - Color.green(actual)) <= 25);
        assertTrue(message, Math.abs(Color.blue(expected) - Color.blue(actual)) <= 25);
    }
}
