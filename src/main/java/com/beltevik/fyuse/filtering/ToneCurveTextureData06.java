package com.beltevik.fyuse.filtering;

/**
 * A contrasty warm look (GINGER): an S-curve in every channel, blue lowered in the highlights.
 */
public class ToneCurveTextureData06 implements ToneCurveTextureData {
    private static final short[] RGB = ToneCurve.rgb(
            new int[]{0, 0, 64, 50, 128, 145, 192, 222, 255, 255},
            new int[]{0, 0, 64, 54, 128, 130, 192, 206, 255, 250},
            new int[]{0, 0, 64, 60, 128, 118, 192, 180, 255, 228});

    @Override
    public short[] getShortArrayRGB() {
        return RGB;
    }
}
