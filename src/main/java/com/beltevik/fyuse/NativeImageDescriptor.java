package com.beltevik.fyuse;

import android.media.MediaFormat;

/**
 * The layout of a decoded YUV 4:2:0 frame as a MediaFormat gives it: rows of stride bytes, slice
 * height rows of luma followed by half as many bytes of chroma.
 */
public class NativeImageDescriptor {

    public final int width;
    public final int height;
    public final int stride;
    public final int sliceHeight;
    /**
     * stride * sliceHeight * 3 / 2, the bytes of one frame.
     */
    public final int expectedFileLength;
    /**
     * The decoder's colour format (planar or semi-planar chroma), read by the viewer's renderer.
     */
    public final HardwareAbstractionLayer.ColorFormatEnum colorFormat;

    public NativeImageDescriptor(MediaFormat mediaFormat) {
        width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
        height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
        stride = mediaFormat.containsKey(MediaFormat.KEY_STRIDE) ? mediaFormat.getInteger(MediaFormat.KEY_STRIDE) : width;
        sliceHeight = mediaFormat.containsKey(MediaFormat.KEY_SLICE_HEIGHT) ? mediaFormat.getInteger(MediaFormat.KEY_SLICE_HEIGHT) : height;
        expectedFileLength = stride * sliceHeight * 3 / 2;
        colorFormat = HardwareAbstractionLayer.colorFormat(mediaFormat);
    }

    /**
     * The multiple that strides and slice heights are rounded to.
     */
    public static int horizontalAlignment(HardwareAbstractionLayer.ColorFormatEnum colorFormat) {
        return 16;
    }

    @Override
    public String toString() {
        return width + "x" + height + " stride " + stride + " sliceHeight " + sliceHeight + " length " + expectedFileLength;
    }
}
