package com.beltevik.fyuse.MJPEGUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

/**
 * Decodes the JPEG frames of an MJPEG movie, into a bitmap or into I420 (YUV) bytes.
 */
public class JPEGTranscoder {

    private BitmapFactory.Options options;

    public void CreateDecompressor() {
        options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    }

    public void finishDecode() {
        options = null;
    }

    /**
     * Draws the JPEG into dst (scaled to its size).
     */
    public boolean decodeJPEG(Bitmap dst, byte[] jpeg) {
        Bitmap decoded = decode(jpeg);
        if (decoded == null || dst == null) {
            return false;
        }
        if (decoded.getWidth() == dst.getWidth() && decoded.getHeight() == dst.getHeight()) {
            int[] pixels = new int[decoded.getWidth() * decoded.getHeight()];
            decoded.getPixels(pixels, 0, decoded.getWidth(), 0, 0, decoded.getWidth(), decoded.getHeight());
            dst.setPixels(pixels, 0, dst.getWidth(), 0, 0, dst.getWidth(), dst.getHeight());
        } else {
            new Canvas(dst).drawBitmap(Bitmap.createScaledBitmap(decoded, dst.getWidth(), dst.getHeight(), true), 0, 0, null);
        }
        decoded.recycle();
        return true;
    }

    /**
     * Writes the JPEG's pixels as I420: the luma plane, then U and V at half size.
     */
    public boolean decodeYUV(byte[] jpeg, byte[] dst) {
        Bitmap decoded = decode(jpeg);
        if (decoded == null || dst == null) {
            return false;
        }
        int w = decoded.getWidth(), h = decoded.getHeight();
        if (dst.length < w * h * 3 / 2) {
            return false;
        }
        int[] argb = new int[w * h];
        decoded.getPixels(argb, 0, w, 0, 0, w, h);
        int uPlane = w * h, vPlane = uPlane + (w / 2) * (h / 2);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                dst[y * w + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0 && x / 2 < w / 2 && y / 2 < h / 2) {
                    int i = (y / 2) * (w / 2) + x / 2;
                    dst[uPlane + i] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    dst[vPlane + i] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        decoded.recycle();
        return true;
    }

    private Bitmap decode(byte[] jpeg) {
        if (jpeg == null) {
            return null;
        }
        if (options == null) {
            CreateDecompressor();
        }
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
