/*
 * Image view that downloads the numbered video slices of a feed item and saves them to the app
 * cache, telling an observer when each slice is on disk. setItem must be called before
 * downloadSlice, because the URL, the cache folder and the expected size all come from the item.
 * Only the most recent request is kept, so stopDownload, which also runs when the view leaves the
 * window, cancels just that one. Download errors are only logged and write failures are ignored,
 * so the observer hears only of slices that are stored.
 */
package com.beltevik.fyuse;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.feed.FeedItem;
import com.beltevik.fyuse.volley.FyuseRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FullScreenImageView extends ImageView {
    private static final String TAG = "FullScreenImageView";

    private static final boolean VERBOSE = false;

    private FullScreenResponseObserver mObserverFullScreen;

    private FeedItem item = null;

    // Will be used for downloading the video frames
    private FyuseRequest sliceRequest;

    //Observer
    public interface FullScreenResponseObserver {

        /**
         * Receives the index of a slice once its file has been written or found already present.
         */
        void onSliceDownloaded(int slice);

    }

    public FullScreenImageView(Context context) {
        this(context, null);
    }

    public FullScreenImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FullScreenImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    //Setters

    public void setFullScreenResponseObserver(FullScreenResponseObserver observer) {
        mObserverFullScreen = observer;
    }

    public void setItem(FeedItem item) {
        this.item = item;
    }


    /**
     * Download a specified slice.
     *
     * @param slice The index of the slice to be downloaded.
     */
    public void downloadSlice(final int slice) {
        DLog.d(TAG, "Downloading slice " + slice);
        DLog.d(TAG, item.getS3path() + "fyuse_h264_" + slice + ".mp4");

        // For slice 3 the URL is the item's S3 path followed by fyuse_h264_3.mp4; no separator is
        // added, so the path must already end with one.
        String sliceUrl = item.getS3path() + "fyuse_h264_" + slice + ".mp4";

        sliceRequest = new FyuseRequest(Request.Method.GET,
                sliceUrl,
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        // Slices go to a folder named after the item id under the cache directory;
                        // mkdirs does nothing harmful when the folder already exists.
                        File outputDir = getContext().getCacheDir();
                        File fyuseDir = new File(outputDir + "/" + item.getId());
                        fyuseDir.mkdirs();
                        // Create the file.
                        File tempVideo = new File(fyuseDir, "fyuse_h264_" + slice + ".mp4");
                        // A file already present with the length the item reports for this slice
                        // is kept and reported as downloaded, even though the bytes were fetched
                        // again.
                        if (tempVideo.exists() && tempVideo.length() == item.getSliceLength(slice)) {
                            DLog.d(TAG, "Slice " + slice + " already there");
                            if (mObserverFullScreen != null) {
                                mObserverFullScreen.onSliceDownloaded(slice);
                            }
                            return;
                        }
                        FileOutputStream fos;
                        try {
                            // The inner finally closes the stream even when write throws; the
                            // IOException then reaches the outer catch and no callback fires.
                            fos = new FileOutputStream(tempVideo);
                            try {
                                fos.write(response);
                            } finally {
                                fos.close();
                            }
                            DLog.d(TAG, "slice " + slice + " downloaded");

                            if (mObserverFullScreen != null) {
                                mObserverFullScreen.onSliceDownloaded(slice);
                            }
                        } catch (IOException e) {
                            //Decide how to inform the fullscreenfragment
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("fyuseRequest", "Error: " + error.getMessage());
            }
        });

        sliceRequest.setProgressListener(new FyuseRequest.ProgressListener() {
            @Override
            public void onProgress(long bytesLoaded, long bytesTotal) {
            }
        });

        // Volley's own response cache is turned off, because the slice is kept in the cache
        // directory above instead.
        sliceRequest.setShouldCache(false);

        AppController.getInstance().addToRequestQueue(sliceRequest);

    }

    /**
     * Stop downloading the current slice
     */
    public void stopDownload() {
        // Cancels only the latest request; slices started by earlier calls keep running.
        if (sliceRequest != null) {
            sliceRequest.cancel();
        }
    }

    //LifeCycle method overrides

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here stops a view that has left the window from receiving and writing slices.
        stopDownload();
        super.onDetachedFromWindow();
    }
}
