package com.beltevik.fyuse.visualization;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * A 2D texture that takes a Bitmap's pixels, sampled linearly and clamped at the edges so any
 * size works under OpenGL ES 2.0.
 */
public class Texture {
    private int handle_ = 0;
    private boolean initialized_ = false;

    public void initialize() {
        int[] ids = {0};
        GLES20.glGenTextures(1, ids, 0);
        handle_ = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle_);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        initialized_ = true;
    }

    public boolean isInitialized() {
        return initialized_;
    }

    public void upload(Bitmap bitmap) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle_);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLErrorHandler.checkOpenGlErrors();
    }

    public int getHandle() {
        return handle_;
    }
}
