/*
 * Callbacks PutFile invokes for progress, the server's reply and the final outcome.
 */
package com.beltevik.fyuse;

public interface PutFileListener {
    public void finishedUploadWithResult(boolean success);
    public void onResponse(String response);
    public void onProgress(long progress, long total);
}
