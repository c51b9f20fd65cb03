package com.beltevik.fyuse.Viewer;

import android.view.MotionEvent;

import com.beltevik.fyuse.FyuseViewer;

/**
 * The GestureListener provides callback when a touch event occurs
 */
public interface GestureListener {
    /**
     * callback when the start of touch event occurs
     * @param event
     */
    public void onActionDown(MotionEvent event);
    /**
     * callback when the end of touch event occurs
     * @param event
     */
    public void onActionUp(MotionEvent event);
    /**
     * callback invoked when a single tap occurs
     */
    public void onSingleTap();
    /**
     * callback when a gesture scroll is invoked by the user
     * @param e1
     * @param e2
     * @param distanceX
     * @param distanceY
     * @param state
     */
    public void onSwipe(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, FyuseViewer.GestureState state);
}
