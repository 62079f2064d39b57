/*
 * Common base for the camera back ends. It keeps the registered frame callbacks, the preview
 * surface, and a flag saying whether that surface was made internally. It fixes the preview size
 * at 640x480. Subclasses implement opening, closing, frame reading and brightness, while zoom is a
 * no-op whose getters all return 0.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.view.Surface;

import com.serenegiant.usb.IFrameCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class CameraBase {

    /**
     * A copy-on-write list, so listeners can be added or removed while another thread iterates
     * over it.
     */
    protected List<IFrameCallback> frameCallbacks = new CopyOnWriteArrayList<>();
    protected Surface previewSurface;
    /**
     * True when the last setPreviewSurface call got null. Subclasses read it to know that the
     * current previewSurface is their own to release.
     */
    protected boolean surfaceReleased;

    public void addFrameListener(IFrameCallback frameCallback) {
        frameCallbacks.add(frameCallback);
    }

    public void removeFrameListener(IFrameCallback frameCallback) {
        frameCallbacks.remove(frameCallback);
    }

    public abstract void initContext(Context context);

    /**
     * 打开摄像头
     */
    public abstract void openCamera();

    /**
     * 绑定界面渲染
     *
     * @param programReload 是否重新渲染
     */
    @CallSuper
    public boolean setPreviewSurface(Surface surface, boolean programReload) {
        // The base only records the flag and returns false. Overrides call it first and then
        // return their own result.
        surfaceReleased = surface == null;
        return false;
    }

    public final Surface getPreviewSurface() {
        // An internally made surface is hidden from callers, so null here means no caller surface
        // is bound.
        if (surfaceReleased) return null;
        return previewSurface;
    }

    /**
     * 关闭摄像头
     */
    public abstract void closeCamera();


    /**
     * 读取预览图像的最后一帧
     */
    public abstract byte[] readFrameBytes();

    public final int getPreviewWidth() {
        return 640;
    }

    public final int getPreviewHeight() {
        return 480;
    }

    /**
     * 摄像头是否开启
     */
    public abstract boolean isCameraOpen();

    /**
     * 设置亮度
     */
    public abstract void applyBrightness(int brightness);

    /**
     * 获取当前亮度
     */
    public abstract int readBrightness();

    /**
     * 调整缩放
     */
    public void setZoom(int zoom) {
        // do nothing
    }

    public int getMaxZoom() {
        return 0;
    }

    public int getMinZoom() {
        return 0;
    }

    public int getZoom() {
        return 0;
    }
}
