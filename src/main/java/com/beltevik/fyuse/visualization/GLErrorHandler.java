package com.beltevik.fyuse.visualization;

import android.opengl.GLES20;

import com.beltevik.fyuse.DLog;

/**
 * Reports the OpenGL errors raised since the last check.
 */
public class GLErrorHandler {

    private static final String TAG = "GLErrorHandler";

    /**
     * Logs each pending error of the current GL context, which also clears it.
     */
    public static void checkOpenGlErrors() {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            DLog.e(TAG, "OpenGL error 0x" + Integer.toHexString(error) + " at " + new Throwable().getStackTrace()[1]);
        }
    }
}
