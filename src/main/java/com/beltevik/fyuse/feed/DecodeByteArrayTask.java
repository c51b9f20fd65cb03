/*
 * Decodes the byte array given at construction into a bitmap on a background thread and hands it,
 * wrapped in a FyuseImage, to a listener on the UI thread. The arguments passed to execute are not
 * read. If an id was given the result comes with it through the two-argument onResult, otherwise
 * through the one-argument form.
 */
package com.beltevik.fyuse.feed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.FyuseImage;

/**
 * Class that decodes the byte array to a bitmap.
 */
public class DecodeByteArrayTask extends AsyncTask<byte[], Void, FyuseImage> {

    private byte[] bytes;

    private BitmapFactory.Options decodeOptions;

    /**
     * volatile because setListener may run on another thread while the task is decoding; the value
     * is read in onPostExecute.
     */
    private volatile FyuseImageListener mListener;

    /**
     * Null selects the one-argument onResult.
     */
    private String id = null;


    public DecodeByteArrayTask(byte[] bytes, FyuseImageListener listener) {
        mListener = listener;
        this.bytes = bytes;

    }

    public DecodeByteArrayTask(byte[] bytes, String id, FyuseImageListener listener) {
        mListener = listener;
        this.bytes = bytes;
        this.id = id;

    }


    public void setListener(FyuseImageListener listener) {
        mListener = listener;

    }


    @Override
    protected FyuseImage doInBackground(byte[]... bytes) {
        // Options are built on first use for this task, matching screen and target density so the
        // decode does not rescale.
        if (decodeOptions == null) {
            decodeOptions = new BitmapFactory.Options();
            decodeOptions.inMutable = false;
            decodeOptions.inSampleSize = 1;
            decodeOptions.inDither = false;
            decodeOptions.inScreenDensity =  AppController.getInstance().getDensityDpi();
            decodeOptions.inTargetDensity = AppController.getInstance().getDensityDpi();
            // RGB_565 takes 2 bytes per pixel instead of 4, so a 1000 x 1000 image needs about 2
            // MB rather than 4 MB, with no alpha channel.
            decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        }

        // decodeByteArray returns null for data it cannot decode, and that null goes into
        // FyuseImage as is.
        Bitmap bmp = BitmapFactory.decodeByteArray(this.bytes, 0, this.bytes.length, decodeOptions);
        byte[][] aux = null;

        return new FyuseImage(bmp);
    }

    @Override
    protected void onPostExecute(FyuseImage bitmap) {
        super.onPostExecute(bitmap);
        // Drops the byte array once decoded so it can be freed while the task object lives on.
        this.bytes = null;
        if (mListener != null) {
            if (id != null) {
                mListener.onResult(bitmap, id);
            } else {
                mListener.onResult(bitmap);
            }

        }


    }


}
