package com.beltevik.fyuse.feed;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.beltevik.fyuse.FyuseImage;
import com.beltevik.fyuse.helpers.RoundImageHelper;

/**
 * Makes a round copy of an image (an avatar) off the UI thread. With an id the result is handed on
 * tagged with it, so a reused view can drop a late result.
 */
public class RoundBitmapTask extends AsyncTask<Void, Void, FyuseImage> {

    private final FyuseImage image;
    private final String id;
    private final FyuseImageListener listener;

    public RoundBitmapTask(FyuseImage image, FyuseImageListener listener) {
        this(image, null, listener);
    }

    public RoundBitmapTask(FyuseImage image, String id, FyuseImageListener listener) {
        this.image = image;
        this.id = id;
        this.listener = listener;
    }

    @Override
    protected FyuseImage doInBackground(Void... voids) {
        Bitmap bitmap = image == null ? null : image.bitmapImage();
        if (bitmap == null) {
            return image;
        }
        return new FyuseImage(RoundImageHelper.getRoundedCornerBitmap(bitmap, bitmap.getHeight() / 2));
    }

    @Override
    protected void onPostExecute(FyuseImage result) {
        if (id != null) {
            listener.onResult(result, id);
        } else {
            listener.onResult(result);
        }
    }
}
