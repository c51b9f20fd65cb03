package com.beltevik.fyuse.filtering;

/**
 * A yellow-red look (SUZANNE, HORENSTEIN): red and green warmed, blue lowered.
 */
public class ToneCurveTextureDataYellowRed implements ToneCurveTextureData {
    private static final short[] RGB = ToneCurve.rgb(
            new int[]{0, 10, 128, 152, 255, 255},
            new int[]{0, 6, 128, 134, 255, 246},
            new int[]{0, 0, 128, 100, 255, 200});

    @Override
    public short[] getShortArrayRGB() {
        return RGB;
    }
}
