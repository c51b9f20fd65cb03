package com.beltevik.fyuse.filtering;

/**
 * A faded warm look (BAUDELAIRE): blacks lifted, highlights held back, blue pulled down.
 */
public class ToneCurveTextureData02 implements ToneCurveTextureData {
    private static final short[] RGB = ToneCurve.rgb(
            new int[]{0, 20, 128, 140, 255, 245},
            new int[]{0, 12, 128, 128, 255, 236},
            new int[]{0, 30, 128, 114, 255, 210});

    @Override
    public short[] getShortArrayRGB() {
        return RGB;
    }
}
