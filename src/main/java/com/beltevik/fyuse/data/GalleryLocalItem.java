/*
 * Mutable holder that pairs a bitmap with an uploaded flag; the flag starts false, and both values
 * change only through their setters.
 */
package com.beltevik.fyuse.data;

import android.graphics.Bitmap;

/**
 * Class holding information about fyuse
 */
public class GalleryLocalItem {
    private Bitmap bitmap;
    private boolean isUploaded;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public boolean isUploaded() {
        return isUploaded;
    }

    public void setUploaded(boolean isUploaded) {
        this.isUploaded = isUploaded;
    }
}
