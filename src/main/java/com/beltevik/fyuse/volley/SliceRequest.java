/*
 * Downloads one slice of a feed item into the app cache and supports resuming a partial download.
 * The cache path is built the same way in getBytesDownloaded and saveData: the cache dir, then a
 * folder named by the item id, then a file name from GlobalConstants.g_SERVER_H264_PATTERN and the
 * item's thumb slice. getBytesDownloaded reports how much of that file already exists, and
 * saveData appends to it or overwrites it. pause() marks the request paused only while it is still
 * live.
 */
package com.beltevik.fyuse.volley;

import com.android.volley.Response;
import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.GlobalConstants;
import com.beltevik.fyuse.feed.FeedItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * SliceRequest is for downloading fyuse slices.
 */
public class SliceRequest extends FyuseRequest {
    /**
     * Set to true only by pause() and read through isPaused(); the constructor starts it at false.
     */
    private boolean paused = false;
    /**
     * Supplies the id that names the cache folder, and the thumb slice that selects both the file
     * name and its expected length.
     */
    private FeedItem item;

    public SliceRequest(int method, String url, FeedItem item,
                        com.android.volley.Response.Listener<byte[]> listener,
                        com.android.volley.Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.listener = listener;
        this.item = item;
        // Volley keeps no cached copy of the response, so the bytes persist only through saveData.
        setShouldCache(false);
        this.paused = false;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void pause() {
        // Once a response has been delivered or the request is canceled, pausing makes no sense,
        // so the request is canceled instead.
        if ((!hasHadResponseDelivered()) && (!isCanceled())) {
            paused = true;
        } else {
            cancel();
        }
    }

    @Override
    public long getBytesDownloaded() {
        // This path must match the one in saveData, or resume offsets would refer to a different
        // file.
        File thumbCacheDir = new File(AppController.getInstance().getCacheDir().getAbsolutePath()
                + "/" + item.getId());
        thumbCacheDir.mkdirs();

        File tempVideo = new File(thumbCacheDir, String.format(GlobalConstants.g_SERVER_H264_PATTERN, item.getMagic().getThumbSlice()));
        // This is nonzero only for a partial file. For example, with an expected length of 1000
        // and a 400-byte file it returns 400. A missing file, or one of 1000 bytes or more,
        // returns 0.
        if (tempVideo.exists() && (tempVideo.length() < item.getSliceLength(item.getMagic().getThumbSlice()))) { // we support resumes
            return tempVideo.length();
        }
        return 0;
    }

    /**
     * Writes downloaded slice data to the cache, appending to a partially downloaded file.
     *
     * @param response the downloaded bytes
     */
    @Override
    public void saveData(byte[] response) {
        if ((response != null) && (item != null)) {
            File thumbCacheDir = new File(AppController.getInstance().getCacheDir()
                    .getAbsolutePath()
                    + "/"
                    + item.getId());
            thumbCacheDir.mkdirs();

            File tempVideo = new File(thumbCacheDir,
                    String.format(GlobalConstants.g_SERVER_H264_PATTERN,
                            item.getMagic().getThumbSlice()));
            FileOutputStream f = null;
            try {
                // A shorter-than-expected file is appended to, so 400 existing bytes are followed
                // by the new ones. Otherwise the file is truncated and written from the start.
                if (tempVideo.exists() && (tempVideo.length() < item.getSliceLength(item.getMagic().getThumbSlice()))) { // we support resumes
                    f = new FileOutputStream(tempVideo, true);
                } else {
                    f = new FileOutputStream(tempVideo, false);
                }
                f.write(response);
                f.flush();
                f.close();
            } catch (IOException e) {
                if (f != null) {
                    try {
                        f.close();
                    } catch (IOException ignored) {
                    }
                }
                // The file is deleted after a failed write, so the next getBytesDownloaded returns
                // 0 and the next save starts fresh.
                tempVideo.delete();
            }
        }
        // The request is canceled in every case, including when the response or item is null and
        // nothing was written.
        cancel();
    }
}
