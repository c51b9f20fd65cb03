package com.beltevik.fyuse;

import android.graphics.Bitmap;
import android.media.MediaFormat;

/**
 * Carries one frame either as a Bitmap or as a MediaFormat plus an image buffer. Which fields are
 * null tells the two forms apart.
 */
public class CompressAndWriteTask {

    /**
     * Bitmap form: format and imageBuffer stay null.
     */
    public CompressAndWriteTask(String p, Bitmap bm, int f, DpaWorkItem dpa, int s) {
        path = p;
        format = null;
        bitmapImage = bm;
        frameNumber = f;
        item = dpa;
        sliceIndex = s;
    }

    /**
     * Buffer form: bitmapImage is null.
     */
    public CompressAndWriteTask(String p, MediaFormat m, RecycledImageBuffer rb, int f, DpaWorkItem dpa,
                                int s) {
        path = p;
        format = m;
        bitmapImage = null;
        imageBuffer = rb;
        frameNumber = f;
        item = dpa;
        sliceIndex = s;
    }

    @Override
    public String toString() {
        // For example "abc,720_frame_12". item and item.fyuse must be non-null.
        String result = "";
        result = item.fyuse.fyuseId;
        result += "," + item.resolution;
        result += "_frame_" + frameNumber;

        return result;
    }

    public String path;

    public MediaFormat format;
    public RecycledImageBuffer imageBuffer;
    public int frameNumber;
    public DpaWorkItem item;
    public int sliceIndex;

    public Bitmap bitmapImage;
}
