package com.beltevik.fyuse;

/**
 * Single notification with no arguments. Implementers receive no view or size.
 */
public interface CustomViewCallback {
    public void onLayout();
}
