/*
 * Owns one GL texture. initialize creates and configures it after the parent's setup, then gives
 * its id to the parent through setTexture. setBitmap uploads a bitmap's pixels into that texture,
 * so it needs initialize to have run first on a thread with a current GL context.
 */
package com.beltevik.fyuse.filtering;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.beltevik.fyuse.visualization.GLErrorHandler;

/**
 * Renders a bitmap that is uploaded into its own texture.
 */
public class ImageRenderer extends TextureRenderer {
    private int texture_;

    @Override
    public void initialize () {
        super.initialize();
        initializeTexture();
        // The texture id only exists after initializeTexture, so handing it to the parent must
        // come last.
        super.setTexture(texture_);
    }

    public void setBitmap (Bitmap bitmap) {
        GLES20.glBindTexture (GLES20.GL_TEXTURE_2D, texture_);
        // Replaces mip level 0 with the bitmap, taking the size and format from the bitmap itself.
        GLUtils.texImage2D (GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // Unbinding keeps later texture calls elsewhere from altering this texture.
        GLES20.glBindTexture (GLES20.GL_TEXTURE_2D, 0);
        GLErrorHandler.checkOpenGlErrors();
    }


    private void initializeTexture () {
        int[] textures = {-1};
        GLES20.glGenTextures (1, textures, 0);
        texture_ = textures[0];

        GLES20.glBindTexture (GLES20.GL_TEXTURE_2D, texture_);
        // Linear filtering without mipmaps means level 0 alone makes the texture complete, which
        // is all setBitmap uploads.
        GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        // Row alignment of 1 lets rows of any byte width upload correctly. This is global
        // pixel-store state, not a setting kept by this texture.
        GLES20.glPixelStorei (GLES20.GL_UNPACK_ALIGNMENT, 1);


        GLES20.glBindTexture (GLES20.GL_TEXTURE_2D, 0);
        GLErrorHandler.checkOpenGlErrors();
    }
}
