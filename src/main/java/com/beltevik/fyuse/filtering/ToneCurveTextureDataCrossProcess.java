package com.beltevik.fyuse.filtering;

/**
 * A cross-processed look (DOLORES): strong S-curves in red and green, blue compressed with lifted blacks.
 */
public class ToneCurveTextureDataCrossProcess implements ToneCurveTextureData {
    private static final short[] RGB = ToneCurve.rgb(
            new int[]{0, 0, 64, 40, 192, 222, 255, 255},
            new int[]{0, 0, 64, 48, 192, 210, 255, 255},
            new int[]{0, 42, 128, 122, 255, 204});

    @Override
    public short[] getShortArrayRGB() {
        return RGB;
    }
}
