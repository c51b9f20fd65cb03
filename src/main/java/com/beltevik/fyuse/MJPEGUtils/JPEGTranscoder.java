package com.beltevik.fyuse.MJPEGUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Decodes one JPEG frame of a fyuse's movie file, either into a bitmap of the frame's size or into
 * a planar YUV 4:2:0 buffer (all luma rows, then the U plane, then the V plane).
 */
public class JPEGTranscoder {

    private boolean open = false;

    public void CreateDecompressor() {
        open = true;
    }

    public void finishDecode() {
        open = false;
    }

    /**
     * Decodes data into bmp, scaled to its size. False when data is no image.
     */
    public boolean decodeJPEG(Bitmap bmp, byte[] data) {
        if (!open || data == null) return false;
        Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (decoded == null) return false;
        new Canvas(bmp).drawBitmap(decoded, null, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), null);
        decoded.recycle();
        return true;
    }

    /**
     * Decodes data into dst as planar YUV 4:2:0 (BT.601); dst holds width * height * 3 / 2 bytes.
     */
    public void decodeYUV(byte[] data, byte[] dst) {
        if (!open || data == null || dst == null) return;
        Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (decoded == null) return;
        int w = decoded.getWidth(), h = decoded.getHeight();
        int[] argb = new int[w * h];
        decoded.getPixels(argb, 0, w, 0, 0, w, h);
        decoded.recycle();
        int lumaSize = w * h, chromaSize = (w / 2) * (h / 2);
        if (dst.length < lumaSize + 2 * chromaSize) return;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                dst[y * w + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0 && x / 2 < w / 2 && y / 2 < h / 2) {
                    int i = (y / 2) * (w / 2) + x / 2;
                    dst[lumaSize + i] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    dst[lumaSize + chromaSize + i] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
