package com.beltevik.fyuse.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.beltevik.fyuse.DLog;

import java.io.OutputStream;

/**
 * Puts images into the photo gallery.
 */
public class ImageUtils {
    private static final String TAG = "ImageUtils";

    /**
     * Adds the bitmap to the gallery as a JPEG dated now, with the given title and description.
     * Returns the new entry's URI as text, or null when the gallery refused it.
     */
    public static String insertImage(ContentResolver cr, Bitmap source, String title, String description) {
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, title.isEmpty() ? "IMG_" + now + ".jpg" : title);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_ADDED, now / 1000);
        values.put(MediaStore.Images.Media.DATE_TAKEN, now);

        Uri url = null;
        try {
            url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (url != null) {
                OutputStream out = cr.openOutputStream(url);
                try {
                    source.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } finally {
                    out.close();
                }
            }
        } catch (Exception e) {
            DLog.e(TAG, "Failed to insert image: " + e);
            if (url != null) {
                cr.delete(url, null, null);
                url = null;
            }
        }
        return url != null ? url.toString() : null;
    }
}
