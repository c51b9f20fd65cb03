/*
 * Implements a GLSurfaceView renderer that draws each frame in two passes. First the tweening
 * renderer draws into an offscreen framebuffer kept at the surface's size. Then that framebuffer's
 * texture is drawn to the screen through the filtered texture renderer. An observer learns when
 * the GL objects are ready, whichever comes first, the surface creation or the setObserver call.
 */
package com.beltevik.fyuse.filtering;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.beltevik.fyuse.ErrorHandler;
import com.beltevik.fyuse.TweeningRenderer;
import com.beltevik.fyuse.visualization.Framebuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class FilterRenderer implements GLSurfaceView.Renderer {

    public TweeningRenderer tweening_renderer = new TweeningRenderer();

    public FilteredTextureRenderer filtered_texture_renderer_ = new FilteredTextureRenderer();

    /**
     * Guards observer_ and alreadyCreated, which are written from the caller's thread in
     * setObserver and from the GL thread in onSurfaceCreated.
     */
    private final Object lock = new Object();
    // We cannot only call the Observer when initialization is done, because initialization
    // may finish before the Observer is set through setObserver.
    private Observer observer_ = null;
    private boolean alreadyCreated = false;

    public void setObserver(Observer observer) {
        synchronized (lock) {
            observer_ = observer;
            // If the surface already exists, the new observer is told at once. Because both sides
            // check under the lock, an observer set before or after creation is notified for that
            // creation exactly once.
            if (observer != null && alreadyCreated) {
                observer.onFilterRendererInitialized();
            }
        }
    }

    private Framebuffer.Options framebuffer_options_ = new Framebuffer.Options();

    private Framebuffer framebuffer_ = new Framebuffer();

    /**
     * Starts at 1 so that a frame drawn before onSurfaceChanged builds a 1 x 1 framebuffer rather
     * than a zero-sized one.
     */
    private int viewport_width_ = 1;

    private int viewport_height_ = 1;

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        tweening_renderer.initialize();
        filtered_texture_renderer_.initialize();
        // A new context invalidates the old framebuffer's handles, so start from a fresh one.
        framebuffer_ = new Framebuffer();
        synchronized (lock) {
            if (observer_ != null) {
                observer_.onFilterRendererInitialized();
            }
            alreadyCreated = true;
        }
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);

        tweening_renderer.onSurfaceChanged(width, height);

        // The new size is only recorded here. The next onDrawFrame compares it with the
        // framebuffer's size and rebuilds the framebuffer; for example, going from 1080 x 1920 to
        // 720 x 1280 frees the old one and creates a 720 x 1280 one.
        viewport_width_ = width;
        viewport_height_ = height;
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        try {
            reinitializeFramebufferIfNeeded();
            renderToFramebuffer();
            renderFramebufferToScreen();
        } catch (RuntimeException e) {
            Log.e("FilterRenderer", "Hit exception when drawing frame: " + e.toString());
        }
    }

    private void reinitializeFramebufferIfNeeded() {
        // Rebuilt when the surface size changes or the framebuffer is not initialized. The old
        // framebuffer is released first so its GL resources are freed.
        if (!framebuffer_.isInitialized() || framebuffer_options_.width !=viewport_width_ || framebuffer_options_.height!=viewport_height_) {
            // After a new surface, framebuffer_ is a fresh object and not initialized, so only a
            // size change reaches deinitialize.
            if (framebuffer_.isInitialized()) {
                framebuffer_.deinitialize();
            }
            framebuffer_options_.width = viewport_width_;
            framebuffer_options_.height = viewport_height_;
            framebuffer_options_.with_depth_render_buffer = false;
            framebuffer_.initialize(framebuffer_options_);
        }
        ErrorHandler.expectTrue(framebuffer_.isInitialized());
    }

    private void renderToFramebuffer() {
        framebuffer_.bind();

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glViewport(0, 0, framebuffer_options_.width, framebuffer_options_.height);

        tweening_renderer.render();

        framebuffer_.unbind();
    }

    private void renderFramebufferToScreen() {
        // Draw the image on screen
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glViewport(0, 0, viewport_width_, viewport_height_);

        // The filters act on the tweening renderer's finished output rather than on its individual
        // inputs.
        filtered_texture_renderer_.setTexture(framebuffer_.renderedTexture());
        filtered_texture_renderer_.render();
    }

    public interface Observer {
        public void onFilterRendererInitialized();
    }
}
