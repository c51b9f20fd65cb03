package com.beltevik.fyuse;

import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The TweeningRenderer of a TweeningView: draws on the view's GL thread, with the image matrix
 * that places the frame in the view, and tells its observer once the GL context is ready (at once
 * if that happened before the observer was set).
 */
public class TweeningViewRenderer extends TweeningRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "TweeningViewRenderer";

    public interface Observer {
        void onTweeningViewRendererInitialized();
    }

    private Observer observer_ = null;
    private boolean created_ = false;
    private volatile boolean failed_ = false;

    public void setObserver(Observer observer) {
        boolean created;
        synchronized (lock_) {
            observer_ = observer;
            created = created_;
        }
        if (observer != null && created) {
            observer.onTweeningViewRendererInitialized();
        }
    }

    public void setImageMatrixPending(Matrix matrix) {
        synchronized (lock_) {
            pendingImageMatrix_ = matrix == null ? null : new Matrix(matrix);
        }
    }

    /**
     * False (and logged with the action) before the GL context is up or after a frame failed.
     */
    public boolean checkHealth(String action) {
        boolean healthy = initialized_ && !failed_;
        if (!healthy) {
            DLog.w(TAG, action + ": renderer " + (initialized_ ? "failed" : "not initialized"));
        }
        return healthy;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        initialize();
        failed_ = false;
        Observer observer;
        synchronized (lock_) {
            created_ = true;
            observer = observer_;
        }
        if (observer != null) {
            observer.onTweeningViewRendererInitialized();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        onSurfaceChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        try {
            render();
        } catch (RuntimeException e) {
            failed_ = true;
            DLog.e(TAG, "drawing failed: " + e);
        }
    }
}
