package com.beltevik.fyuse.Viewer;

/**
 * The MotionListener is a callback interface that provides motion data such as Yaw, Pitch, Roll etc. to call backs.
 * The data is delivered periodically in the order of around 10 milliseconds.
 */

public interface MotionListener {
    /**
     * This callback is invoked periodically every 10 milliseconds
     * @param packet data is received in the form of a MotionPacket
     */
    public void onMotionAvailable(MotionManager.MotionPacket packet);
}
