/*
 * A SurfaceTexture on a newly generated GL texture name. It is detached from the GL context right
 * after construction, so it can serve as a placeholder preview target.
 */
package com.welrarex.middleware.camera;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

/**
 * 使用一个占位的Android表面, 以给居于GL视频渲染情况.
 */
public class GlTexture extends SurfaceTexture {

    public GlTexture() {
        super(createTextureId());
        detachContext();
    }

    public static final int createTextureId() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        return textures[0];
    }

    private void detachContext() {
        detachFromGLContext();
    }
}
