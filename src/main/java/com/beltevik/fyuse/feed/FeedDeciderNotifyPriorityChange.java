/*
 * Background task that asks the DownloadProcessAgent to raise one work item to top priority. Any
 * exception is printed and turns the result into false, which onPostExecute does not act on.
 */
package com.beltevik.fyuse.feed;

import android.os.AsyncTask;

import com.beltevik.fyuse.DownloadProcessAgent;
import com.beltevik.fyuse.DpaWorkItem;

/**
 * Asks the DownloadProcessAgent in the background to raise a work item's priority
 * to the highest.
 */

public class FeedDeciderNotifyPriorityChange extends AsyncTask<DpaWorkItem, Void, Boolean> {
    private static final String TAG = "FDNotifyPriorityChange";

    private long startTime = 0;

    @Override
    protected Boolean doInBackground(DpaWorkItem... params) {
        startTime = System.currentTimeMillis();
        try {
            // Only the first parameter is used; running with none throws inside the try and gives
            // false.
            DownloadProcessAgent.getInstance().notifyPriorityChangeToHighest(params[0]);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
    }
}
