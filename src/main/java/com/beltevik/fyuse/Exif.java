package com.beltevik.fyuse;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the EXIF orientation of a JPEG stream.
 */
public class Exif {

    /**
     * @return the rotation in degrees (0, 90, 180 or 270) that the image's orientation tag asks for;
     * 0 when there is none or the stream can't be read. The stream is closed.
     */
    public static int getOrientation(InputStream in) {
        if (in == null) {
            return 0;
        }
        try {
            switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }
}
