package com.beltevik.fyuse.helpers;

import com.beltevik.fyuse.CountlyEvents;
import com.beltevik.fyuse.DLog;
import com.beltevik.fyuse.Viewer.TiltListener;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * This class is in charge of tracking tilt count.
 */

/*
 *
 *    - A tilt is counted when the amount of movement, in frames, of the fyuse reaches 20 frames or 80% of the
 *      processed frames (rounded up), whichever is smaller.
 *      For e.g. if a fyuse has 20 processed frames, 80% of that is 16 frames, so 16 frames of movement make a tilt.
 *      If on the other hand a fyuse has 100 frames, since 80% of 100 is 80 frames, and that's > 20 frames,
 *      the threshold for the number of frames to be changed will be 20 frames.
 *
 */
public class KPITracker {

    /**
     * Direction of tilt
     */
    public enum TILT_DIRECTION_TYPE {

        // Frame direction not decided upon, undefined.
        TILT_DIRECTION_UNDECIDED,

        // Frames moving forward, 0 to n'th frame. Incrementing frames.
        TILT_DIRECTION_FORWARD,

        // Frames moving backward, n'th to 0'th frame. Decrementing frames.
        TILT_DIRECTION_BACKWARD
    }

    /**
     * Chooses which analytics event sendCountlyEvents reports for each tilt.
     */
    public enum TILT_TYPE {
        tiltFromUnknown,
        tiltFromFeed,
        tiltFromFeedFullScreen,
        tiltFromLocal,
        tiltFromDirectMessages,
        tiltFromDirectMessagesFullScreen
    }

    private static final int TILT_TARGET_NUMBER_OF_FRAMES = 20; // 20 frames should usually correspond to a tilt
    private static final float TILT_THRESHOLD_PERCENTAGE = 0.80f;
    /**
     * Shared by every tracker. A single thread runs the per-frame updates one at a time, in the
     * order they were submitted.
     */
    static ExecutorService tiltsService = Executors.newSingleThreadExecutor();

    int prevTiltFrameNumber;
    boolean hasPrevTiltFrameNumber;

    // Max frame served during a tilt collection.
    int maxFrameHit;
    boolean hasMaxFrameHit;

    // Min frame served during a tilt collection.
    int minFrameHit;
    boolean hasMinFrameHit;

    // Previous frame number
    public int previousTiltFrameNumber = 0;

    // Frames moved during the current tilt collection.
    public int tiltFrameCounter = 0;

    // Direction which frames are moving during a tilt collection.
    public TILT_DIRECTION_TYPE tiltDirection = TILT_DIRECTION_TYPE.TILT_DIRECTION_UNDECIDED;

    // The number of tilts that have occurred since initialization
    public int tiltCount = 0;

    private String fyuseId = "";
    private TILT_TYPE tiltType = TILT_TYPE.tiltFromUnknown;
    private Runnable computeTiltsRunnable = null;

    public KPITracker(String fyuseId,TILT_TYPE tiltType) {
        this.tiltType = tiltType;
        this.fyuseId = fyuseId;
    }

    /**
     * initialize the KPITracker with all zeros to get it ready for a new fyuse playback; the reset
     * runs after the frame updates already queued, and is done when this returns
     */
    public void init() {
        try {
            tiltsService.submit(new Runnable() {
                @Override
                public void run() {
                    previousTiltFrameNumber = 0;
                    tiltFrameCounter = 0;
                    tiltDirection = TILT_DIRECTION_TYPE.TILT_DIRECTION_UNDECIDED;
                    tiltCount = 0;
                    hasPrevTiltFrameNumber = false;

                    maxFrameHit = 0;
                    minFrameHit = 0;

                    hasMinFrameHit = false;
                    hasMaxFrameHit = false;
                }
            }).get();
        } catch (RejectedExecutionException | InterruptedException | ExecutionException re) {
            re.printStackTrace();
        }
    }

    /**
     * Updates the frame counter and tilt direction for a new frame on a background thread,
     * and records a tilt once the threshold is reached.
     *
     * @param fyuseId             - The id of the fyuse being played back.
     * @param frameNumber         - The current frame number.
     */
    public void computeAndRecordTiltsForFyuse(final String fyuseId, final int frameNumber, final int numProcessedFrames,final int numberOfLoadedFrames, final TiltListener listener) {


        // The frame arguments are captured here. The tracker fields are read and written later on
        // the executor thread.
        computeTiltsRunnable = new Runnable() {
            @Override
            public void run() {

                // The first frame after init only records a baseline; no movement is counted for
                // it.
                if (hasPrevTiltFrameNumber) {
                    // update max/min frames hit
                    if (tiltDirection == TILT_DIRECTION_TYPE.TILT_DIRECTION_UNDECIDED) {


                        // Min and max are tracked only while the direction is undecided. Once a
                        // direction is set, they keep their reset values of 0.
                        if (!hasMaxFrameHit) {
                            maxFrameHit = frameNumber;
                            hasMaxFrameHit = true;
                        } else {
                            maxFrameHit = Math.max(maxFrameHit, frameNumber);
                        }
                        if (!hasMinFrameHit) {
                            minFrameHit = frameNumber;
                            hasMinFrameHit = true;
                        } else {
                            minFrameHit = Math.min(minFrameHit, frameNumber);
                        }
                    }


                    // update frame count
                    if (tiltDirection == TILT_DIRECTION_TYPE.TILT_DIRECTION_UNDECIDED && previousTiltFrameNumber != frameNumber) {
                        // tilt direction is not yet established, and prev and current frames are different already - just update the tilt frame counter
                        tiltFrameCounter += frameNumber - previousTiltFrameNumber;
                    } else {
                        // tiltDirection holds the direction expected for the next tilt. Motion
                        // against it resets the counter, and motion along it adds to it. The
                        // counter is signed and is negative when moving backward. An unchanged
                        // frame number adds nothing.
                        if (previousTiltFrameNumber < frameNumber) {
                            // tilt direction is at least moving forward
                            if (tiltDirection == TILT_DIRECTION_TYPE.TILT_DIRECTION_BACKWARD) {
                                // reversing
                                tiltFrameCounter = 0;
                            } else if (tiltDirection == TILT_DIRECTION_TYPE.TILT_DIRECTION_FORWARD) {
                                // moving forward still
                                tiltFrameCounter += frameNumber - previousTiltFrameNumber;
                            }
                        } else if (previousTiltFrameNumber > frameNumber) {
                            // tilt direction is at least moving backward
                            if (tiltDirection == TILT_DIRECTION_TYPE.TILT_DIRECTION_FORWARD) {
                                // reversing
                                tiltFrameCounter = 0;
                            } else if (tiltDirection == TILT_DIRECTION_TYPE.TILT_DIRECTION_BACKWARD) {
                                // moving backward still
                                tiltFrameCounter += frameNumber - previousTiltFrameNumber;
                            }
                        }
                    }

                    // compute threshold to decide to increase tilt count. Based on the numFrames
                    int nrFramesNeededToHit = TILT_TARGET_NUMBER_OF_FRAMES;
                    if (numProcessedFrames > 0) {
                        // Example: 7 processed frames gives ceil(5.6) = 6, which is below 20, so 6
                        // frames make a tilt.
                        nrFramesNeededToHit = (int) Math.min(TILT_TARGET_NUMBER_OF_FRAMES, Math.ceil(numProcessedFrames * TILT_THRESHOLD_PERCENTAGE));
                    }

                    // see if we reached threshold of frames covered to switch direction or if we hit the min or max frames number in succession - it should be a detectable tilt
                    if (Math.abs(tiltFrameCounter) + 1 >= nrFramesNeededToHit ||
                            (tiltDirection == TILT_DIRECTION_TYPE.TILT_DIRECTION_UNDECIDED &&
                                    maxFrameHit - minFrameHit + 1 >= nrFramesNeededToHit)) {

                        tiltCount++;

                        //Saving this tilt to the database
                        TiltsDB.getInstance().set(fyuseId,tiltCount);

                        if (listener != null) {
                            listener.onTilt();
                        }

                        // set the direction expected for the next tilt
                        tiltDirection = tiltFrameCounter < 0 ? TILT_DIRECTION_TYPE.TILT_DIRECTION_FORWARD : TILT_DIRECTION_TYPE.TILT_DIRECTION_BACKWARD;

                        // Called before the reset, so the log shows the counter value that crossed
                        // the threshold.
                        sendCountlyEvents(numberOfLoadedFrames,tiltFrameCounter);

                        // and reset counters on threshold cross
                        tiltFrameCounter = 0;
                        hasPrevTiltFrameNumber = false;

                        maxFrameHit = 0;
                        minFrameHit = 0;

                        hasMaxFrameHit = false;
                        hasMinFrameHit = false;
                    }

                    // advance the prev frame number
                    previousTiltFrameNumber = frameNumber;
                }
                // Also runs on the very first frame, when it records the baseline.
                previousTiltFrameNumber = frameNumber;
                hasPrevTiltFrameNumber = true;

            }
        };
        // A rejected task is only logged. That frame is dropped and counting continues with the
        // next one.
        try {
            tiltsService.submit(computeTiltsRunnable);
        } catch (RejectedExecutionException re) {
            re.printStackTrace();
        }

    }


        /**
         * tiltType picks the event. Any type not listed, including tiltFromUnknown, reports the
         * unknown event.
         */
        public void sendCountlyEvents(int numberOfLoadedFrames,int tiltCounter) {

            if (tiltType == TILT_TYPE.tiltFromFeed){
                CountlyEvents.registerTiltFeed();
                DLog.d("FY_TILT_FEED",""+fyuseId+" "+TiltsDB.getInstance().get(fyuseId)+"  "+numberOfLoadedFrames+" "+tiltCounter);
            } else if (tiltType == TILT_TYPE.tiltFromFeedFullScreen){
                CountlyEvents.registerTiltFeedFullscreen();
                DLog.d("FY_TILT_FULLSCREEN",""+fyuseId+" "+TiltsDB.getInstance().get(fyuseId)+"  "+numberOfLoadedFrames+" "+tiltCounter);
            } else if (tiltType == TILT_TYPE.tiltFromLocal){
                CountlyEvents.registerTiltLocalFullScreen();
                DLog.d("FY_TILT_LOCAL_FULLSCREEN",""+fyuseId+" "+TiltsDB.getInstance().get(fyuseId)+"  "+numberOfLoadedFrames+" "+tiltCounter);
            } else if(tiltType == TILT_TYPE.tiltFromDirectMessages){
                CountlyEvents.registerTiltDirectMessages();
                DLog.d("FY_TILT_DIRECT_MESSAGES",""+fyuseId+" "+TiltsDB.getInstance().get(fyuseId)+"  "+numberOfLoadedFrames+" "+tiltCounter);

            } else if (tiltType == TILT_TYPE.tiltFromDirectMessagesFullScreen){
                CountlyEvents.registerTiltDirectMessagesFullScreen();
                DLog.d("FY_TILT_DIRECT_MESSAGES_FULLSCREEN",""+fyuseId+" "+TiltsDB.getInstance().get(fyuseId)+"  "+numberOfLoadedFrames+" "+tiltCounter);
            }
            else {
                CountlyEvents.registerTiltUnknown();
                DLog.d("FY_TILT_UNKNOWN",""+fyuseId+" "+TiltsDB.getInstance().get(fyuseId)+"  "+numberOfLoadedFrames+" "+tiltCounter);
            }
        }

}
