/*
 * Drives the built-in camera through the legacy android.hardware.Camera API and keeps the latest
 * preview frame in a byte buffer. openCamera opens the default camera, sets a 640x480 preview,
 * sizes the buffer and then binds the manager's shared placeholder texture as the preview target.
 * setPreviewSurface can later swap in a caller's surface and restarts the preview. Each preview
 * callback copies the frame into the buffer only if it can take the lock at once, and
 * readFrameBytes hands out a clone under the same lock.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.welrarex.middleware.log.LogcatManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class AndroidCamera extends CameraBase implements Camera.PreviewCallback {

    private Camera camera;
    private ByteBuffer frameBuffer;
    private ReentrantLock bufferLock = new ReentrantLock();
    /**
     * Passed to setPreviewDisplay so that the camera draws to whatever previewSurface holds at
     * that moment. Of its methods, only getSurface returns anything useful.
     */
    private DummySurfaceHolder holder = new DummySurfaceHolder();

    class DummySurfaceHolder implements SurfaceHolder {
        @Override
        public void addCallback(Callback callback) {

        }

        @Override
        public void removeCallback(Callback callback) {

        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {

        }

        @Override
        public void setFixedSize(int width, int height) {

        }

        @Override
        public void setSizeFromLayout() {

        }

        @Override
        public void setFormat(int format) {

        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {

        }

        @Override
        public Canvas lockCanvas() {
            return null;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return null;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {

        }

        @Override
        public Rect getSurfaceFrame() {
            return null;
        }

        @Override
        public Surface getSurface() {
            // This is read when the camera binds, so a reassigned previewSurface takes effect at
            // the next setPreviewDisplay call.
            return AndroidCamera.super.previewSurface;
        }
    }

    /**
     * Set after the first successful bind, so later rebinds know they must stop the running
     * preview first.
     */
    private boolean previewing = false;

    public AndroidCamera() {
        LogcatManager.printLogcat("AndroidCamera");
    }

    @Override
    public void initContext(Context context) {
        // do nothing
    }

    @Override
    public void openCamera() {
        try {
            // Camera.open() with no argument gives null when there is no back-facing camera. An
            // exception, such as the camera being busy, also leaves camera null.
            camera = Camera.open();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (camera != null) {
            LogcatManager.printLogcat("set camera parameters");
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode("auto");
            // 图像大小
            int width = getPreviewWidth();
            int height = getPreviewHeight();
            // The size comes from CameraBase and is fixed at 640x480. The buffer below holds
            // width*height*3/2 bytes, which is one YUV 4:2:0 frame such as NV21: 640*480*3/2 =
            // 460800.
            parameters.setPreviewSize(width, height);
            // 申请缓冲大小
            frameBuffer = ByteBuffer.allocate(parameters.getPreviewSize().width * parameters.getPreviewSize().height * 3 / 2);

            camera.setParameters(parameters);
            // Null binds a new surface on the shared texture, so frames reach onPreviewFrame even
            // with no view attached.
            setPreviewSurface(null, false);
        } else {
            LogcatManager.printLogcat("camera is null");
        }
    }

    @Override
    public boolean setPreviewSurface(Surface surface, boolean redraw) {
        // Null is accepted and means the shared texture, but a non-null surface must still be
        // valid.
        if (surface != null) {
            if (!surface.isValid()) {
                LogcatManager.printLogcat("surface invalid");
                return false;
            }
        }
        // A surface made here on the shared texture is released once the camera has left it.
        Surface ownSurface = surfaceReleased ? super.previewSurface : null;
        // This sets surfaceReleased from the new argument, so it has to run after ownSurface has
        // been captured above.
        super.setPreviewSurface(surface, redraw);
        if (camera != null) {
            if (surface == null) {
                // surfaceReleased is now true, which marks this surface as one this class must
                // release later.
                super.previewSurface = new Surface(CameraManager.getInstance().getCameraSurfaceTexture());
            } else {
                super.previewSurface = surface;
            }
            // The running preview is stopped before its display is changed, then restarted below.
            if (previewing) {
                camera.stopPreview();
            }
            try {
                camera.setPreviewDisplay(holder);
                camera.setPreviewCallback(this);
                previewing = true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            camera.startPreview();
            if (ownSurface != null) {
                ownSurface.release();
            }
        } else {
            // With no camera, only the reference is stored. openCamera later calls this with null,
            // which replaces it with a surface on the shared texture.
            super.previewSurface = surface;
        }
        return true;
    }

    @Override
    public void closeCamera() {
        if (camera != null) {
            // The frame callback is cleared before release so no frame arrives for a released
            // camera.
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            // Only a surface made here on the shared texture is released; a caller's surface is
            // left alone.
            if (surfaceReleased && previewSurface != null) {
                previewSurface.release();
            }
        }
    }

    @Override
    public byte[] readFrameBytes() {
        // The buffer is null until openCamera has sized it, so an unopened camera gives null.
        if (frameBuffer == null)
            return null;
        bufferLock.lock();
        // a copy, so the next preview frame can't overwrite it while the caller reads
        byte[] data = frameBuffer.array().clone();
        bufferLock.unlock();
        return data;
    }

    @Override
    public boolean isCameraOpen() {
        return camera != null;
    }

    @Override
    public void applyBrightness(int brightness) { }  // 没有实现亮度功能

    @Override
    public int readBrightness() {
        return 0;           // 没有实现亮度功能
    }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        try {
            // tryLock with zero wait means that while readFrameBytes holds the lock, this frame is
            // dropped rather than blocking the camera thread.
            if (bufferLock.tryLock(0, TimeUnit.SECONDS)) {
                // clear then put overwrites the buffer from index 0. A 640x480 NV21 frame fills
                // the 460800 bytes exactly.
                frameBuffer.clear();
                frameBuffer.put(bytes);
                bufferLock.unlock();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
