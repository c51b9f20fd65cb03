package com.beltevik.fyuse.host;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * Stands in for GLUtils.texImage2D under Robolectric: the bitmap's pixels go to the current
 * texture as RGBA bytes, through ShadowGLES20's host.
 */
@Implements(GLUtils.class)
public class ShadowGLUtils {

    @Implementation
    protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        ByteBuffer rgba = ByteBuffer.allocateDirect(width * height * 4);
        for (int pixel : argb) {
            rgba.put((byte) (pixel >> 16)).put((byte) (pixel >> 8)).put((byte) pixel).put((byte) (pixel >>> 24));
        }
        rgba.position(0);
        GlesHost.texImage2D(target, level, GLES20.GL_RGBA, width, height, border, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, rgba, 0);
    }
}
