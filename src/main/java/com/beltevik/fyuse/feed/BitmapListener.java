package com.beltevik.fyuse.feed;

import com.beltevik.fyuse.FyuseImage;

/**
 * Listener for returning bitmap results
 */
public interface BitmapListener {

    public void onResult(FyuseImage bitmap);


    /**
     * Same result, plus the tag identifying which request produced it.
     */
    public void onResult(FyuseImage bitmap, String tag);


}
