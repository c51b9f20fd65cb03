package com.beltevik.fyuse;

/*
A listener to receive notifications about the download of a fyuse object.
 */
public interface FyuseDownloadListener {

    /**
     * Called with the index of each slice that has been downloaded.
     */
    void onSliceDownloaded(int slice);

    void onSuccess();
}
