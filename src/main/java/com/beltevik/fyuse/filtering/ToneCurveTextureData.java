package com.beltevik.fyuse.filtering;

/**
 * A texture containing the tone curves for R, G and B.
 */
public interface ToneCurveTextureData {
    /**
     * Returns the tone curve data for R, G and B.
     */
    short[] getShortArrayRGB ();
}
