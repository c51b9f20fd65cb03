package com.beltevik.fyuse.feed;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.beltevik.fyuse.helpers.RoundImageHelper;

/**
 * Blurs a bitmap off the UI thread and shows the result in the view.
 */
public class FastBlurTaskBitmap extends AsyncTask<Bitmap, Void, Bitmap> {

    private static final int RADIUS = 25;

    private final ImageView imageView;

    public FastBlurTaskBitmap(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(Bitmap... bitmaps) {
        if (bitmaps.length == 0 || bitmaps[0] == null) {
            return null;
        }
        return RoundImageHelper.fastblur(bitmaps[0], RADIUS);
    }

    @Override
    protected void onPostExecute(Bitmap blurred) {
        if (blurred != null) {
            imageView.setImageBitmap(blurred);
        }
    }
}
