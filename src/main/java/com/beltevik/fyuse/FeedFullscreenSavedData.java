/*
 * Bundles a fragment and a fyuse descriptor into one object whose two fields are package-visible
 * and set once by the constructor.
 */
package com.beltevik.fyuse;

import android.app.Fragment;

class FeedFullscreenSavedData {

    Fragment fragment;
    FyuseDescriptor fyuse;

    public FeedFullscreenSavedData(Fragment fragment, FyuseDescriptor fyuse) {
        this.fragment = fragment;
        this.fyuse = fyuse;
    }

}
