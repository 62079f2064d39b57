/*
 * Drives one USB video camera through the serenegiant USBMonitor. openCamera registers the
 * monitor, onAttach requests permission for a matching device, and onConnect opens the camera,
 * sizes the preview, attaches the frame callback, surface and stored brightness, then starts the
 * preview. The camera field is the state every other method checks: while it is null, brightness
 * goes to pendingBrightness and a surface is only stored. initContext must run before openCamera
 * because it creates the monitor. closeCamera destroys both the camera and the monitor, while
 * onDisconnect destroys only the camera.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;
import android.view.Surface;

import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.utils.DeviceUtil;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import java.nio.ByteBuffer;

public class UvcCameraController extends CameraBase implements IFrameCallback {

    /**
     * The simple class name is used as the tag for the listener's log lines.
     */
    String logTag = getClass().getSimpleName();

    private USBMonitor usbMonitor;
    private UVCCamera camera;


    /**
     * Holds the brightness while no camera is open. applyBrightness writes it in that case, and
     * onConnect applies it once the surface is set.
     */
    public int pendingBrightness = 50;

    //摄像头PID
    private int productId;
    /**
     * When productId and vendorId are both -1, any device that passes isUvcDevice is accepted.
     * initContext resets both to -1 when the given pair is not found.
     */
    private int vendorId;

    //摄像头设备监控
    private final USBMonitor.OnDeviceConnectListener deviceListener = new USBMonitor.OnDeviceConnectListener() {

        @Override
        public void onAttach(UsbDevice device) {
            Log.i(logTag, "onAttach : " + device.toString());


            boolean match = false;

            // A specific device is honoured only when both ids are set. For example, productId
            // 0x1234 with vendorId -1 falls through to the class check.
            if (productId != -1 && vendorId != -1) {
                //找到指定的摄像头
                if (device.getProductId() == productId && device.getVendorId() == vendorId) {
                    match = true;
                }
            } else {
                match = isUvcDevice(device);
            }
            if (match) {
                // Permission is requested only for a matching device. A device that does not match
                // gets no request here.
                usbMonitor.requestPermission(device);
            }
        }

        @Override
        public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {

            LogcatManager.printLogcat(String.format("%s onConnect {%s, %s, %s, %s, %s}",
                    logTag,
                    device.getProductId(),
                    device.getVendorId(),
                    device.getDeviceId(),
                    device.getDeviceClass(),
                    device.getDeviceSubclass()));

            // The class is checked again here, so a device matched by product and vendor id is
            // still rejected if it fails isUvcDevice.
            if (!isUvcDevice(device)) return;   //判断usb是否是uvc设备

            //已经连接了设备
            if (camera != null) return;

            // The field is assigned only after open succeeds, so other methods never see a camera
            // that failed to open.
            UVCCamera uvcCamera = new UVCCamera();
            // On open failure the camera field stays null, so isCameraOpen keeps reporting false.
            try {
                uvcCamera.open(ctrlBlock);
            } catch (Exception e) {
                //open failed
                return;
            }
            camera = uvcCamera;

            //获取相机信息
            camera.updateCameraParams();

            //1.设置预览尺寸, MJPEG
            try {
                // The preview size is also the size of the frameBuffer allocation in
                // readFrameBytes.
                camera.setPreviewSize(getPreviewWidth(), getPreviewHeight(), 1, CameraManager.usbBandWidth);
            } catch (IllegalArgumentException e) {
                // The fallback call drops the bandwidth argument and passes mode 0 instead of 1.
                try {
                    //fallback to YUV mode
                    camera.setPreviewSize(getPreviewWidth(), getPreviewHeight(), 0);
                } catch (IllegalArgumentException e1) {
                    // Neither size is accepted: the camera is destroyed and the field cleared, so
                    // isCameraOpen reports false and a reconnect can open it again.
                    uvcCamera.destroy();
                    camera = null;
                    return;
                }
            }
            //2.取到回调的每一帧数据
            camera.setFrameCallback(UvcCameraController.this, 4);

            //3.设置显示
            setPreviewSurface(previewSurface, false);

            //4.响应之前设置的亮度
            applyBrightness(pendingBrightness);

            // The preview starts last, after the size, display surface and brightness are all in
            // place.
            camera.startPreview();
        }

        @Override
        public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
            Log.e(logTag, "onDisconnect");

            // The camera is destroyed, freeing its native resources and USB connection.
            if (camera != null && device.equals(ctrlBlock.getDevice())) {
                camera.destroy();
                // Clearing the field lets a later onConnect open the camera again, since onConnect
                // returns early while a camera is set.
                camera = null;
            }
        }

        @Override
        public void onDettach(UsbDevice device) {
            Log.e(logTag, "onDettach");
        }

        @Override
        public void onCancel(UsbDevice device) {
            Log.e(logTag, "onCancel");
        }
    };

    /**
     * Accepts only a non-null device whose class is 239 and subclass is 2; onAttach uses it when
     * no ids are set, and onConnect always uses it.
     */
    public static boolean isUvcDevice(UsbDevice usbDevice) {
        return usbDevice != null
                && usbDevice.getDeviceClass() == 239
                && usbDevice.getDeviceSubclass() == 2;
    }

    /**
     * Pass -1 for both ids to accept any device that passes the class check.
     */
    public UvcCameraController(int productId, int vendorId) {
        this.productId = productId;
        this.vendorId = vendorId;
    }

    @Override
    public void initContext(Context context) {
        // The monitor delivers device events to deviceListener; openCamera and closeCamera use it
        // without creating it.
        usbMonitor = new USBMonitor(context, deviceListener);
        if (productId != -1 && vendorId != -1) {
            UsbDevice usbDevice = DeviceUtil.findUsbDevice(context, productId, vendorId);
            // If the requested device is not currently present, the controller falls back to class
            // matching so that another camera can be used.
            if (usbDevice == null) {
                productId = vendorId = -1;
            }
        }
    }

    @Override
    public void openCamera() {
        // Registering only starts device events; the camera opens later in onConnect, so
        // isCameraOpen can still be false right after this returns.
        usbMonitor.register();
    }

    @Override
    public boolean setPreviewSurface(Surface surface, boolean releaseSurface) {
        // A null surface is allowed and selects the shared SurfaceTexture; only a non-null surface
        // that is no longer valid is refused.
        if (surface != null && !surface.isValid()) {
            LogcatManager.printLogcat("surface invalid");
            return false;
        }

        super.setPreviewSurface(surface, releaseSurface);
        if (camera != null) {
            // When releaseSurface is true, the previous surface is freed before it is replaced;
            // onConnect passes false so the stored surface survives.
            if (releaseSurface && this.previewSurface != null) {
                this.previewSurface.release();
            }

            if (surface == null) {
                // The surface wraps CameraManager's SurfaceTexture, so the camera always has a
                // display target even when the caller gives none.
                this.previewSurface = new Surface(CameraManager.getInstance().getCameraSurfaceTexture());
            } else {
                this.previewSurface = surface;
            }

            camera.setPreviewDisplay(this.previewSurface);
        } else {
            // With no camera yet, the surface is only stored; onConnect applies it later through
            // setPreviewSurface.
            this.previewSurface = surface;
        }
        return true;
    }

    @Override
    public void closeCamera() {
        if (camera != null) {
            camera.destroy();
            // surfaceReleased is the flag kept by the base class from the last setPreviewSurface call.
            if (surfaceReleased) {
                this.previewSurface.release();
            }
            camera = null;
        }

        // After this the monitor is null, so initContext must run again before openCamera, which
        // uses the monitor without a null check.
        if (usbMonitor != null) {
            usbMonitor.unregister();
            usbMonitor.destroy();
            usbMonitor = null;
        }
    }

    /**
     * Being static, the buffer is shared by all instances and allocated once, using the preview
     * size at the time of the first read.
     */
    private static byte[] frameBuffer = null;   //复用的帧数据缓冲区

    //返回一帧数据
    @Override
    public byte[] readFrameBytes() {
        if (camera == null) return null;

        // One YUV420 frame at the preview size: 640 * 480 * 3 / 2 = 460800 bytes.
        if (frameBuffer == null) frameBuffer = new byte[getPreviewWidth() * getPreviewHeight() * 3 / 2];
        // getCache fills the shared array, and the same array is returned on every call, so the
        // next read overwrites data a caller still holds.
        camera.getCache(frameBuffer);
        return frameBuffer;
    }

    @Override
    public boolean isCameraOpen() {
        return camera != null;
    }

    public int getProductId() {
        return productId;
    }

    public int getVendorId() {
        return vendorId;
    }

    @Override
    public void applyBrightness(int brightness) {
        if (camera != null) camera.setBrightness(brightness);
        else pendingBrightness = brightness;
    }
    @Override
    public int readBrightness() {
        // Returns 0 when no camera is open, which callers cannot tell apart from a real brightness
        // of 0.
        return camera != null ? camera.getBrightness() : 0;
    }

    @Override
    public void onFrame(ByteBuffer byteBuffer) {
        LogcatManager.printLogcat("Camera onFrame");
    }

    @Override
    public void setZoom(int zoom) {
        if(camera != null){
            // A value outside the camera's range is silently ignored. For example, with a minimum
            // of 0 and a maximum of 100, a request of 150 leaves the zoom unchanged.
            if(zoom < camera.getMinZoom() || zoom > camera.getMaxZoom()) return;

            camera.setZoom(zoom);
        }
    }

    @Override
    public int getZoom() {
        if(camera != null){
            return camera.getZoom();
        }
        // Returns 0 while no camera is open.
        return 0;
    }
    @Override
    public int getMaxZoom() {
        if(camera != null){
            return camera.getMaxZoom();
        }
        // Returns 0 while no camera is open, the same value getZoom gives.
        return 0;
    }
}
