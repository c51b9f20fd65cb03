package com.beltevik.fyuse.filtering;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.beltevik.fyuse.visualization.Texture;

/**
 *  Renders an image with a set of filters into the currently bound framebuffer.
 *  Similar to FilterPreviewGenerator, but runs on the caller's GL thread.
 */
public class FilterPreviewGenerator2 {

    private final FilteredTextureRenderer filtered_texture_renderer_ = new FilteredTextureRenderer();

    private final Texture image_texture_ = new Texture();

    /**
     * Renders this particular image
     */
    public void renderImageWithFilters(Bitmap image, FilterContainer filters) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // The viewport follows the image size, so the caller's bound framebuffer should have the
        // image's dimensions.
        GLES20.glViewport(0, 0, image.getWidth(), image.getHeight());

        // Created on first use so that creation happens on the rendering thread with a current GL
        // context.
        if (!image_texture_.isInitialized()) {
            image_texture_.initialize();
        }
        image_texture_.upload(image);

        filtered_texture_renderer_.filters = filters;
        // Reinitialized after the filters are assigned, so this container's filters are the ones
        // used.
        filtered_texture_renderer_.reinitialize();

        // Note that this just renders to the currently bound framebuffer (not necessarily
        // the screen). For offscreen rendering, the caller must have bound its framebuffer already.
        filtered_texture_renderer_.setTexture(image_texture_.getHandle());
        filtered_texture_renderer_.render();
    }
}
