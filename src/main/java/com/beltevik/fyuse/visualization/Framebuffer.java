package com.beltevik.fyuse.visualization;

import android.opengl.GLES20;

/**
 * An offscreen render target: a framebuffer object whose colour attachment is an RGBA texture of
 * the given size (readable afterwards through renderedTexture()), with an optional depth buffer.
 * Every call needs the GL context that created it to be current.
 */
public class Framebuffer {

    public static class Options {
        public int width = 0;
        public int height = 0;
        public boolean with_depth_render_buffer = false;
    }

    private int framebuffer_ = 0;
    private int texture_ = 0;
    private int depth_render_buffer_ = 0;
    private boolean initialized_ = false;

    public void initialize(Options options) {
        int[] ids = {0};
        GLES20.glGenTextures(1, ids, 0);
        texture_ = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture_);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, options.width, options.height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        GLES20.glGenFramebuffers(1, ids, 0);
        framebuffer_ = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer_);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture_, 0);
        if (options.with_depth_render_buffer) {
            GLES20.glGenRenderbuffers(1, ids, 0);
            depth_render_buffer_ = ids[0];
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depth_render_buffer_);
            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16,
                    options.width, options.height);
            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                    GLES20.GL_RENDERBUFFER, depth_render_buffer_);
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLErrorHandler.checkOpenGlErrors();
        initialized_ = true;
    }

    public boolean isInitialized() {
        return initialized_;
    }

    public void deinitialize() {
        GLES20.glDeleteFramebuffers(1, new int[]{framebuffer_}, 0);
        GLES20.glDeleteTextures(1, new int[]{texture_}, 0);
        if (depth_render_buffer_ != 0) {
            GLES20.glDeleteRenderbuffers(1, new int[]{depth_render_buffer_}, 0);
        }
        framebuffer_ = texture_ = depth_render_buffer_ = 0;
        initialized_ = false;
    }

    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer_);
    }

    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public int renderedTexture() {
        return texture_;
    }
}
