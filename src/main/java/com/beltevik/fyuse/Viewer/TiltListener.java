package com.beltevik.fyuse.Viewer;

/**
 * The TiltListener is a data hook to receive data when a tilt is initiated during the fyuse render
 */
public interface TiltListener {
    /**
     * Carries no data; the call itself signals the tilt.
     */
    public void onTilt();
}
