package com.beltevik.fyuse.filtering;

/**
 * A blue-green look (EASTMAN): red lowered, green and blue raised in the mid-tones.
 */
public class ToneCurveTextureDataAqua implements ToneCurveTextureData {
    private static final short[] RGB = ToneCurve.rgb(
            new int[]{0, 0, 128, 110, 255, 230},
            new int[]{0, 10, 128, 136, 255, 255},
            new int[]{0, 22, 128, 146, 255, 255});

    @Override
    public short[] getShortArrayRGB() {
        return RGB;
    }
}
