package com.beltevik.fyuse.visualization;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import com.beltevik.fyuse.DLog;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * A thread of its own with an OpenGL ES 2.0 context current on it (on a 1x1 pbuffer, since all
 * drawing goes to framebuffer objects). Tasks run on it one at a time, in the order queued.
 */
public class OffscreenOpenGLThread {
    private static final String TAG = "OffscreenOpenGLThread";

    private EGLDisplay display_ = EGL14.EGL_NO_DISPLAY;
    private EGLContext context_ = EGL14.EGL_NO_CONTEXT;
    private EGLSurface surface_ = EGL14.EGL_NO_SURFACE;

    private final ExecutorService executor_ = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, TAG);
        }
    });

    public OffscreenOpenGLThread() {
        executor_.execute(new Runnable() {
            @Override
            public void run() {
                createContext();
            }
        });
    }

    private void createContext() {
        display_ = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (display_ == null || !EGL14.eglInitialize(display_, version, 0, version, 1)) {
            DLog.e(TAG, "no EGL display");
            return;
        }
        int[] attributes = {
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(display_, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            DLog.e(TAG, "no EGL config");
            return;
        }
        context_ = EGL14.eglCreateContext(display_, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        surface_ = EGL14.eglCreatePbufferSurface(display_, configs[0],
                new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        if (!EGL14.eglMakeCurrent(display_, surface_, surface_, context_)) {
            DLog.e(TAG, "eglMakeCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    public void queueTask(Runnable task) {
        executor_.execute(task);
    }

    public <T> Future<T> queueTask(Callable<T> task) {
        return executor_.submit(task);
    }
}
