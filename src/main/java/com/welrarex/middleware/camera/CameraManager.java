/*
 * Process-wide singleton that chooses and owns one camera back end and forwards preview, frame,
 * snapshot and brightness calls to it. open builds the back end only when none exists, then binds
 * the surface, hands over the context and stored brightness, and opens the device, in that order.
 * Snapshots turn the latest NV21 frame into a Bitmap through one lazily made converter. reconnect
 * closes the back end and rebuilds it through open, at most once every ten seconds.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.Surface;

import com.welrarex.middleware.log.LogcatManager;
import com.serenegiant.usb.IFrameCallback;

import java.util.HashMap;

/**
 * Description:
 * 如果插入USB摄像头，则会使用USB摄像头.
 *
 */
public class CameraManager {
    // USB摄像头使用带宽
    public static float usbBandWidth = 1f;

    /**
     * ANDROID and MIPI share code 1, so from(1) returns MIPI. Any unknown code falls back to AUTO,
     * so for example from(7) is AUTO.
     */
    public enum SelectionRule {
        AUTO(0),
        ANDROID(1),
        MIPI(1),
        USB(2);

        public final int m;

        SelectionRule(int code) {
            this.m = code;
        }

        public static SelectionRule from(int code) {
            switch (code) {
                case 0:
                default:
                    return SelectionRule.AUTO;
                case 1:
                    return SelectionRule.MIPI;
                case 2:
                    return SelectionRule.USB;
            }
        }
    }

    /**
     * Created lazily by getInstance. release sets it back to null, so the next getInstance builds
     * a new manager with a new texture.
     */
    private static CameraManager instance;
    private final String TAG = CameraManager.class.getSimpleName();
    private Context context;
    private CameraBase camera;
    /**
     * Time in milliseconds of the last accepted reconnect. The starting value of 0 lets the first
     * reconnect through.
     */
    private long lastReconnectTime = 0;
    private Nv21ToBitmapConverter nv21ToBitmap = null;
    /**
     * Shared placeholder texture that back ends draw into when no caller surface is given.
     */
    private SurfaceTexture cameraSurfaceTexture;
    /**
     * Remembered so that a back end created later in open receives the last value set.
     */
    private int brightness;

    public static CameraManager getInstance() {
        if (instance == null) {
            instance = new CameraManager();
        }
        return instance;
    }

    private CameraManager() {
        cameraSurfaceTexture = new GlTexture();
    }

    private boolean hasUsbCamera(Context context) {
        UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> usbList = mUsbManager.getDeviceList();
        for (UsbDevice usbDevice : usbList.values()) {
            // Returns true as soon as one attached device passes the UVC check. An empty device
            // list gives false.
            if (UvcCameraController.isUvcDevice(usbDevice))
                return true;
        }
        return false;
    }

    public void setUsbCameraBandWidth(float bandWidth) {
        usbBandWidth = bandWidth;
    }

    private SelectionRule rule = SelectionRule.AUTO;

    public void setRule(SelectionRule rule) {
        this.rule = rule;
    }

    public SelectionRule getRule() {
        return rule;
    }

    public void open(Context context, int vendorId, int productId) {
        open(context, null, vendorId, productId);
    }

    public void open(Context context, Surface surface, int vendorId, int productId) {
        // The first context given is kept, and contexts passed to later calls are ignored.
        if (this.context == null) {
            this.context = context;
        }

        // A second open while a camera exists does nothing. close or reconnect must clear camera
        // first.
        if (camera == null) {
            if (rule == SelectionRule.AUTO) {
                if (hasUsbCamera(this.context)) {
                    camera = new UvcCameraController(productId, vendorId);
                } else {
                    camera = new AndroidCamera();
                }
            } else {
                // Codes are compared, so both ANDROID and MIPI choose the built-in camera and USB
                // chooses the UVC controller.
                if (rule.m == SelectionRule.MIPI.m) {
                    camera = new AndroidCamera();
                } else {
                    camera = new UvcCameraController(productId, vendorId);
                }
            }
            // The surface is bound before openCamera. The redraw flag is true only for a non-null
            // surface.
            setPreviewDisplay(surface);
            camera.initContext(this.context);
            camera.applyBrightness(brightness);
            camera.openCamera();
        }
    }

    public void close() {
        if (camera != null) {
            camera.closeCamera();
            camera = null;
        }
    }

    public void release() {
        close();
        instance = null;
    }

    public CameraBase getCamera() {
        return camera;
    }

    public boolean setPreviewDisplay(Surface surface) {
        if (camera != null) {
            return camera.setPreviewSurface(surface, surface != null);
        } else {
            return false;
        }
    }

    public boolean isOpen() {
        return camera != null && camera.isCameraOpen();
    }

    public SurfaceTexture getCameraSurfaceTexture() {
        return cameraSurfaceTexture;
    }

    public Bitmap snapshot() {
        if (camera == null)
            return null;
        // Passing null makes the converter allocate a new 640x480 ARGB_8888 bitmap. A null frame
        // gives null.
        Nv21ToBitmapConverter converter = getNv21ToBitmap();
        byte[] frameData = camera.readFrameBytes();
        int width = camera.getPreviewWidth();
        int height = camera.getPreviewHeight();
        return converter.convert(frameData, width, height, null);
    }

    public boolean snapshot(Bitmap bmpout) {
        if (camera == null)
            return false;
        if (bmpout == null || bmpout.isRecycled())
            return false;
        // The converter writes 4-byte RGBA pixels, so only ARGB_8888 targets are accepted, and the
        // bitmap must also be 640x480 for the copy.
        if (bmpout.getConfig() != Bitmap.Config.ARGB_8888)
            return false;
        Nv21ToBitmapConverter converter = getNv21ToBitmap();
        byte[] frameData = camera.readFrameBytes();
        int width = camera.getPreviewWidth();
        int height = camera.getPreviewHeight();
        return converter.convert(frameData, width, height, bmpout) != null;
    }

    public Nv21ToBitmapConverter getNv21ToBitmap() {
        if (nv21ToBitmap == null) {
            // Made once, with the context stored by the first open.
            nv21ToBitmap = new Nv21ToBitmapConverter(context);
        }
        return nv21ToBitmap;
    }

    public byte[] getByteBuffer() {
        if (isOpen())
            return camera.readFrameBytes();
        return null;
    }

    public void addFrameCallback(IFrameCallback callback) {
        if (camera != null) {
            camera.addFrameListener(callback);
        }
    }

    public void removeFrameCallback(IFrameCallback callback) {
        if (camera != null) {
            camera.removeFrameListener(callback);
        }
    }

    public void setBrightness(int value) {
        brightness = value;
        if (camera != null) {
            camera.applyBrightness(value);
        }
    }

    public int getBrightness() {
        if (camera == null)
            return 0;
        return camera.readBrightness();
    }

    public void reconnect() {
        LogcatManager.printLogcat("重连摄像头");
        if (camera == null) {
            return;
        }
        // Calls within 10*1000 ms of the last accepted reconnect are ignored. For example, a call
        // 5 s after the last one is dropped, while one at 12 s runs.
        if (System.currentTimeMillis() - lastReconnectTime < 10 * 1000) {
            LogcatManager.printLogcat("频繁重连摄像头!!!");
            return;
        }
        // The stamp is set before the close and reopen, so calls made during that window are
        // rejected.
        lastReconnectTime = System.currentTimeMillis();
        synchronized (this) {
            int pid = -1, vid = -1;
            // Only the UVC controller carries ids. For the built-in camera, -1 is passed and
            // AndroidCamera ignores it.
            if (camera instanceof UvcCameraController) {
                pid = ((UvcCameraController) camera).getProductId();
                vid = ((UvcCameraController) camera).getVendorId();
            }
            // getPreviewSurface hides internally made surfaces, so only a caller surface is
            // carried over to the new back end.
            Surface surface = camera.getPreviewSurface();
            if (surface != null) {
                // For AndroidCamera, detaching first leaves only an internally made surface for
                // closeCamera to release.
                setPreviewDisplay(null);
            }
            camera.closeCamera();
            camera = null;
            // Reopens through open, which applies the current rule again and rebinds the
            // carried-over surface.
            open(context, surface, vid, pid);
        }
    }
}
