package com.beltevik.fyuse;

/**
 * An upload in progress, kept in AppController.getUploadItems() while it runs and shown by
 * UploadListAdapter at the top of the lists.
 */
public class UploadItem {

    /**
     * The task doing the upload; its toString() is the step and the bytes sent so far.
     */
    public UploadFyuseTask task;

    @Override
    public String toString() {
        return task != null ? task.toString() : "";
    }
}
