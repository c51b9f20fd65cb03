package com.beltevik.fyuse.filtering;

/**
 * A split look (EMMA): green in the shadows, purple in the highlights.
 */
public class ToneCurveTextureDataPurpleGreen implements ToneCurveTextureData {
    private static final short[] RGB = ToneCurve.rgb(
            new int[]{0, 0, 96, 88, 255, 255},
            new int[]{0, 30, 128, 130, 255, 222},
            new int[]{0, 0, 160, 170, 255, 255});

    @Override
    public short[] getShortArrayRGB() {
        return RGB;
    }
}
