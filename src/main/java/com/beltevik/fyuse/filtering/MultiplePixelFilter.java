package com.beltevik.fyuse.filtering;

/**
 * For filters that use multiple pixels to compute the output value.
 */
public abstract class MultiplePixelFilter extends PerPixelFilter {
    /**
     * Subclasses supply their own vertex shader because they sample more than the current pixel.
     */
    abstract String getVertexShaderSource();
}
