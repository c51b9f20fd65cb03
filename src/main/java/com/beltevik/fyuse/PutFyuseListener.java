/*
 * Same upload callbacks as PutFileListener, plus onFyuseIdAssigned, which receives an id together
 * with an upload URL.
 */
package com.beltevik.fyuse;

public interface PutFyuseListener {
    public void finishedUploadWithResult(boolean success);
    public void onResponse(String response);
    public void onProgress(long progress, long total);
    public void onFyuseIdAssigned(String id, String upload_url);
}
