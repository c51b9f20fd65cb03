/*
 * Callback for a delivered FyuseImage, optionally with a URL string.
 */
package com.beltevik.fyuse.feed;

import com.beltevik.fyuse.FyuseImage;

public interface FyuseImageListener {

    public void onResult(FyuseImage image);
    public void onResult(FyuseImage image, String url);
}
