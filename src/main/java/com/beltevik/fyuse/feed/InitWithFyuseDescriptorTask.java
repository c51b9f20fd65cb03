/*
 * Builds a FyuseFrameHelper for one FyuseDescriptor off the UI thread, then attaches it to a
 * FyuseImageView on the UI thread. doInBackground initializes the helper against the TweeningView;
 * onPostExecute installs it and, only when its frames are loaded, marks the thumbnail slice
 * processed if asked and starts visibility, motion and swipe handling unless AppController reports
 * fullscreen. Cancellation is checked at each stage, so a cancelled task leaves the view
 * untouched.
 */
package com.beltevik.fyuse.feed;

import android.os.AsyncTask;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.FyuseDescriptor;
import com.beltevik.fyuse.TweeningView;
import com.beltevik.fyuse.Viewer.FyuseFrameHelper;
import com.beltevik.fyuse.Viewer.FyuseImageView;

public class InitWithFyuseDescriptorTask extends AsyncTask<Void, Void, FyuseFrameHelper> {

    private FyuseImageView fyuseImageView;
    private TweeningView imageView;
    private FyuseDescriptor fyuse;
    private static final String TAG = "InitFyuseTask";
    /**
     * When true and frames load, the view is told its thumbnail slice was already handled.
     */
    private boolean thumbSliceLoaded = false;

    private long startTime = 0;

    public InitWithFyuseDescriptorTask(FyuseImageView fyuseImageView, TweeningView imageView, FyuseDescriptor fyuse, boolean thumbSliceLoaded) {
        this.fyuseImageView = fyuseImageView;
        this.imageView = imageView;
        this.thumbSliceLoaded = thumbSliceLoaded;
        this.fyuse = fyuse;
    }

    /**
     * Leaves fyuse null, so doInBackground returns null and onPostExecute changes nothing.
     */
    public InitWithFyuseDescriptorTask(FyuseImageView fyuseImageView, TweeningView imageView, boolean thumbSliceLoaded) {
        this.fyuseImageView = fyuseImageView;
        this.imageView = imageView;
        this.thumbSliceLoaded = thumbSliceLoaded;
    }

    @Override
    protected FyuseFrameHelper doInBackground(Void... v) {


        startTime = System.currentTimeMillis();

        FyuseFrameHelper frameHelper = null;

        if(imageView != null && fyuse != null && !this.isCancelled()) {
            frameHelper = new FyuseFrameHelper();
            // Rechecked right before initWithItem, so a task cancelled during construction of the
            // helper skips the initialization.
            if(!this.isCancelled())
                frameHelper.initWithItem(fyuse, imageView, false);
        }

        return frameHelper;
    }

    @Override
    protected void onPostExecute(FyuseFrameHelper frameHelper) {
        if(frameHelper != null && !this.isCancelled() && fyuseImageView != null) {
            fyuseImageView.setFrameHelper(frameHelper);

            if (frameHelper.areFramesLoaded())
            {
                if(thumbSliceLoaded)
                    fyuseImageView.markThumbSliceProcessed();
                if(!AppController.getFullscreenActivity()) {
                    fyuseImageView.setImageViewVisibility(true);
                    fyuseImageView.startMotionHandling();
                    fyuseImageView.startSwipeHandling();

                }
            }
        }

        super.onPostExecute(frameHelper);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }


    @Override
    protected void onCancelled(FyuseFrameHelper fyuseFrameHelper) {
        super.onCancelled(fyuseFrameHelper);
    }

    @Override
    public String toString() {
        return "{" + fyuse + "-" + getStatus() + "}";
    }

    @Override
    public boolean equals(Object o) {
        // An Integer is compared with the descriptor's hashCode field, a FyuseDescriptor through
        // that descriptor's equals; any other object never matches.
        if(o instanceof Integer)
            return (((Integer) o).intValue() == fyuse.hashCode);
        else if(o instanceof FyuseDescriptor)
            return o.equals(this.fyuse);

        return false;
    }
}
