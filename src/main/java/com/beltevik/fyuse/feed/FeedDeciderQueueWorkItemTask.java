/*
 * Background task that queues the first work item passed to execute with the DownloadProcessAgent
 * and reports through a callback set beforehand. Success returns true to onPostExecute and
 * onSuccess. An exception is stored and the task cancels itself, so AsyncTask calls onCancelled
 * instead, which reports onFailure; a cancel from outside with no exception reports onCancel. The
 * callbacks are called with no null check, so setCallbackInterface must come before execute.
 */
package com.beltevik.fyuse.feed;

import android.os.AsyncTask;

import com.beltevik.fyuse.DownloadProcessAgent;
import com.beltevik.fyuse.DpaWorkItem;

/**
 * Queues a work item with the DownloadProcessAgent in the background and reports the
 * outcome through the callback interface.
 */


public class FeedDeciderQueueWorkItemTask extends AsyncTask<DpaWorkItem, Void, Boolean> {
    private static final String TAG = "FDQueueWorkItemTask";
    protected FeedDeciderQueueWorkItemTaskInterface callbackInterface;
    protected Exception cancelledForEx = null;
    private long startTime = 0;

    public void setCallbackInterface(FeedDeciderQueueWorkItemTaskInterface instance) {

        this.callbackInterface = instance;
    }

    @Override
    protected Boolean doInBackground(DpaWorkItem... params) {
        startTime = System.currentTimeMillis();
        try {

            DownloadProcessAgent.getInstance().queueWorkItem(params[0]);
            return true;
        } catch (Exception ex) {
            cancelledForEx = ex;
            // cancel(false) does not interrupt; the returned false is then routed to onCancelled
            // rather than onPostExecute.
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
     * Raw use in the field means the result type is not checked against Boolean.
     */
    public interface FeedDeciderQueueWorkItemTaskInterface<cbResultType> {
        void onSuccess(cbResultType result);

        void onFailure(Exception exception);

        void onCancel(cbResultType result);
    }


}
