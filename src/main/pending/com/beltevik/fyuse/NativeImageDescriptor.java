package com.beltevik.fyuse;

import android.media.MediaFormat;

/**
 * The layout of a YUV 4:2:0 frame as a codec's media format gives it: the row stride, the rows of
 * the luma plane (slice height), and so the byte length of one frame.
 */
public class NativeImageDescriptor {

    public int stride;
    public int sliceHeight;
    public int expectedFileLength;

    public NativeImageDescriptor(MediaFormat mediaFormat) {
        int width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
        int height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
        stride = mediaFormat.containsKey(MediaFormat.KEY_STRIDE) ? mediaFormat.getInteger(MediaFormat.KEY_STRIDE) : width;
        sliceHeight = mediaFormat.containsKey(MediaFormat.KEY_SLICE_HEIGHT)
                ? mediaFormat.getInteger(MediaFormat.KEY_SLICE_HEIGHT) : height;
        expectedFileLength = stride * sliceHeight * 3 / 2;
    }

    /**
     * The alignment of a row's stride: Qualcomm's 32m format pads rows to 128 bytes, the others to
     * 16.
     */
    public static int horizontalAlignment(HardwareAbstractionLayer.ColorFormatEnum colorFormat) {
        return colorFormat == HardwareAbstractionLayer.ColorFormatEnum.OMX_QCOM_COLOR_FormatYUV420PackedSemiPlanar32m ? 128 : 16;
    }

    @Override
    public String toString() {
        return "NativeImageDescriptor{stride=" + stride + ", sliceHeight=" + sliceHeight
                + ", expectedFileLength=" + expectedFileLength + '}';
    }
}
