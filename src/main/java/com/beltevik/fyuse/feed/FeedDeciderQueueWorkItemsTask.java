/*
 * Background task that queues each work item of the first list passed to execute with the
 * DownloadProcessAgent, in list order, and reports through a callback set beforehand. The first
 * exception stops the loop; items queued before it stay queued. That exception is stored and the
 * task cancels itself, so onCancelled reports onFailure, while a cancel from outside reports
 * onCancel. Success reaches onSuccess with true; the callback must be set before execute, as it is
 * called with no null check.
 */
package com.beltevik.fyuse.feed;

import android.os.AsyncTask;

import com.beltevik.fyuse.DownloadProcessAgent;
import com.beltevik.fyuse.DpaWorkItem;

import java.util.ArrayList;

/**
 * Queues a list of work items with the DownloadProcessAgent in the background and reports
 * the outcome through the callback interface.
 */


public class FeedDeciderQueueWorkItemsTask extends AsyncTask<ArrayList<DpaWorkItem>, Void, Boolean> {
    private static final String TAG = "FDQueueWorkItem(S)Task";
    protected FeedDeciderQueueWorkItemTaskInterface callbackInterface;
    protected Exception cancelledForEx = null;
    private long startTime = 0;

    public void setCallbackInterface(FeedDeciderQueueWorkItemTaskInterface instance) {

        this.callbackInterface = instance;
    }

    @Override
    protected Boolean doInBackground(ArrayList<DpaWorkItem>... params) {
        startTime = System.currentTimeMillis();
        try {
            // A null list throws inside the try and is reported through onFailure; an empty list
            // succeeds with nothing queued.
            for (DpaWorkItem wi : params[0]) {
                DownloadProcessAgent.getInstance().queueWorkItem(wi);
            }
            return true;
        } catch (Exception ex) {
            cancelledForEx = ex;
            // cancel(false) lets this method return; the false result then goes to onCancelled
            // instead of onPostExecute.
            this.cancel(false);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callbackInterface.onSuccess(result);
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled(Boolean result) {
        if (cancelledForEx != null) {
            callbackInterface.onFailure(cancelledForEx);
        } else {
            callbackInterface.onCancel(result);
        }
    }

    /**
     * A separate interface from the single-item task's, though its methods match.
     */
    public interface FeedDeciderQueueWorkItemTaskInterface<cbResultType> {
        void onSuccess(cbResultType result);

        void onFailure(Exception exception);

        void onCancel(cbResultType result);
    }


}
