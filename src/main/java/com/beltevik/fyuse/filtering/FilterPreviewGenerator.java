/*
 * Runs filter chains over bitmaps on an offscreen OpenGL thread and hands results back as futures.
 * The constructor queues a task that sets up the framebuffer, image texture and renderer on that
 * thread, and each later request queues its own task. Every render draws the input into a
 * framebuffer of the size given to the constructor and reads it back with glReadPixels. The filter
 * members, the renderer's filter field and the GL objects are only touched inside queued tasks, so
 * all GL work stays on that one thread.
 */
package com.beltevik.fyuse.filtering;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.beltevik.fyuse.visualization.Framebuffer;
import com.beltevik.fyuse.visualization.OffscreenOpenGLThread;
import com.beltevik.fyuse.visualization.Texture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Applies filters to an input image on an offscreen OpenGL thread and returns a Future
 * holding the processed image.
 * <p/>
 * Internal details:
 * 1. uploads the Bitmap to a GL texture
 * 2. applies the filter to the texture and renders the result
 * to a framebuffer
 * 3. copies the result into a ByteBuffer/Bitmap
 */
public class FilterPreviewGenerator {

    /**
     * Output size for every render, fixed by the constructor; the input bitmap's own size does not
     * change it.
     */
    private Framebuffer.Options framebuffer_options_ = new Framebuffer.Options();

    private final Framebuffer framebuffer_ = new Framebuffer();

    private final Texture image_texture_ = new Texture();

    private final FilteredTextureRenderer filtered_texture_renderer_ = new FilteredTextureRenderer();

    /**
     * Chain used by the tone-curve overload: the tone curve under key 0 and the red/blue swap
     * under key 9999.
     */
    private final FilterContainer thumb_filters = new FilterContainer();
    private final ToneCurveFilter tone_curve_filter_ = new ToneCurveFilter();
    private final SwapRedBlueFilter swap_red_blue_filter_ = new SwapRedBlueFilter();

    private final OffscreenOpenGLThread offscreen_opengl_thread_;

    private ByteBuffer outputByteBuffer = null;

    public FilterPreviewGenerator(int width, int height, final OffscreenOpenGLThread offscreen_opengl_thread) {
        if (offscreen_opengl_thread == null) {
            throw new RuntimeException("Invalid offscreen_opengl_thread");
        }
        this.offscreen_opengl_thread_ = offscreen_opengl_thread;

        // Initialize the options
        framebuffer_options_.width = width;
        framebuffer_options_.height = height;
        framebuffer_options_.with_depth_render_buffer = false;

        // Keys are per-pixel filter slots in the container.
        thumb_filters.putPerPixelFilter(0, tone_curve_filter_);
        thumb_filters.putPerPixelFilter(9999, swap_red_blue_filter_);

        // GL objects can only be created on the thread that owns the context. This task is queued
        // from the constructor, before any render task can be queued.
        offscreen_opengl_thread_.queueTask(new Runnable() {
            @Override
            public void run() {
                framebuffer_.initialize(framebuffer_options_);
                image_texture_.initialize();
                filtered_texture_renderer_.initialize();
            }
        });
    }

    public Future<Bitmap> applyFilter(final Bitmap input, final ToneCurveTextureData tone_curve) {
        return offscreen_opengl_thread_.queueTask(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                // The curve and alpha are set inside the task, so each call configures the shared
                // filter right before its own render.
                tone_curve_filter_.setToneCurve(tone_curve);
                tone_curve_filter_.setAlpha(1.0f);
                filtered_texture_renderer_.filters = thumb_filters;
                ByteBuffer bb = applyFilterImplByteBuffer(input, null);
                return copyByteBufferIntoBitmap(bb);
            }
        });
    }

    public Future<Bitmap> applyFilter(final Bitmap input, final FilterContainer filters) {
        return offscreen_opengl_thread_.queueTask(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                Bitmap bitmap;
                try {
                    // The red/blue swap is added to the caller's container only for this render.
                    // The finally block removes key 9999 again, so the caller's container does not
                    // keep it, even if rendering throws.
                    filters.putPerPixelFilter(9999, swap_red_blue_filter_);
                    filtered_texture_renderer_.filters = filters;
                    ByteBuffer bb = applyFilterImplByteBuffer(input, null);
                    bitmap = copyByteBufferIntoBitmap(bb);
                } finally {
                    filters.removePerPixelFilter(9999);
                }
                return bitmap;
            }
        });
    }

    public Future<ByteBuffer> applyFilterByteBuffer(final Bitmap input, final ByteBuffer output, final FilterContainer filters) {
        // The caller's buffer must hold at least width * height * 4 bytes; for example, 256 x 256
        // needs 262,144 bytes.
        outputByteBuffer = output;
        return offscreen_opengl_thread_.queueTask(new Callable<ByteBuffer>() {
            @Override
            public ByteBuffer call() throws Exception {
                ByteBuffer bb;
                try {
                    filters.putPerPixelFilter(9999, swap_red_blue_filter_);
                    filtered_texture_renderer_.filters = filters;
                    bb = applyFilterImplByteBuffer(input, output);
                } finally {
                    filters.removePerPixelFilter(9999);
                }
                return bb;
            }
        });
    }

    private ByteBuffer applyFilterImplByteBuffer(final Bitmap input, ByteBuffer output) {
        final int width = framebuffer_options_.width;
        final int height = framebuffer_options_.height;
        final int size = width * height;
        ByteBuffer bb = output;
        if (output==null) {
            // Four bytes per pixel, because pixels are read back as RGBA unsigned bytes.
            bb = ByteBuffer.allocateDirect(size * 4);
            bb.order(ByteOrder.nativeOrder());
        }

        framebuffer_.bind();
        // clear the background
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glViewport(0, 0, width, height);

        image_texture_.upload(input);

        // Called after the filters field has been assigned, on every render, so the renderer works
        // from the chain chosen for this call.
        filtered_texture_renderer_.reinitialize();
        filtered_texture_renderer_.setTexture(image_texture_.getHandle());
        filtered_texture_renderer_.render();
        // read the result into the buffer
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bb);

        framebuffer_.unbind();
        return bb;
    }

    private Bitmap copyByteBufferIntoBitmap(ByteBuffer bb) {
        final int width = framebuffer_options_.width;
        final int height = framebuffer_options_.height;
        final int size = width * height;

        int[] pixels_buffer = new int[size];
        // Each RGBA byte group becomes one int in the buffer's native order. On a little-endian
        // device, bytes R,G,B,A read as 0xAABBGGRR, while setPixels expects 0xAARRGGBB, so red and
        // blue trade places in this step.
        bb.asIntBuffer().get(pixels_buffer);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels_buffer, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
