package com.beltevik.fyuse;

/**
 * An upload in progress, kept in AppController.getUploadItems() while it runs and shown by
 * UploadListAdapter at the top of the lists.
 */
public class UploadItem {
}
