/*
 * Mutable holder for a current offset, progress value and time.
 */
package com.beltevik.fyuse.Camera;

class RealtimeProgress {
    public float curOffset;
    public float curProgress;
    public double curTime;
}
