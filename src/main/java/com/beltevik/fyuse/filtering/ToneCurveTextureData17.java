package com.beltevik.fyuse.filtering;

/**
 * A cool muted look (BUKOWSKI): flattened contrast with blue lifted throughout.
 */
public class ToneCurveTextureData17 implements ToneCurveTextureData {
    private static final short[] RGB = ToneCurve.rgb(
            new int[]{0, 16, 128, 118, 255, 234},
            new int[]{0, 16, 128, 128, 255, 244},
            new int[]{0, 28, 128, 142, 255, 255});

    @Override
    public short[] getShortArrayRGB() {
        return RGB;
    }
}
