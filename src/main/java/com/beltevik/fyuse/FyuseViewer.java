/*
 * Turns gyroscope readings and touch swipes into a frame index (fractional when tweening) plus a
 * bounded two-axis parallax offset, and loads the frame images that a renderer draws for that
 * index. initWithFyuse or initWithFyuseDirectory first resets state through initBasic, then sizes
 * the per-slice extractor lists, opens the slice files and the optional blender, and derives the
 * loaded frame range that every later clamp uses. processMotionData and processSwipe both read and
 * write the same FyuseViewerState (prevFileNo_, visibleImageIndex_, target, velocity) and the same
 * prevParallaxX_/prevParallaxY_; a swipe switches motion off until endSwipe turns it back on.
 * getImageBundle then maps the chosen index to one bitmap, or to two bitmaps with blend weights
 * and transforms, through the getIntegerValuedImage overloads, which read either native image
 * files or JPEG frames from per-slice extractors. cleanup releases the extractors and recycles
 * every bitmap the viewer holds.
 */
package com.beltevik.fyuse;

import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.Camera.MotionData;
import com.beltevik.fyuse.MJPEGUtils.JPEGFrameExtractor;
import com.beltevik.fyuse.Viewer.MotionManager;
import com.beltevik.fyuse.Viewer.TiltListener;
import com.beltevik.fyuse.helpers.KPITracker;
import com.beltevik.fyuse.helpers.TiltsDB;
import com.beltevik.fyuse.helpers.UpdateInformation;
import com.beltevik.fyuse.util.Timer;

import beltevik.vislib.FyuseSize;
import beltevik.vislib.FyuseSlice;
import beltevik.vislib.FyuseSliceVec;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * Only acquireRenderingLock synchronizes on lock; every other field here is read and written
 * without it, so callers on different threads share this state as is.
 */
public class FyuseViewer {
    private final double NS2S = 1.0 / 1000000000.0; // nanoseconds -> seconds multiplier
    private final double minGyro = 0.035; // gyro rates at or below this magnitude are ignored
    private TiltListener tiltListener =null;

    public static final int MAX_BAD_FRAMES_TO_SKIP = 5;

    /**
     * processMotionData divides the distance to a new target by this to get the number of steps: a
     * 12-frame jump gives ceil(12/5) = 3 steps of 4 frames each.
     */
    public static final double MAX_SKIP_BEFORE_TWEENING = 5.0;
    /**
     * Caps that step count: an 80-frame jump gives ceil(80/5) = 16, capped to 10, so each step
     * covers 8 frames.
     */
    public static final double MAX_TWEENING_FRAMES = 10.0;
    /**
     * acquireRenderingLock rejects any call less than about 33 ms after the last accepted one.
     */
    public static final double minTimeBetweenRenderingFrames = 1.0 / 30.0; // at most 30fps
    /**
     * A gap longer than this many seconds between swipe events ends the swipe and re-enables
     * motion, both in processSwipe and in checkForReEnablingMotion.
     */
    static final double MAX_TIME_BETWEEN_SWIPE_EVENTS = 1.0;
    /**
     * updateVelocityWithDelta uses its own local constant with this same value, so changing this
     * field alone does not change the filter.
     */
    public static final double velocityLPFParam = 0.75;
    public static final int NUM_IMU_READINGS_TO_WAIT_FOR_STABILIZATION = 3;

    /**
     * processMotionData declares a local of the same name and value that shadows this field inside
     * both of its variants.
     */
    public static final float motionLPFParam = 0.5f;

    /**
     * processSwipe reads this field; processMotionData shadows it with a local of the same value.
     * Either axis of the parallax moving more than 0.1 flags a transform update.
     */
    public static final double PARALLAX_DELTA = 0.1;

    /**
     * Guards only lastDrawTime_ inside acquireRenderingLock.
     */
    private final Object lock = new Object();

    private static final String TAG = "FyuseViewer";
    private static final boolean DEBUG_QUEUE   = false;
    private static final boolean DEBUG_TWEENING = false;
    private static final boolean VERBOSE       = false;
    private static final boolean PROFILE       = false;


    /**
     * Length of mImageCache, idxCache and cachePriority; initializeCache reallocates any of the
     * three whose length differs from it.
     */
    static final int cacheSize = 2;
    /**
     * Set by initWithFyuse or initWithFyuseDirectory; the motion, swipe and image paths
     * dereference it with no null check, so they must run after one of those.
     */
    public FyuseClass fyuse;
    /**
     * Frame-selection state shared by processMotionData, processSwipe, getImageBundle and the
     * snapping helpers; initBasic and init replace it with a fresh object.
     */
    FyuseViewerState state;
    public boolean tweeningEnabled = true;
    String directoryName_;
    String fyuseId_;
    /**
     * One entry per slice, index-aligned with extractorIsLoaded_ and with the slices of fyuse; a
     * null entry means that slice has no extractor yet.
     */
    List<JPEGFrameExtractor> videoExtractors_;
    /**
     * Loaded flag per slice; updateWithFyuseDirectory retries only slices whose flag is false, and
     * only slices flagged true count towards the frame range.
     */
    ArrayList<Boolean>       extractorIsLoaded_;
    float prevPitch_, prevRoll_, prevYaw_;
    /**
     * Last filtered parallax handed out; each new reading first unfilters it, adds the new raw
     * delta and filters again, so the raw offset keeps accumulating.
     */
    float prevParallaxX_,prevParallaxY_;
    private float[] referenceAttitude_;
    boolean imuHasStabilized_;
    private float[] prevSampleForStabilization_;
    int numStableImuReadings_;
    int viewWidth_;
    /**
     * Frame range covered by the loaded slices, set in updateWithFyuseDirectory; while lastFrame_
     * is 0 both motion and swipe processing return -1 at once.
     */
    int firstFrame_, lastFrame_;
    int imuReadingsSinceLastReset_;
    /**
     * Nanosecond timestamp of the previous rotation reading; it is 0 after init, so the first time
     * difference is huge and gets capped by timeDiffMax.
     */
    long lastIMUReadingTime_;
    /**
     * Wall-clock milliseconds of the last swipe event; 0 means no pending swipe timeout, which
     * endSwipe restores.
     */
    long lastSwipeReadingTime_;
    boolean currentlyInSwipe_;
    /**
     * True only when the tweening data file existed and BeltevikFrameBlender loaded it;
     * shouldTweenFrames requires it.
     */
    boolean blender_available_;
    BeltevikFrameBlender blender_;
    /**
     * The two frames used in the last blend, with their frame numbers in blendImg0Idx_ and
     * blendImg1Idx_; an index of -1 forces the image to be reloaded.
     */
    FyuseImage blendImg0_,blendImg1_;
    int blendImg0Idx_,blendImg1Idx_;
    /**
     * Scratch slot for swapping the blend pair in getImageBundle; after a swap tmpImg_ refers to
     * the same image as blendImg1_.
     */
    int tmpImgIdx_;
    FyuseImage tmpImg_;
    public boolean motionEnabled, swipesEnabled, rotateWithGravity;
    CGHelpers.CGAffineTransform gravityOrientation_;
    CGPoint deltaPoint=null,tempParallax=null,unfilteredParallax=null;
    /**
     * Seconds of the last motion or swipe reading; swipes and motion share it, so velocity is
     * measured across both kinds of input.
     */
    double lastReadingOfAnyKindTimeInSeconds_;
    /**
     * Milliseconds of the last frame accepted by acquireRenderingLock; 0 after a reset, which both
     * processors treat as a reason to report an update.
     */
    long lastDrawTime_;
    private FyuseDescriptor item = null;
    private boolean isFullscreen = false;
    private boolean isLocal = false;
    FyuseImage[]         mImageCache   = null; // cache
    int[]                idxCache      = null; // index into mImageCache corresponding to each entry in the cache, or -1 if empty
    /**
     * Slot order from least to most recently used; addToPriorityQueue moves a slot to the end, so
     * the first entry is the eviction candidate.
     */
    int[]                cachePriority = null; // use to find LRU entry in cache; ordered from least to most recently used
    public boolean  loopClosed_ = false;

    /**
     * Copied from HardwareAbstractionLayer in initBasic.
     */
    private boolean useLegacyDisplayPath = false;
    /**
     * Four bitmap slots; clearBitmapCache recycles them and initBasic nulls them.
     */
    private Bitmap[] bitmapCache = null;
    private int bitmapIndex = 0;
    private KPITracker kpiTracker = null;

//timers
    private Timer readImageNativePathLow = new Timer("mean read image native path low resolution");
    private Timer readImageNativePathHigh = new Timer("mean read image native path high resolution");
    private Timer readUncompressImageRGBAPathLow = new Timer("mean read uncompress image RGBA path low resolution");
    private Timer readUncompressImageRGBAPathHigh = new Timer("mean read uncompress image RGBA path high resolution");

    /**
     * Created on first use by getImageForUpload and reused for later uploads.
     */
    JPEGFrameExtractor uploadJpegExtractor = null;

    /**
     * Returns true and records the time only if at least 1/30 s has passed since the last accepted
     * call. Example: last draw at 1000 ms, a call at 1020 ms gives 0.02 s and is refused, a call
     * at 1040 ms gives 0.04 s and is accepted. With lastDrawTime_ at 0 the difference is huge, so
     * the first call after a reset always passes; Math.abs also refuses a clock that stepped back
     * by less than 33 ms.
     */
    public boolean acquireRenderingLock() {
        long currentTime = System.currentTimeMillis();
        synchronized(lock) {
            double drawTimediff = (currentTime - lastDrawTime_) / 1000.0;
            if (Math.abs(drawTimediff) < minTimeBetweenRenderingFrames) {
                return false;
            } else {
                lastDrawTime_ = currentTime;
                return true;
            }
        }
    }
    /**
     * Releases the frame extractors and recycles all cached bitmaps.
     */
    public void cleanup() {
        // Each extractor is cleaned up before the list is dropped; prepareExtractor has to run
        // again before any image or frame-range code uses the lists.
        if (videoExtractors_ != null) {

            for ( int i = 0 ; i < videoExtractors_.size() ; i++ ) {
                JPEGFrameExtractor fe = videoExtractors_.get(i);
                if ( fe != null ) {
                    fe.cleanup();
                }
            }
            videoExtractors_ = null;
        }
        if ( extractorIsLoaded_ != null ) {
            for ( int i = 0 ; i < extractorIsLoaded_.size() ; i++ ) {
                extractorIsLoaded_.set(i,null);
            }
            extractorIsLoaded_ = null;
        }

        // Each isRecycled check matters because fields can share a bitmap: after the swap in
        // getImageBundle, tmpImg_ and blendImg1_ hold the same image, and it is recycled only
        // once.
        if ( blendImg0_ != null && blendImg0_.bitmapImage() != null ) {

            if ( !blendImg0_.bitmapImage().isRecycled() ) {
                blendImg0_.bitmapImage().recycle();
            }
            blendImg0_ = null;
        }

        if ( blendImg1_ != null && blendImg1_.bitmapImage() != null ) {

            if ( !blendImg1_.bitmapImage().isRecycled() ) {
                blendImg1_.bitmapImage().recycle();
            }
            blendImg1_ = null;
        }

        if ( tmpImg_ != null && tmpImg_.bitmapImage() != null ) {

            if ( !tmpImg_.bitmapImage().isRecycled() ) {
                tmpImg_.bitmapImage().recycle();
            }
            tmpImg_ = null;
        }

        // Cached images are recycled and their slots nulled before the array itself is dropped, so
        // initializeCache must run before the cache is used again.
        if ( mImageCache != null ) {
            for ( int i = 0 ; i < mImageCache.length ; i++ ) {
                if ( mImageCache[i] != null ) {
                    Bitmap image = mImageCache[i].bitmapImage();
                    if ( image != null && !image.isRecycled() ) {
                        image.recycle();
                    }
                }
                mImageCache[i] = null;
            }
            mImageCache = null;
        }

        clearBitmapCache();
    }

    /**
     * Recycles and nulls every non-null slot but keeps the array, so initBasic can refill it
     * without reallocating.
     */
    private void clearBitmapCache() {
        if ( bitmapCache != null ) {
            for (int i = 0; i < bitmapCache.length; i++) {
                if (bitmapCache[i] != null) {
                    bitmapCache[i].recycle();
                    bitmapCache[i] = null;
                }
            }
        }
    }

    /**
     * Leaves state null; init, initBasic or one of the initWith methods must run before anything
     * that reads state.
     */
    public FyuseViewer() {
    }

    /**
     * Full reset for reuse: clears the fyuse, the IMU stabilisation and timing fields, the frame
     * range, the swipe state and the cache, and returns this so calls can be chained.
     */
    FyuseViewer init() {
        fyuse = null;
        state = new FyuseViewerState();
        imuHasStabilized_ = false;
        numStableImuReadings_ = 0;
        prevSampleForStabilization_ = null;
        motionEnabled = true;
        swipesEnabled = true;
        referenceAttitude_ = null;
        rotateWithGravity = false;
        blendImg0_ = null;
        blendImg1_ = null;
        firstFrame_ = lastFrame_ = 0;
        imuReadingsSinceLastReset_ = 0;
        lastIMUReadingTime_ = lastSwipeReadingTime_ = 0;
        currentlyInSwipe_ = false;
        lastReadingOfAnyKindTimeInSeconds_ = 0;
        // Runs after state is created, so the frame indices on the new state are set to -1 as
        // well.
        resetDrawingState();
        if (kpiTracker != null)
            kpiTracker.init();
        initializeCache();
        blendImg0Idx_ = blendImg1Idx_ = -1;
        blender_ = null;
        blender_available_=false;
        loopClosed_ = false;
        tweeningEnabled = true;

        return this;
    }

    /**
     * Sets lastDrawTime_ to 0 so the next motion reading reports an update, and marks every index
     * -1, which getIndexFromFloat and processMotionData read as "no frame chosen yet"; the index
     * reset is skipped while state is null.
     */
    public void resetDrawingState() {
        lastDrawTime_ = 0;
        if ( state != null ) {
            state.prevFileNo_ = -1.0f;
            state.hasTarget_ = false;
            state.targetImageIndex_ = -1.0f;
            state.visibleImageIndex_ = -1.0f;
            state.lastRenderedIndex_ = -1.0f;
        }
        prevPitch_ = prevRoll_ = prevYaw_ = 0.0f;
    }

    public float getVisibleImageIndex() {
        return state.visibleImageIndex_;
    }

    /**
     * Empties all slots and sets the priority to 0, 1, ..., so slot 0 starts as least recently
     * used.
     */
    void initializeCache() {
// initialize (or reset) the image cache
        if (mImageCache == null || mImageCache.length != cacheSize) {
            mImageCache = new FyuseImage[cacheSize];
        }
        if (idxCache == null || idxCache.length != cacheSize) {
            idxCache = new int[cacheSize];
        }
        if (cachePriority == null || cachePriority.length != cacheSize) {
            cachePriority = new int[cacheSize];
        }
        for (int i=0; i<cacheSize; ++i) {
            mImageCache[i] = null;
            idxCache[i] = -1;
            cachePriority[i] = i;
        }
    }

    /**
     * Lighter reset used by both initWith methods: replaces state and the cache like init, but
     * leaves fyuse, the frame range, the timing fields and kpiTracker as they were. It also reads
     * the RGBA processing flag from the hardware layer.
     */
    FyuseViewer initBasic() {

// initialize (or reset) the image bitmapCache
        clearBitmapCache();
        if (bitmapCache == null ) {
            bitmapCache = new Bitmap[4];
        }

        for (int i = 0 ; i < 4 ; ++i ) {
            bitmapCache[i] = null;
        }

        this.useLegacyDisplayPath = HardwareAbstractionLayer.getInstance().useRGBAProcessingPath();
        state = new FyuseViewerState();
        imuHasStabilized_ = false;
        numStableImuReadings_ = 0;
        prevSampleForStabilization_ = null;
        state.prevFileNo_ = -1.0f;
        state.hasTarget_ = false;
        state.targetImageIndex_ = -1.0f;
        motionEnabled = true;
        swipesEnabled = true;
        referenceAttitude_ = null;
        rotateWithGravity = false;
        blendImg0_ = null;
        blendImg1_ = null;
        initializeCache();
        blendImg0Idx_ = blendImg1Idx_ = -1;
        blender_ = null;
        blender_available_=false;
        loopClosed_ = false;
        tweeningEnabled = true;

        return this;
    }

    /**
     * Builds one null extractor and one false flag per slice of fyuse, which must already be set.
     * It replaces both lists, so any earlier extractors are simply dropped.
     */
    void prepareExtractor() {
        videoExtractors_ = new ArrayList<JPEGFrameExtractor>();
        extractorIsLoaded_ = new ArrayList<Boolean>();
        for (int i = 0; i < this.fyuse.getNumberOfSlices(); i++) {
            videoExtractors_.add(null);
            extractorIsLoaded_.add(new Boolean(false));
        }
    }

    /**
     * Order matters here: initBasic replaces state before the thumbnail index is stored in it, and
     * rotateWithGravity (true outside fullscreen) must be set before computeGravityOrientation
     * reads it. prepareExtractor sizes the lists that updateWithFyuseDirectory fills. item must be
     * non-null, and item.fyuseId rather than the fyuseId argument is what becomes fyuseId_.
     */
    public FyuseViewer initWithFyuse(FyuseClass fyuse_, String directoryName, String fyuseId,FyuseDescriptor item,boolean isFullscreen) {
        this.item = item;
        this.initBasic();

        this.isFullscreen = isFullscreen;
        rotateWithGravity = !isFullscreen;
        this.fyuse = fyuse_;
        state.prevFileNo_ = (float) this.fyuse.getThumbnailIndex();
        state.hasTarget_ = false;
        state.targetImageIndex_ = -1.0f;
        if (kpiTracker == null) {
            // The tracker is created once per viewer; its tilt type records whether the viewer is
            // fullscreen.
            kpiTracker =  new KPITracker(item.fyuseId, isFullscreen?KPITracker.TILT_TYPE.tiltFromFeedFullScreen:KPITracker.TILT_TYPE.tiltFromFeed);
            kpiTracker.init();
        }
        this.prepareExtractor();
        String error = "";
        this.updateWithFyuseDirectory(directoryName, item.fyuseId ,error) ;
        this.gravityOrientation_ =  this.computeGravityOrientation();

        // updateWithFyuseDirectory already ended with loadTiltsForFyuse, so this second call
        // re-inits the tracker and reads the stored count again.
        this.loadTiltsForFyuse();


        return this;
    }
    public FyuseClass getFyuse() {
        return fyuse;
    }

    public void setLastFrame(int frame) {lastFrame_ = frame;}
    public void setFirstFrame(int frame) {firstFrame_ = frame;}
    public int getLastFrame() {return lastFrame_;}
    public int getFirstFrame() {return firstFrame_;}
    /**
     * The later of the loaded first frame and the fyuse start frame: firstFrame_ 0 with start
     * frame 10 gives 10. With no fyuse it is firstFrame_.
     */
    public int getSoftFirstFrame() {
        return fyuse != null
                ? Math.max(firstFrame_, this.fyuse.getStartFrame())
                : firstFrame_;
    }
    /**
     * The earlier of the loaded last frame and the fyuse end frame; a negative end frame means no
     * trim. lastFrame_ 119 with end frame 100 gives 100, and with end -1 it gives 119.
     */
    public int getSoftLastFrame() {
        return (fyuse != null && this.fyuse.getEndFrame() >= 0)
                ? Math.min(lastFrame_, this.fyuse.getEndFrame())
                : lastFrame_;
    }

    /**
     * Returns null when no metadata exists for fyuseId and no readable fyuse is at directoryName.
     * fyuse is built only while it is null, and initBasic does not clear it, so a viewer being
     * reused keeps its old fyuse. isLocal then chooses the file layout used by the image loaders.
     */
    public FyuseViewer initWithFyuseDirectory(String directoryName, String fyuseId, boolean fullscreen) {

        this.initBasic();
        directoryName_ = directoryName;
        fyuseId_ = fyuseId;
        isFullscreen = fullscreen;

        if (kpiTracker == null) {
            kpiTracker =  new KPITracker(fyuseId_, KPITracker.TILT_TYPE.tiltFromLocal);
            kpiTracker.init();
        }

        if (fyuse == null) {
            fyuse = new FyuseClass();
            boolean status = populateFyuse(fyuseId);
            if (!status) {
                isLocal = true;
                if (!fyuse.readFromFilePath(directoryName))
                    return null;    // Couldn't find Fyuse at the specified path
            } else {
                isLocal = false;
            }
        }

        state.prevFileNo_ = (float) this.fyuse.getThumbnailIndex();
        state.hasTarget_ = false;
        state.targetImageIndex_ = -1.0f;
        this.prepareExtractor();
        String error = "";
        this.updateWithFyuseDirectory(directoryName, fyuseId,error) ;
        this.gravityOrientation_ =  this.computeGravityOrientation();

        this.loadTiltsForFyuse();
        return this;
    }

    /**
     * Reads the stored tilt count for fyuseId_ into the freshly initialised tracker; when nothing
     * is stored, it stores 0 and leaves the count at whatever init set.
     */
    public void loadTiltsForFyuse() {
        kpiTracker.init();
        Integer result = TiltsDB.getInstance().get(fyuseId_);
        if (result == null) {
            TiltsDB.getInstance().set(fyuseId_, 0);
        } else {
            kpiTracker.tiltCount = result;
        }
    }

    /**
     * Looks the id up through AppController; a missing entry yields false, which sends
     * initWithFyuseDirectory to the local-file path.
     */
    private boolean populateFyuse(String fyuseId) {
        AppController.getInstance();
        Magic fyuseInfo = AppController.getMagicById(fyuseId);
        return populateFyuse(fyuseInfo);
    }

    /**
     * Copies the metadata of a Magic entry into fyuse and returns true, or returns false for null.
     */
    private boolean populateFyuse(Magic magic) {
        boolean populated = false;
        if (magic != null) {
            // start and end frame for fyuse
            this.fyuse.setStartFrame(magic.getStartFrame());
            this.fyuse.setEndFrame(magic.getEndFrame());
            // A negative end frame is replaced by the last processed frame: 120 processed frames
            // give 119.
            if ( magic.getEndFrame() < 0 )
                this.fyuse.setEndFrame(magic.getNumProcessedFrames() - 1);
            this.fyuse.setNumberOfProcessedFrames(magic.getNumProcessedFrames());
            this.fyuse.setWhetherRecordedWithFrontCamera(magic.getFrontCamera() > 0);
            this.fyuse.setThumbnailIndex(magic.getThumbnailIndex());
            this.fyuse.setDirectionX(magic.getDirectionX());
            this.fyuse.setDirectionY(magic.getDirectionY());
            this.fyuse.setCurvature(magic.getCurvature());
            // Mode 2 gives vertical gravity, (0, 1), or (0, -1) when getHoriz is true. Otherwise
            // gravity is horizontal: front camera with mode 0 or back camera with mode 1 gives x =
            // +1, and the other two pairings give -1. Any other mode leaves gravityX unchanged,
            // with gravityY set to 0.
            int rotation_mode = magic.getRotation_mode();
            if (rotation_mode == 2) {
                this.fyuse.setGravityX(0.0f);
                if (!magic.getHoriz())
                    this.fyuse.setGravityY(1.0f);
                else
                    this.fyuse.setGravityY(-1.0f);
            } else {
                this.fyuse.setGravityY(0.0f);
                if (this.fyuse.wasRecordedUsingFrontCamera() && rotation_mode == 0) {
                    this.fyuse.setGravityX(1.0f);
                } else if (!this.fyuse.wasRecordedUsingFrontCamera() && rotation_mode == 1) {
                    this.fyuse.setGravityX(1.0f);
                } else if (this.fyuse.wasRecordedUsingFrontCamera() && rotation_mode == 1) {
                    this.fyuse.setGravityX(-1.0f);
                } else if (!this.fyuse.wasRecordedUsingFrontCamera() && rotation_mode == 0) {
                    this.fyuse.setGravityX(-1.0f);
                }
            }
            this.fyuse.setStabilizationDataFrameOffset(magic.getStabilizationDataFrameOffset());
            FyuseSize sz = new FyuseSize(magic.getWidth(), magic.getHeight());
            this.fyuse.setProcessedSize(sz);
            FyuseSize camSz = new FyuseSize(magic.getCameraWidth(), magic.getCameraHeight());
            this.fyuse.setCameraSize(camSz);
            // check for slices in Magic object
            for (int idx = 0; idx < magic.getNoSlices(); idx++) {
                FyuseSlice slice = new FyuseSlice();
                slice.setIndex(idx);
                slice.setStart_frame(magic.getSliceStartFrame(idx));
                slice.setEnd_frame(magic.getSliceEndFrame(idx));
                slice.setIndex(idx);
                slice.setH264_file_name("fyuse_h264_"+idx+".mp4");
                slice.setIndex_file_name("fyuse_mjpeg_slice"+idx+".index");
                slice.setMjpeg_file_name("fyuse_mjpeg_slice"+idx+".mp4");
                this.fyuse.addSlice(slice);
            }
            populated = true;
        }
        return populated;

    }

    /**
     * Public form that passes no error holder.
     */
    public void updateWithFyuseDirectory(String directoryName, String fyuseId) {
        this.updateWithFyuseDirectory(directoryName,fyuseId,null); // no error
    }

    public void recomputeGravityOrientation() {
        this.gravityOrientation_ =  this.computeGravityOrientation();
    }

    /**
     * With rotateWithGravity, the fyuse's own image transform is used. Otherwise it is a rotation
     * by pi when canonical landscape rotation is on and the image orientation is 180, and the
     * identity in every other case. Callers only use the a, b, c, d entries, as a 2x2 matrix
     * applied to rotation and swipe deltas.
     */
    CGHelpers.CGAffineTransform  computeGravityOrientation() {
        return this.rotateWithGravity
                ? this.fyuse.getImageTransform()
                : (GlobalConstants.g_SHOULD_ROTATE_LANDSCAPE_CANONICAL
                ? (this.fyuse.getImageOrientation() == 180
                ? CGHelpers.CGAffineTransformMakeRotation(Math.PI)
                : CGHelpers.CGAffineTransformIdentity())

                : CGHelpers.CGAffineTransformIdentity());
    }

    /**
     * Opens the blender and the per-slice extractors for a directory, then sets firstFrame_ and
     * lastFrame_ from the slices that loaded and clears the IMU target. state and fyuse must be
     * non-null.
     */
    void updateWithFyuseDirectory(String directoryName,String fyuseId,String error) {

// set up the frame extractors for the specified fyuse directory
        if (videoExtractors_ == null) {
            videoExtractors_ = new ArrayList<JPEGFrameExtractor>();
        }
        if (extractorIsLoaded_ == null) {
            extractorIsLoaded_ = new ArrayList<Boolean>();
        }

        directoryName_ = directoryName;
        fyuseId_ = fyuseId;

        // The blender is used only when the tweening data file exists and loads; any failure
        // leaves tweening off through blender_available_.
        File magic = new File(directoryName_
                + File.separator
                + GlobalConstants.g_TWEENING_DATA_FILE);

        if (magic.exists()) {
            blender_ = new BeltevikFrameBlender(directoryName_, fyuse);
            if (blender_.loadedSuccessfully()) {
                blendImg0Idx_ = blendImg1Idx_ = -1; // start at -1 to force initialization
                blender_available_ = true;
            } else {
                blender_ = null;
                blender_available_ = false;
            }
        } else {
            blender_ = null;
            blender_available_ = false;
        }

        // With no slices, default slices are created and the lists are rebuilt so their length
        // matches the new slice count; this also drops any extractors opened before.
        if (fyuse.getNumberOfSlices() == 0) {
            fyuse.updateWithDefaultSlices();
            this.prepareExtractor();
        }
        loopClosed_ = fyuse.isLoopClosed();

        for (int sliceIdx=0; sliceIdx<fyuse.getNumberOfSlices(); ++sliceIdx) {
            // Bails out before the frame range is computed when the lists are shorter than the
            // slice count, leaving firstFrame_, lastFrame_ and the IMU state as they were.
            if (extractorIsLoaded_ == null || extractorIsLoaded_.size() < fyuse.getNumberOfSlices()) {
                DLog.e("updateWithFyuseDirectory", "ExtractorIsLoaded size is invalid.");
                return;
            }
            // Slices already flagged as loaded keep their extractor; only unloaded ones are tried
            // again.
            if (!extractorIsLoaded_.get(sliceIdx)) {
                FyuseSlice si = fyuse.getSlice(sliceIdx);
                String inputFile = directoryName + File.separator + si.getMjpeg_file_name();
                String inputIndex = directoryName + File.separator + si.getIndex_file_name();
                // Local captures read every slice from one shared MJPEG file, while each slice
                // still uses its own index file.
                if (isLocal)
                    inputFile = directoryName + File.separator + GlobalConstants.g_FYUSE_MJPEG;
                boolean inputFileExists = new File(inputFile).exists();
                boolean inputIndexExists = new File(inputIndex).exists();

                // Both files must exist; otherwise the slice stays unloaded and drops out of the
                // frame range computed below.
                if (!(inputFileExists && inputIndexExists)) {
                    videoExtractors_.set(sliceIdx, null);
                    extractorIsLoaded_.set(sliceIdx, false);
                    continue;
                }

                JPEGFrameExtractor frameExtractor;
                frameExtractor = new JPEGFrameExtractor();

                frameExtractor.initWithFileName(inputFile,directoryName,inputIndex);

                if (frameExtractor == null) {
                    videoExtractors_.set(sliceIdx, null);
                    extractorIsLoaded_.set(sliceIdx, false);
                } else {
                    if (videoExtractors_ != null)
                        videoExtractors_.set(sliceIdx, frameExtractor);
                    if (extractorIsLoaded_ != null && extractorIsLoaded_.get(sliceIdx) != null)
                        extractorIsLoaded_.set(sliceIdx, true);
                }
            }
        }// for all slices

        // The range is the union of the loaded slices. Slices 0-59 and 60-119 both loaded give
        // 0..119; only the second gives 60..119. With nothing loaded the range becomes 0..-1.
        int minFrame = Integer.MAX_VALUE;
        int maxFrame = 0;
        boolean hasSlices = false;
        for (int sliceIdx=0; sliceIdx<fyuse.getNumberOfSlices();++sliceIdx) {
            if ((extractorIsLoaded_!= null) && extractorIsLoaded_.get(sliceIdx)) {
                FyuseSlice si = fyuse.getSlice(sliceIdx);
                if (si.getStart_frame() < minFrame)
                    minFrame = si.getStart_frame();
                if (si.getEnd_frame() > maxFrame)
                    maxFrame = si.getEnd_frame();
                hasSlices = true;
            }
        }
        if (!hasSlices) {
            minFrame = 0;
            maxFrame = -1;
        }
        firstFrame_ = minFrame;
        // Also capped by the processed-frame count: maxFrame 119 with 120 processed frames stays
        // 119.
        lastFrame_ = Math.min(maxFrame, fyuse.getNumberOfProcessedFrames());

        // reset the IMU state
        referenceAttitude_ = null;
        state.hasTarget_ = false;
        state.targetImageIndex_ = -1.0f;
        this.loadTiltsForFyuse();
    }

    /**
     * Opens an extractor for one slice only when its flag is false and it has no extractor yet.
     * Unlike updateWithFyuseDirectory it does not check that the files exist, and it flags the
     * slice loaded once initWithFileName returns. The image loaders call it lazily with
     * item.pathToCache().
     */
    public void createExtractorForSlice(String directory, int sliceIndex) {
        if (this.fyuse != null) {
            FyuseSlice si = fyuse.getSlice(sliceIndex);
            String inputFile = directory + File.separator + si.getMjpeg_file_name();
            String inputIndex = directory + File.separator + si.getIndex_file_name();

            if (((extractorIsLoaded_ == null) || !extractorIsLoaded_.get(sliceIndex)) &&
                    ((videoExtractors_ == null) || (videoExtractors_.get(sliceIndex) == null))) {
                JPEGFrameExtractor frameExtractor;
                frameExtractor = new JPEGFrameExtractor();
                if (frameExtractor == null) {
                    videoExtractors_.set(sliceIndex, null);
                    extractorIsLoaded_.set(sliceIndex, false);
                } else {
                    frameExtractor.initWithFileName(inputFile, directory, inputIndex);
                    videoExtractors_.set(sliceIndex, frameExtractor);
                    if (extractorIsLoaded_ != null)
                        extractorIsLoaded_.set(sliceIndex, true);
                }
            }
        }
    }

    /**
     * True when the loaded range reaches both the fyuse start frame and its end frame, or the last
     * processed frame when the end is negative: with start 0, end -1 and 120 processed frames,
     * firstFrame_ must be at most 0 and lastFrame_ at least 119.
     */
    boolean hasAllFrames() {
        return firstFrame_ <= this.fyuse.getStartFrame()
                && (this.fyuse.getEndFrame() < 0
                ? lastFrame_ >= this.fyuse.getNumberOfProcessedFrames() - 1
                : lastFrame_ >= this.fyuse.getEndFrame());
    }

    /**
     * A negative frame means the thumbnail frame, or 0 when there is no fyuse. prevFileNo_ keeps
     * the exact value while visibleImageIndex_ gets its integer part: 12.7 gives 12. Velocity and
     * the filtered deltas are zeroed so the next reading starts from rest.
     */
    public void resetIMUInformationToFrame(float frame) {
        if (frame < 0) {
            if ( this.fyuse != null )
                frame = this.fyuse.getThumbnailIndex();
            else
                frame = 0;
        }
        referenceAttitude_ = null;
        if (state != null) {
            state.hasTarget_ = false;
            state.targetImageIndex_ = -1.0f;
            state.prevFileNo_ = (float) frame;
            state.visibleImageIndex_ = (int) frame;
            state.velocity_ = 0.0;
            state.prevDeltaPitch_ = 0.0;
            state.prevDeltaRoll_ = 0.0;
        }
        prevPitch_ = prevRoll_ = prevYaw_ = 0.0f;
        imuHasStabilized_ = false;
        prevSampleForStabilization_ = null;
    }

    /**
     * Cover-fit scale: if the image and the screen differ in orientation, the image sides are
     * swapped first. A 1080x1920 screen and a 1280x720 image give width 720 and height 1280, so
     * scale = max(1.5, 1.5) = 1.5, then multiplied by the tweening padding.
     */
    public float getScaleForImageSize(CGSize imageSize, CGSize screenSize) {
        final boolean backgroundIsLandscape = (screenSize.width > screenSize.height);
        final boolean imageIsLandscape = (imageSize.width > imageSize.height);
        final boolean isRotated = (imageIsLandscape != backgroundIsLandscape);
        final double imageWidth = isRotated ? imageSize.height : imageSize.width;
        final double imageHeight = isRotated ? imageSize.width : imageSize.height;

        // scale the image to the screen size and then apply any necessary tweening padding
        final float scale = Math.max((float) (screenSize.width / imageWidth), (float) (screenSize.height / imageHeight));
        return scale * getScaleToCoverArtifacts();
    }

    /**
     * The extra zoom applies only while tweening, so blended frames fill the screen; otherwise the
     * factor is 1.
     */
    public float getScaleToCoverArtifacts() {
        return (float) (shouldTweenFrames () ? GlobalConstants.g_SCALE_TO_COVER_TWEENING_ARTIFACTS : 1.0);
    }

    /**
     * Writes <filename>_<frame>.jpg at quality 100; any exception is only logged, and the stream
     * is flushed and closed with close errors ignored.
     */
    void saveToJpeg(String filename,Bitmap bmp , int savedToDiskFrameNumber) {
        FileOutputStream out = null;
        try {
            String outputFilename = filename+"_"+savedToDiskFrameNumber+".jpg";
            out = new FileOutputStream(outputFilename);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) { Log.v("Error", e.toString());}
        if (out != null) {
            try {
                out.flush();
                out.close();
            } catch (Throwable ignore) { }
        }
    }

    /**
     * Tweening needs all four: enabled, a blender loaded, a convex fyuse, and a recording made
     * with the back camera.
     */
    boolean shouldTweenFrames() {
        return tweeningEnabled && blender_available_ && this.fyuse.isConvex() && !this.fyuse.wasRecordedUsingFrontCamera();
    }

    /**
     * Wrap-around is used only when the fyuse is marked loop-closed and every frame is loaded.
     */
    boolean shouldLoopClose() {
        return loopClosed_ && hasAllFrames();
    }

    /**
     * A processed size of zero in either direction returns null without touching any extractor;
     * otherwise a null bitmap is passed so the extractor supplies one.
     */
    public FyuseImage getIntegerValuedImage(int frameNumber,
                                            boolean[] shouldFrameBeLoaded,
                                            int numberOfSlices, FyuseSliceVec slices) {

        FyuseImage result = null;
        FyuseSize size = fyuse.getProcessedSize();
        if (size.width != 0 && size.height != 0) {
            Bitmap image = null;
            result = getIntegerValuedImage(image, frameNumber, shouldFrameBeLoaded, numberOfSlices, slices, false);
        }
        return result;
    }

    public void setTweeningEnabled(boolean tweening_enabled) {
        tweeningEnabled = tweening_enabled;
    }

    /**
     * Decodes the file at filepath through the shared upload extractor, passing bitmap and the
     * target size through.
     */
    public Bitmap getImageForUpload(Bitmap bitmap, String filepath, int width, int height) {
        if (uploadJpegExtractor == null) {
            uploadJpegExtractor = new JPEGFrameExtractor();
        }
        return uploadJpegExtractor.getJpegFromPath(filepath, bitmap, width, height);
    }

    /**
     * Returns the image(s) to draw for the given (possibly fractional) frame number.
     * Fractional frames are blended from two neighbouring frames when tweening is enabled.
     * Returns null if nothing should be drawn now.
     */
    public FyuseImageBundle getImageBundle(float frameNumber, boolean[] shouldFrameBeLoaded) {
        // Snapping clamps the frame into the soft range, or wraps it when the loop closes; a
        // negative result means there is no valid frame.
        float frame = snapToNearestBounds(frameNumber, 0.0f);
        if (frame < 0) {
            return null;
        }
        // Tilts are recorded before the rate check, so every call is counted even when nothing is
        // drawn.
        kpiTracker.computeAndRecordTiltsForFyuse(fyuseId_, (int) frame,
                fyuse.getNumberOfProcessedFrames(), getNumberOfLoadedFrames(), tiltListener);
        if (!acquireRenderingLock()) {
            return null;
        }
        // processMotionData compares its new index against this to decide whether the image
        // changed.
        state.lastRenderedIndex_ = frame;

        // The frame counts as integer when it is within 0.001 of a whole number: 12.0005 loads
        // frame 12 alone.
        if (shouldTweenFrames() && !(Math.abs(frame - Math.round(frame)) < 0.001)) {
            BlendingInformation bi = blender_.queryBlendingInfoForFrameId(frame);
            // Without blend information for this frame, the nearest integer frame is shown on its
            // own, with the same hysteresis as the untweened path.
            if (bi == null) {
                int frameNumberInt = getIndexFromFloat(frame);
                FyuseImage image = getIntegerValuedImage(frameNumberInt, shouldFrameBeLoaded);
                return image == null ? null : new FyuseImageBundle(image, frameNumberInt);
            }

            boolean[] loaded0 = new boolean[1];
            boolean[] loaded1 = new boolean[1];
            // reuse the already loaded images if the pair is swapped
            if (bi.frame_id_0 == blendImg1Idx_ || bi.frame_id_1 == blendImg0Idx_) {
                tmpImgIdx_ = blendImg0Idx_;
                tmpImg_ = blendImg0_;
                blendImg0Idx_ = blendImg1Idx_;
                blendImg0_ = blendImg1_;
                blendImg1Idx_ = tmpImgIdx_;
                blendImg1_ = tmpImg_;
            }
            // Each slot is reloaded only when its frame number differs; a failed load returns null
            // at once, before a bundle is built.
            if (blendImg0Idx_ != bi.frame_id_0) {
                blendImg0_ = getIntegerValuedImage(bi.frame_id_0, loaded0);
                if (blendImg0_ == null) {
                    return null;
                }
                blendImg0Idx_ = bi.frame_id_0;
            }
            if (blendImg1Idx_ != bi.frame_id_1) {
                blendImg1_ = getIntegerValuedImage(bi.frame_id_1, loaded1);
                if (blendImg1_ == null) {
                    return null;
                }
                blendImg1Idx_ = bi.frame_id_1;
            }
            // Both images must be present before a bundle is built.
            if (blendImg0_ == null || blendImg1_ == null) {
                return null;
            }

            // the blending transforms are given for the processed size; adapt them to the loaded image size
            CGHelpers.CGAffineTransform scaleTransform = CGHelpers.CGAffineTransformMakeScale(
                    fyuse.getProcessedSize().width / blendImg0_.getWidth(),
                    fyuse.getProcessedSize().height / blendImg0_.getHeight());
            CGHelpers.CGAffineTransform t0 = CGHelpers.CGAffineTransformConcat(scaleTransform,
                    CGHelpers.CGAffineTransformConcat(bi.transform_0, CGHelpers.CGAffineTransformInvert(scaleTransform)));
            CGHelpers.CGAffineTransform t1 = CGHelpers.CGAffineTransformConcat(scaleTransform,
                    CGHelpers.CGAffineTransformConcat(bi.transform_1, CGHelpers.CGAffineTransformInvert(scaleTransform)));

            // Image 0 and image 1 carry their own weight and transform, and the renderer draws
            // both.
            FyuseImageBundle bundle = new FyuseImageBundle();
            bundle.image0 = blendImg0_;
            bundle.alpha0 = bi.alpha_0;
            bundle.trans0 = t0;
            bundle.image1 = blendImg1_;
            bundle.alpha1 = bi.alpha_1;
            bundle.trans1 = t1;
            bundle.idx0 = bi.frame_id_0;
            bundle.idx1 = bi.frame_id_1;
            return bundle;
        }

        // Integer path: getIndexFromFloat keeps the current frame for small moves, and the loaded
        // image is stored as image 0 so a later blend can reuse it.
        int frameNumberInt = getIndexFromFloat(frame);
        blendImg0_ = getIntegerValuedImage(frameNumberInt, shouldFrameBeLoaded);
        if (blendImg0_ == null) {
            return null;
        }
        blendImg0Idx_ = frameNumberInt;
        return new FyuseImageBundle(blendImg0_, frameNumberInt);
    }

    /**
     * Clamps the frame to the soft range, then uses the first passed slice that contains it. For
     * an unloaded slice it clears the flag and returns dst unchanged. Otherwise the extractor
     * fills dst using the frame's offset within the slice: frame 75 in slice 60-119 reads entry
     * 15. The flags in extractorIsLoaded_ must line up with sliceVector.
     */
    public byte[] getYUVbytes(byte[] dst,int frameNumber,
                              boolean[] shouldFrameBeLoaded,
                              int numberOfSlices, FyuseSliceVec sliceVector) {

        shouldFrameBeLoaded[0] = true;
        if (frameNumber < getSoftFirstFrame()) {
            frameNumber = getSoftFirstFrame();
        }
        if (frameNumber > getSoftLastFrame()) {
            frameNumber = getSoftLastFrame();
        }
        if (fyuse.getNumberOfSlices() == 0)
            fyuse.updateWithDefaultSlices();

        for (int idx = 0; idx < numberOfSlices; idx++) {
            FyuseSlice si = sliceVector.get(idx);
            if ((frameNumber >= si.getStart_frame()) && (frameNumber <= si.getEnd_frame())) {
                if (!extractorIsLoaded_.get(idx)) { // not loaded?
                    DLog.i("getImage", "frame will NOT be loaded!");
                    shouldFrameBeLoaded[0] = false;
                } else {
                    JPEGFrameExtractor ve = this.videoExtractors_.get(idx);
                    String filepath = IOHelper.getFyuseDirectory()
                            + File.separator + fyuseId_ + File.separator
                            + FyuseDescriptor.nameOfCompressedImage(frameNumber, DpaWorkItem.Resolution.HIGH);
                    dst = ve.getImage(filepath,dst,frameNumber - si.getStart_frame(), (int) fyuse.getProcessedSize().width, (int) fyuse.getProcessedSize().height);
                }
                break;
            }
        }
        return dst;
    }

    public FyuseImage getIntegerValuedImage(NativeImage image, int frameNumber,boolean[] shouldFrameBeLoaded) {
        return getIntegerValuedImage(image, frameNumber, shouldFrameBeLoaded,false);
    }

    /**
     * Loads a frame from native image files. Outside local mode, fullscreen tries HIGH then LOW
     * and the feed tries LOW then HIGH; if neither exists it returns null. Local mode reads only
     * the HIGH file from directoryName_. When decoding fails, the passed image is wrapped instead,
     * and with no item the result is null. On the main thread it only logs a warning.
     */
    public FyuseImage getIntegerValuedImage(NativeImage image, int frameNumber,boolean[] shouldFrameBeLoaded,boolean forceLoad) {
        FyuseImage result = null;

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            DLog.w("UITHREAD", "getIntegerValuedImage - NATIVE | Warning: This function should not be getting called on the main thread!");
        }

        for (int idx = 0; idx < fyuse.getNumberOfSlices(); idx++) {
            FyuseSlice si = fyuse.getSlice(idx);
            if ((frameNumber < si.getStart_frame()) || (frameNumber > si.getEnd_frame())) {
                continue;
            }

            break;
        }

        if (this.item != null) {
            if (!isLocal) {
                String filePath = null;
                if (isFullscreen) {
                    filePath = this.item.pathToNativeImage(frameNumber, DpaWorkItem.Resolution.HIGH);
                    if (!new File(filePath).exists()) {
                        filePath = this.item.pathToNativeImage(frameNumber, DpaWorkItem.Resolution.LOW);
                        if (!new File(filePath).exists()) {
                            return result;
                        }
                    }
                } else {
                    filePath = this.item.pathToNativeImage(frameNumber, DpaWorkItem.Resolution.LOW);
                    if (!new File(filePath).exists()) {
                        filePath = this.item.pathToNativeImage(frameNumber, DpaWorkItem.Resolution.HIGH);
                    }
                    if (!new File(filePath).exists()) {
                        return result;
                    }
                }

                NativeImage newImage = NativeImage.loadNativeImageFromFile(filePath);
                if (newImage != null) {
                    result = new FyuseImage(newImage);
                }
                else {
                    DLog.w("FyuseViewer", "request to load nonexistent fyuse image " + filePath);
                    if (image != null) result = new FyuseImage(image);
                }
            }
            else {
                String filePath = directoryName_ + File.separator + FyuseDescriptor.nameOfNativeImage(frameNumber,DpaWorkItem.Resolution.HIGH);

                NativeImage newImage = NativeImage.loadNativeImageFromFile(filePath);
                if (newImage != null) {
                    result = new FyuseImage(newImage);
                }
                else {
                    DLog.w("FyuseViewer", "request to load nonexistent fyuse image " + filePath);
                    if (image != null) result = new FyuseImage(image);
                }
            }
        }

        return result;
    }

    /**
     * Goes through every passed slice that contains the frame and does not stop at the first one,
     * so with overlapping slices the bitmap from the last one is returned. Missing extractors are
     * opened on demand from the cache path. The result is null when no bitmap came back.
     */
    public FyuseImage getIntegerValuedImage(Bitmap bitmap, int frameNumber,
                                            boolean[] shouldFrameBeLoaded,
                                            int numberOfSlices, FyuseSliceVec slices,boolean forceLoad) {
        for (int idx = 0; idx < numberOfSlices; idx++) {
            FyuseSlice si = slices.get(idx);
            String filePath = "";
            if ((frameNumber >= si.getStart_frame()) &&
                    (frameNumber <= si.getEnd_frame())) {
                if (videoExtractors_!= null && idx < videoExtractors_.size()) {
                    JPEGFrameExtractor ve = videoExtractors_.get(idx);
                    if (ve == null && item != null) {
                        this.createExtractorForSlice(item.pathToCache(),idx);
                        ve = videoExtractors_.get(idx);
                    }
                    if (ve != null)
                        bitmap = ve.getImage(idx,bitmap, filePath, frameNumber, true, (int) fyuse.getProcessedSize().width, (int) fyuse.getProcessedSize().height,forceLoad);
                }
            }
        }
        FyuseImage result = bitmap != null ? new FyuseImage(bitmap) : null;
        return result;
    }

   public FyuseImage getIntegerValuedImage(Bitmap bitmap, int frameNumber,boolean[] shouldFrameBeLoaded) {
       return getIntegerValuedImage(bitmap, frameNumber, shouldFrameBeLoaded, false);
   }

    /**
     * JPEG path: finds the first slice containing the frame, picks the compressed file in the same
     * resolution order as the native loader, and decodes it through that slice's extractor, which
     * is opened on demand. A missing file or a null bitmap returns null; success sets the flag.
     * With no item, filePath stays empty. If no slice covers the frame, the passed bitmap is
     * wrapped unchanged.
     */
    public FyuseImage getIntegerValuedImage(Bitmap bitmap, int frameNumber,boolean[] shouldFrameBeLoaded,boolean forceLoad) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            DLog.w("UITHREAD", "getIntegerValuedImage - JPEG | Warning: This function should not be getting called on the main thread!");
        }
        if (fyuse.getNumberOfSlices() == 0)
            fyuse.updateWithDefaultSlices();
        for (int idx = 0; idx < fyuse.getNumberOfSlices(); idx++) {
            FyuseSlice si = fyuse.getSlice(idx);
            String filePath = "";
            if ((frameNumber >= si.getStart_frame()) &&
                    (frameNumber <= si.getEnd_frame())) {
                if (videoExtractors_!= null && idx < videoExtractors_.size()){

                    if (item != null) {
                        if (!isLocal) {
                            if (isFullscreen) {
                                filePath = item.pathToCompressedImage(frameNumber, DpaWorkItem.Resolution.HIGH);
                                if (!new File(filePath).exists()) {
                                    filePath = item.pathToCompressedImage(frameNumber, DpaWorkItem.Resolution.LOW);
                                    if (!new File(filePath).exists()) {
                                        DLog.e("FyuseViewer", "File not found! Path: " + filePath);
                                        return null;
                                    }
                                }

                            } else {
                                filePath = item.pathToCompressedImage(frameNumber, DpaWorkItem.Resolution.LOW);
                                if (!new File(filePath).exists()) {
                                    filePath = item.pathToCompressedImage(frameNumber, DpaWorkItem.Resolution.HIGH);
                                    if (!new File(filePath).exists()) {
                                        DLog.e("FyuseViewer", "File not found! Path: " + filePath);
                                        return null;
                                    }
                                }
                            }
                        } else {
                            // Local mode joins directoryName_ with the item's compressed-image
                            // path for HIGH resolution and does not check that the file exists.
                            filePath = directoryName_ + File.separator + item.pathToCompressedImage(frameNumber, DpaWorkItem.Resolution.HIGH);
                        }
                    }

                    JPEGFrameExtractor ve = videoExtractors_.get(idx);
                    if (ve == null && item != null) {
                        this.createExtractorForSlice(item.pathToCache(),idx);
                        ve = videoExtractors_.get(idx);
                    }
                    if (ve != null)
                        bitmap = ve.getImage(idx,bitmap, filePath, frameNumber, true, (int) fyuse.getProcessedSize().width, (int) fyuse.getProcessedSize().height,forceLoad);
                }
                if ( bitmap == null )
                    return null;
                shouldFrameBeLoaded[0] = true;
                break;
            }
        }
        FyuseImage result = new FyuseImage(bitmap);
        return result;
    }

    /**
     * Span of the soft range, last minus first without +1 (0..119 gives 119), capped by the
     * processed-frame count when that count is positive; this is what the tilt tracker receives.
     */
    private int getNumberOfLoadedFrames() {
        int nFrames = getSoftLastFrame() - getSoftFirstFrame();
        if (fyuse != null && fyuse.getNumberOfProcessedFrames() > 0) {
            nFrames = Math.min(nFrames, fyuse.getNumberOfProcessedFrames());
        }
        return nFrames;
    }

    /**
     * Prints the cached frame numbers from least to most recently used.
     */
    void printQueue(String name) {
        String str = "[";
        for (int i = 0; i < cachePriority.length; ++i) {
            str += idxCache[cachePriority[i]];
            str += ",";
        }
        str += "]";
        Log.i("queue", name + ": " + str);
    }

    /**
     * Shifts every other slot forward in its order and puts the given slot last: priorities [0, 1]
     * with slot 0 become [1, 0].
     */
    void addToPriorityQueue(int idxInIdxCache) {
// add at the back of priority queue, unless it's already there
        int tgtIdx = 0;
        for (int i=0; i<cacheSize; ++i) {
            if (cachePriority[i] != idxInIdxCache) {
                cachePriority[tgtIdx] = cachePriority[i];
                ++tgtIdx;
            }
        }
        cachePriority[cacheSize-1] = idxInIdxCache;
    }

    /**
     * The compressed JPEG path is used when there is no item or when neither native file for the
     * frame exists.
     */
    public boolean useCompressionPathForFrame(int frameNumber) {
        return item == null
                || (!new File(item.pathToNativeImage(frameNumber, DpaWorkItem.Resolution.HIGH)).exists()
                && !new File(item.pathToNativeImage(frameNumber, DpaWorkItem.Resolution.LOW)).exists());
    }

    public void displayProfileTimers() {
        DLog.i(TAG,"PROFILE " + readImageNativePathLow.toString(true));
        DLog.i(TAG,"PROFILE " + readImageNativePathHigh.toString(true));
        DLog.i(TAG,"PROFILE " + readUncompressImageRGBAPathLow.toString(true));
        DLog.i(TAG,"PROFILE " + readUncompressImageRGBAPathHigh.toString(true));
    }

    public FyuseImage getIntegerValuedImage(int frameNumber,boolean[] shouldFrameBeLoaded) {
        return getIntegerValuedImage(frameNumber,shouldFrameBeLoaded,false);
    }

    /**
     * Picks the loader per frame. The compressed path returns null when the processed size is
     * zero; the native path is called without forceLoad.
     */
    public FyuseImage getIntegerValuedImage(int frameNumber,boolean[] shouldFrameBeLoaded,boolean forceLoad) {
        FyuseImage result = null;
        boolean useCompressionPath = this.useCompressionPathForFrame(frameNumber);
        if (useCompressionPath) {
            FyuseSize size = fyuse.getProcessedSize();

            if (size.width != 0 && size.height != 0) {
                Bitmap image = null;
                result = getIntegerValuedImage(image, frameNumber, shouldFrameBeLoaded,forceLoad);
            }

        } else {
            NativeImage image = null;
            result = getIntegerValuedImage(image, frameNumber, shouldFrameBeLoaded);
        }
        return result;
    }

    public float processMotionData(MotionData motionManager,CGPoint parallax) {
        return processMotionData(motionManager,parallax,null);
    }

    /**
     * handles the translation of motion data to the underlying images
     * Note: the parallax data should be interpreted as a delta
     * @param parallax on device parallax using updates mechanism
     * @return the image index to display, or -1 if no update is needed
     */
    public float processMotionData(MotionData motionManager,CGPoint parallax,UpdateInformation updateInfo) {

        // The flags are cleared first so every early return reports "nothing to update".
        if (updateInfo!= null) {
            updateInfo.shouldUpdateImage = false;
            updateInfo.shouldUpdateTransform = false;
        }

        float new_file_no = -1f;
        float old_file_idx;
// if motion is disabled because the user has swiped, just quit
        if (!motionEnabled){
            return -1.0f;
        }

        if (lastFrame_ == 0) return -1.0f; // quit if we can't even do anything yet

        // Reached only past the early returns, so a disabled or empty viewer leaves the caller's
        // parallax untouched.
        parallax.x = parallax.y = 0.0f;

        double delta_pitch_raw = 0, delta_roll_raw = 0;
        long currentTime = System.currentTimeMillis();
        long eventTime = motionManager.rotationTimestampNS;
        // Seconds since the previous reading, from nanosecond timestamps.
        final double timediff = NS2S*(eventTime - lastIMUReadingTime_);
// rather than just taking the unbound rotation values, apply a LPF to each component
// to get better results
// also take a max timediff, so that if we pause for a long time, we don't then suddenly
// have a ton of motion quickly coming in

        if (motionManager.updateInterval < 0.01) motionManager.updateInterval = 0.01;
        double timeDiffMax = 5.0f * motionManager.updateInterval;

        double actualTimediff = Math.min(timediff, timeDiffMax);

        // Rates of magnitude 0.035 or less count as zero. A pitch rate of 0.5 over 0.02 s adds
        // 0.01.
        if (Math.abs(motionManager.rotation.pitch) > minGyro)
            delta_pitch_raw = motionManager.rotation.pitch * actualTimediff;
        if (Math.abs(motionManager.rotation.roll) > minGyro)
            delta_roll_raw = motionManager.rotation.roll * actualTimediff;

        // Equal-weight average with the previous filtered delta: previous 0.01 and raw 0.03 give
        // 0.02.
        final double motionLPFParam = 0.5f;
        double delta_pitch = motionLPFParam * state.prevDeltaPitch_ + (1.0f - motionLPFParam) * delta_pitch_raw;
        double delta_roll = motionLPFParam * state.prevDeltaRoll_ + (1.0f - motionLPFParam) * delta_roll_raw;
        state.prevDeltaPitch_ = delta_pitch;
        state.prevDeltaRoll_ = delta_roll;
        lastIMUReadingTime_ = eventTime;

// rotate the image directions to branch on whether or not we're taking data from a landscape or a portrait phone
        double newpitch = delta_pitch, newroll = delta_roll;

        // The rotation applies only when the fyuse gravity is mostly horizontal. The a, b, c, d
        // matrix mixes roll and pitch; a rotation by pi negates both.
        if (this.rotateWithGravity || GlobalConstants.g_SHOULD_ROTATE_LANDSCAPE_CANONICAL) {
            if (Math.abs(this.fyuse.getGravityX()) > Math.abs(this.fyuse.getGravityY())) {
                if (this.gravityOrientation_  == null)
                    this.recomputeGravityOrientation();
                if (this.gravityOrientation_  != null) {
                    newroll = this.gravityOrientation_.a * delta_roll + this.gravityOrientation_.b * delta_pitch;
                    newpitch = this.gravityOrientation_.c * delta_roll
                            + this.gravityOrientation_.d * delta_pitch;
                }
            }
        }
        delta_roll = newroll;
        delta_pitch = newpitch;

// we need to first "unfilter" the parallax we're currently at, add the gyro's raw parallax delta,
// then re-filter it to get new parallax
        if (unfilteredParallax == null)
            unfilteredParallax = new CGPoint(0,0);
        unfilteredParallax.x = prevParallaxX_;
        unfilteredParallax.y = prevParallaxY_;
        unfilterParallaxX(unfilteredParallax);
        // Roll drives x with the sign flipped, and pitch drives y unchanged.
        final float deltaParallaxX = -thetaToParallax(delta_roll);
        final float deltaParallaxY =  thetaToParallax(delta_pitch);
        parallax.x = unfilteredParallax.x + deltaParallaxX;
        parallax.y = unfilteredParallax.y + deltaParallaxY;

// crop the parallax (we can't cap it to the new range until after the LPF)
        if (tempParallax == null)
            tempParallax = new CGPoint(0,0);
        // Crop, then filter, then rescale, which keeps the output vector no longer than
        // g_MAX_PARALLAX.
        tempParallax.x = parallax.x;
        tempParallax.y = parallax.y;
        cropParallaxX(tempParallax, false);
        filterParallaxX(tempParallax);
        rescaleParallaxX(tempParallax);
        parallax.x = tempParallax.x;
        parallax.y = tempParallax.y;

        // A transform update is flagged when either axis moves more than 0.1, or on the first
        // reading after a reset.
        final double PARALLAX_DELTA = 0.1;
        if (Math.max(Math.abs(parallax.x - prevParallaxX_),
                Math.abs(parallax.y - prevParallaxY_)) > PARALLAX_DELTA
                || lastDrawTime_ == 0) {
            if (updateInfo != null) {
                updateInfo.shouldUpdateTransform = true;
            }
        }
        prevParallaxX_ = parallax.x;
        prevParallaxY_ = parallax.y;

// compute the direction

        final double delta_dir = this.fyuse.getIMUDirectionX() * delta_roll
                + this.fyuse.getIMUDirectionY() * delta_pitch;

// get displacement in images and add it to the current file number
        float file_no = thetaToFrameJump(delta_dir);
        final double currentTimeInSeconds = currentTime / 1000.0;
        updateVelocityWithDelta(file_no, currentTimeInSeconds);
        new_file_no = file_no + state.prevFileNo_;

// do we need to wrap back?
        if (!shouldLoopClose()) {
            new_file_no = snapToNearestBounds(new_file_no, 0.0f);
        }
        // The old index is the last one getImageBundle drew, not the last one returned here.
        old_file_idx = state.lastRenderedIndex_;
        state.prevFileNo_ = new_file_no;

        float new_file_idx;
        // When tweening the index stays fractional; otherwise getIndexFromFloat turns it into a
        // whole frame with hysteresis.
        boolean shouldTween = this.shouldTweenFrames();
        if (shouldTween) {
            new_file_idx = new_file_no;
        } else {
            new_file_idx = getIndexFromFloat(new_file_no); //snap to an integer value
        }
// decide which image is shown, stepping towards the target image
        if (Math.abs(new_file_idx - state.targetImageIndex_) > 0.01
                || !state.hasTarget_) {

            // First decision after a reset: jump straight there. It is reported only if it differs
            // from the last drawn frame and drawing has already started.
            if (state.visibleImageIndex_ < 0) {
                state.visibleImageIndex_ = snapToNearestBounds(new_file_idx, 0.0f);
                if (old_file_idx != state.visibleImageIndex_ && lastDrawTime_ > 0) {
                    if ( updateInfo != null )
                            updateInfo.shouldUpdateImage = true;
                    return state.visibleImageIndex_;
                }
                else
                    return -1.0f; // no update
            } else {

                state.targetImageIndex_ = new_file_idx;
                state.hasTarget_ = true;

                // Example: visible 10 and new 22 give ceil(12/5) = 3 steps of 4 frames each.
                int numTweenSteps =
                        (int) Math.min(Math.ceil(Math.abs(new_file_idx - state.visibleImageIndex_) /
                                MAX_SKIP_BEFORE_TWEENING), MAX_TWEENING_FRAMES);
                state.stepSizeTowardsTargetImageIndex_ =
                        Math.abs(new_file_idx - state.visibleImageIndex_) / numTweenSteps;
            }
        }
        // Without tweening the step is rounded up to whole frames: 2.4 becomes 3.
        if (!shouldTween) {
            state.stepSizeTowardsTargetImageIndex_ = (int)Math.ceil(state.stepSizeTowardsTargetImageIndex_);
        }

        // Moves one step toward the target without overshooting: visible 10, target 22, step 4
        // gives 14.
        if (state.hasTarget_) {
            if (state.visibleImageIndex_ < state.targetImageIndex_) {
                state.visibleImageIndex_ += Math.min(state.stepSizeTowardsTargetImageIndex_,
                        (float)(state.targetImageIndex_ - state.visibleImageIndex_));
            } else if (state.visibleImageIndex_ > state.targetImageIndex_) {
                state.visibleImageIndex_ -= Math.min(state.stepSizeTowardsTargetImageIndex_,
                        (float)(state.visibleImageIndex_ - state.targetImageIndex_));
            }

// now apply normal snapping in the case of reach the boundary, or hitting the target
            if (!frameIsInBounds(state.visibleImageIndex_)) {
                state.visibleImageIndex_ = snapToNearestBounds(state.visibleImageIndex_, 0.0f);
                state.prevFileNo_ = state.visibleImageIndex_;
                state.targetImageIndex_ =  snapToNearestBounds(state.targetImageIndex_, 0.0f); // need to re-snap the target
            }
            // Within 0.05 of the target it lands exactly on it and the target is cleared.
            if (Math.abs(state.visibleImageIndex_ - state.targetImageIndex_) <
                    0.05) {
// if we're almost at the end, set visibleImageIndex to targetImageIndex
                state.visibleImageIndex_ = state.targetImageIndex_;
                state.hasTarget_ = false;
            }

            if (shouldTweenFrames()) {
                if (!shouldTween) {
// if we should not be tweening, but we were, go back to snapping to the closest integer
                    if (state.wasTweening_) {
                        state.visibleImageIndex_ = snapFromTweening(state.visibleImageIndex_);
                        state.prevFileNo_ = state.visibleImageIndex_;
                        state.wasTweening_ = false;
                    }
                    state.visibleImageIndex_ = (int) Math.round(state.visibleImageIndex_);
                } else {
                    state.wasTweening_ = true;
                }
            }
            // the lastDrawTime_ check makes sure we get at least one update after a reset
            if (Math.abs(old_file_idx - state.visibleImageIndex_) > 0.01 || lastDrawTime_ == 0 ) {
                if ( updateInfo != null ) {
                    updateInfo.shouldUpdateImage = true;
                }
                return state.visibleImageIndex_;
            } else {
                return -1.0f; // no update
            }
        } else {
            return -1.0f; //signal that we haven't figured out what frame we're on
        }
    }

    /**
     * Ends a swipe that has gone quiet: last event at 5000 ms and now 6200 ms gives 1.2 s > 1 s,
     * so endSwipe runs and motion is re-enabled. Returns the resulting motionEnabled.
     */
    public boolean checkForReEnablingMotion() {
// check whether swipes are finished; they're only finished if
// no swipe event has arrived for 1s or longer
        if (currentlyInSwipe_ && lastSwipeReadingTime_ > 0) {
            long currentTime = System.currentTimeMillis();
            if (1E-3 * (currentTime - lastSwipeReadingTime_ )> MAX_TIME_BETWEEN_SWIPE_EVENTS) {
                endSwipe();
            }
        }
        return motionEnabled;
    }

    /**
     * Same as the MotionData variant, but reads the sensor values from the motion packet
     * and re-enables motion first if a swipe has timed out.
     * @return the image index to display, or -1 if no update is needed
     */
    public float processMotionData(MotionManager.MotionPacket motionPacket,CGPoint parallax,
                                   UpdateInformation updateInfo) {

        if (updateInfo!= null) {
            updateInfo.shouldUpdateImage = false;
            updateInfo.shouldUpdateTransform = false;
        }

        float new_file_no = -1f;
        float old_file_idx;
// if motion is disabled because the user has swiped, just quit
        checkForReEnablingMotion();
        if (!motionEnabled){
            return -1.0f;
        }

        if (lastFrame_ == 0) return -1.0f; // quit if we can't even do anything yet

        parallax.x = parallax.y = 0.0f;

        double delta_pitch_raw = 0, delta_roll_raw = 0;
        long currentTime = System.currentTimeMillis();
        long eventTime = MotionManager.MotionPacket.timestamp;
        final double timediff = NS2S*(eventTime - lastIMUReadingTime_);
// apply a LPF to each rotation component and cap the time step,
// so that a long pause does not turn into a sudden large motion

        if (MotionManager.MotionPacket.interval < 0.01) MotionManager.MotionPacket.interval = 0.01;
        double timeDiffMax = 5.0f * MotionManager.MotionPacket.interval;

        double actualTimediff = Math.min(timediff, timeDiffMax);

        if (Math.abs(MotionManager.MotionPacket.pitch) > minGyro)
            delta_pitch_raw = MotionManager.MotionPacket.pitch * actualTimediff;
        if (Math.abs(MotionManager.MotionPacket.roll) > minGyro)
            delta_roll_raw = MotionManager.MotionPacket.roll * actualTimediff;

        final double motionLPFParam = 0.5f;
        double delta_pitch = motionLPFParam * state.prevDeltaPitch_ + (1.0f - motionLPFParam) * delta_pitch_raw;
        double delta_roll = motionLPFParam * state.prevDeltaRoll_ + (1.0f - motionLPFParam) * delta_roll_raw;
        state.prevDeltaPitch_ = delta_pitch;
        state.prevDeltaRoll_ = delta_roll;
        lastIMUReadingTime_ = eventTime;

// rotate the image directions to branch on whether or not we're taking data from a landscape or a portrait phone
        double newpitch = delta_pitch, newroll = delta_roll;

        if (this.rotateWithGravity || GlobalConstants.g_SHOULD_ROTATE_LANDSCAPE_CANONICAL) {
            if (Math.abs(this.fyuse.getGravityX()) > Math.abs(this.fyuse.getGravityY())) {
                if (this.gravityOrientation_  == null)
                    this.recomputeGravityOrientation();
                if (this.gravityOrientation_  != null) {
                    newroll = this.gravityOrientation_.a * delta_roll + this.gravityOrientation_.b * delta_pitch;
                    newpitch = this.gravityOrientation_.c * delta_roll
                            + this.gravityOrientation_.d * delta_pitch;
                }
            }
        }
        delta_roll = newroll;
        delta_pitch = newpitch;

// "unfilter" the current parallax, add the gyro's raw parallax delta, then re-filter it
        if (unfilteredParallax == null)
            unfilteredParallax = new CGPoint(0,0);
        unfilteredParallax.x = prevParallaxX_;
        unfilteredParallax.y = prevParallaxY_;
        unfilterParallaxX(unfilteredParallax);
        final float deltaParallaxX = -thetaToParallax(delta_roll);
        final float deltaParallaxY =  thetaToParallax(delta_pitch);
        parallax.x = unfilteredParallax.x + deltaParallaxX;
        parallax.y = unfilteredParallax.y + deltaParallaxY;

// crop the parallax (we can't cap it to the new range until after the LPF)
        if (tempParallax == null)
            tempParallax = new CGPoint(0,0);
        tempParallax.x = parallax.x;
        tempParallax.y = parallax.y;
        cropParallaxX(tempParallax, false);
        filterParallaxX(tempParallax);
        rescaleParallaxX(tempParallax);
        parallax.x = tempParallax.x;
        parallax.y = tempParallax.y;

        final double PARALLAX_DELTA = 0.1;
        if (Math.max(Math.abs(parallax.x - prevParallaxX_),
                Math.abs(parallax.y - prevParallaxY_)) > PARALLAX_DELTA
                || lastDrawTime_ == 0) {
            if (updateInfo != null) {
                updateInfo.shouldUpdateTransform = true;
            }
        }
        prevParallaxX_ = parallax.x;
        prevParallaxY_ = parallax.y;

// compute the direction

        final double delta_dir = this.fyuse.getIMUDirectionX() * delta_roll
                + this.fyuse.getIMUDirectionY() * delta_pitch;

// get displacement in images and add it to the current file number
        float file_no = thetaToFrameJump(delta_dir);
        final double currentTimeInSeconds = currentTime / 1000.0;
        updateVelocityWithDelta(file_no, currentTimeInSeconds);
        new_file_no = file_no + state.prevFileNo_;

// do we need to wrap back?
        if (!shouldLoopClose()) {
            new_file_no = snapToNearestBounds(new_file_no, 0.0f);
        }
        old_file_idx = state.lastRenderedIndex_;
        state.prevFileNo_ = new_file_no;

        float new_file_idx;
        boolean shouldTween = this.shouldTweenFrames();
        if (shouldTween) {
            new_file_idx = new_file_no;
        } else {
            new_file_idx = getIndexFromFloat(new_file_no); //snap to an integer value
        }
// decide which image is shown, stepping towards the target image
        if (Math.abs(new_file_idx - state.targetImageIndex_) > 0.01
                || !state.hasTarget_) {

            if (state.visibleImageIndex_ < 0) {
                state.visibleImageIndex_ = snapToNearestBounds(new_file_idx, 0.0f);
                if (old_file_idx != state.visibleImageIndex_ && lastDrawTime_ > 0) {
                    if ( updateInfo != null )
                            updateInfo.shouldUpdateImage = true;
                    return state.visibleImageIndex_;
                }
                else
                    return -1.0f; // no update
            } else {

                state.targetImageIndex_ = new_file_idx;
                state.hasTarget_ = true;

                int numTweenSteps =
                        (int) Math.min(Math.ceil(Math.abs(new_file_idx - state.visibleImageIndex_) /
                                MAX_SKIP_BEFORE_TWEENING), MAX_TWEENING_FRAMES);
                state.stepSizeTowardsTargetImageIndex_ =
                        Math.abs(new_file_idx - state.visibleImageIndex_) / numTweenSteps;
            }
        }
        if (!shouldTween) {
            state.stepSizeTowardsTargetImageIndex_ = (int)Math.ceil(state.stepSizeTowardsTargetImageIndex_);
        }

        if (state.hasTarget_) {
            if (state.visibleImageIndex_ < state.targetImageIndex_) {
                state.visibleImageIndex_ += Math.min(state.stepSizeTowardsTargetImageIndex_,
                        (float)(state.targetImageIndex_ - state.visibleImageIndex_));
            } else if (state.visibleImageIndex_ > state.targetImageIndex_) {
                state.visibleImageIndex_ -= Math.min(state.stepSizeTowardsTargetImageIndex_,
                        (float)(state.visibleImageIndex_ - state.targetImageIndex_));
            }

// now apply normal snapping in the case of reach the boundary, or hitting the target
            if (!frameIsInBounds(state.visibleImageIndex_)) {
                state.visibleImageIndex_ = snapToNearestBounds(state.visibleImageIndex_, 0.0f);
                state.prevFileNo_ = state.visibleImageIndex_;
                state.targetImageIndex_ =  snapToNearestBounds(state.targetImageIndex_, 0.0f); // need to re-snap the target
            }
            if (Math.abs(state.visibleImageIndex_ - state.targetImageIndex_) <
                    0.05) {
// if we're almost at the end, set visibleImageIndex to targetImageIndex
                state.visibleImageIndex_ = state.targetImageIndex_;
                state.hasTarget_ = false;
            }

            if (shouldTweenFrames()) {
                if (!shouldTween) {
// if we should not be tweening, but we were, go back to snapping to the closest integer
                    if (state.wasTweening_) {
                        state.visibleImageIndex_ = snapFromTweening(state.visibleImageIndex_);
                        state.prevFileNo_ = state.visibleImageIndex_;
                        state.wasTweening_ = false;
                    }
                    state.visibleImageIndex_ = (int) Math.round(state.visibleImageIndex_);
                } else {
                    state.wasTweening_ = true;
                }
            }
            // the lastDrawTime_ check makes sure we get at least one update after a reset
            if (Math.abs(old_file_idx - state.visibleImageIndex_) > 0.01 || lastDrawTime_ == 0 ) {
                if ( updateInfo != null ) {
                    updateInfo.shouldUpdateImage = true;
                }
                return state.visibleImageIndex_;
            } else {
                return -1.0f; // no update
            }
        } else {
            return -1.0f; //signal that we haven't figured out what frame we're on
        }
    }

    /**
     * With rotateWithGravity this is the image orientation; otherwise a fullscreen orientation of
     * 180 gives 90 and any other value gives -90.
     */
    public int getOrientation() {
        return this.rotateWithGravity ?
                this.fyuse.getImageOrientation()
                :
        (this.fyuse.getFullScreenOrientation() == 180 ?
                90
                :
                -90);
    }

    /**
     * Motion is switched off while state is replaced and then restored to its prior value; no lock
     * is taken.
     */
    void setState(FyuseViewerState st) {
        boolean mEn = motionEnabled;
        motionEnabled = false; // disable motion while we do this
        state = st;
        motionEnabled = mEn;
    }

    /**
     * Leaves a fractional frame in the direction of travel: 12.3 with negative velocity gives 12,
     * with zero or positive velocity gives 13.
     */
    public int snapFromTweening(float frameNumber) {
        return  (state.velocity_ < 0)
                ? (int) Math.floor(frameNumber)
                : (int) Math.ceil(frameNumber);
    }

    /**
     * processSwipe checks only HAS_STARTED and HAS_ENDED; any other value is handled as a
     * mid-gesture event.
     */
    public enum GestureState {
        HAS_STARTED,
        HAS_ENDED,
        INVALID
    }

    public float processSwipe(View sender, GestureState gestureState, CGPoint translatedPoint,CGPoint parallax) {
        return processSwipe(sender,gestureState,translatedPoint,parallax,null);
    }

    /**
     * computes the image index from the swipe event. Returns -1 in case of an index which needs no update yet.
     * @param gestureState : state of the underlying gesture event, has started, has ended
     * @return the image index to display, or -1
     */
    public float processSwipe(View sender, GestureState gestureState, //Gesture State:start and end of a swipe
                                                                      CGPoint translatedPoint, //current x,y pos of the touch
                                                                      CGPoint parallax, // output
                                                                      UpdateInformation updateInfo) { // output

        float new_file_no, delta_swipe;

        if (lastFrame_ == 0) return -1.0f; // don't do anything if we haven't loaded any frames

        long currentTime = System.currentTimeMillis();
// check whether swipes are finished; they're only finished if no swipe event
// has arrived for 1s or longer
        if ((lastSwipeReadingTime_ > 0) &&
                (1E-3*(currentTime - lastSwipeReadingTime_) > MAX_TIME_BETWEEN_SWIPE_EVENTS))
            endSwipe();

        lastSwipeReadingTime_ = currentTime;

// disable motion when swiping
        if (gestureState == GestureState.HAS_STARTED) {
            motionEnabled = false;
            state.prevPoint_.x = state.prevPoint_.y = 0; // reset prevPoint so we don't have crazy velocity
            state.hasTarget_ = false;
        }

        boolean swipeJustStarted = false;
        // The first event of a swipe cancels a pending long press on the view, whether or not it
        // is marked HAS_STARTED.
        if (!currentlyInSwipe_) {
            swipeJustStarted = true;
            sender.cancelLongPress();
        }
        currentlyInSwipe_ = true;

        // Width used by getSwipeMultiplier to turn pixels into frames.
        viewWidth_ = sender.getWidth();
        referenceAttitude_ = null; // clear the reference attitude

        prevPitch_ = prevRoll_ = prevYaw_ = 0.0f;

        if (updateInfo != null) {
            updateInfo.shouldUpdateImage = false;
            updateInfo.shouldUpdateTransform = false;
        }

        // reverse direction of the swipe (so it matches images, roughly)
        translatedPoint.x *= -1;
        translatedPoint.y *= -1;

        // rotate the image swipe directions to branch on whether or not we're taking data from a landscape or a portrait phone
        if ((this.rotateWithGravity || GlobalConstants.g_SHOULD_ROTATE_LANDSCAPE_CANONICAL) &&
                (Math.abs(this.fyuse.getGravityX()) > Math.abs(this.fyuse.getGravityY()))) {
            if (this.gravityOrientation_  == null)
                this.recomputeGravityOrientation();
            if (this.gravityOrientation_  != null) {
                float newx = (float)(this.gravityOrientation_.a * translatedPoint.x
                        + this.gravityOrientation_.b * translatedPoint.y);
                float newy = (float)(this.gravityOrientation_.c * translatedPoint.x
                        + this.gravityOrientation_.d * translatedPoint.y);
                translatedPoint.x = newx;
                translatedPoint.y = newy;
            }
        }

        // clear velocity
        if (swipeJustStarted) {
            state.prevPoint_ = translatedPoint;
        }
// get velocity

        if (deltaPoint == null)
            deltaPoint = new CGPoint(0,0);
        // The pixel delta is projected onto the fyuse's swipe direction: direction (1, 0) with dx
        // = -30 gives -30.
        deltaPoint.x = translatedPoint.x - state.prevPoint_.x;
        deltaPoint.y = translatedPoint.y - state.prevPoint_.y;
        delta_swipe =
                this.fyuse.getSwipeDirectionX() * deltaPoint.x +
                        this.fyuse.getSwipeDirectionY() * deltaPoint.y;
// get displacement in images and add it to the current file number
        final float file_no = swipeToFrameJump(delta_swipe);

        final double currentTimeInSeconds = currentTime / 1000.0;
        updateVelocityWithDelta(file_no, currentTimeInSeconds);
        new_file_no = file_no + state.prevFileNo_;
        // Padding 0.5 lets the position reach half a frame past either end: a 0..119 range clamps
        // to [-0.5, 119.5], and the integer cast maps those ends to 0 and 119.
        new_file_no = snapToNearestBounds(new_file_no, 0.5f);
        // The motion target is cleared so motion restarts from the swiped position once it is
        // re-enabled.
        state.hasTarget_ = false;

// set the new index AND new parallax if the new index is different
        boolean changedImage = false;
        int new_file_idx = getIndexFromFloat(new_file_no); //snap to an integer value

        // A new local point shadows the reused field; the pixel deltas use the same multiplier as
        // frames, with x negated.
        CGPoint unfilteredParallax = new CGPoint(prevParallaxX_, prevParallaxY_);
        unfilterParallaxX(unfilteredParallax);
        final float deltaParallaxX = -swipeToParallax(deltaPoint.x);
        final float deltaParallaxY = swipeToParallax(deltaPoint.y);
        parallax.x = unfilteredParallax.x + deltaParallaxX;
        parallax.y = unfilteredParallax.y + deltaParallaxY;

        // Cropping uses the swipe directions here, not the IMU directions.
        cropParallaxX(parallax, true);
        final float endParallaxSq = deltaParallaxX * deltaParallaxX + deltaParallaxY * deltaParallaxY;
        final float totalSwipeJump = Math.abs(file_no);
        if (Math.sqrt(endParallaxSq) > totalSwipeJump) {}
        filterParallaxX(parallax);
        rescaleParallaxX(parallax);

        // Unlike motion, this path does not force a transform update when lastDrawTime_ is 0.
        if (Math.max(Math.abs(parallax.x - prevParallaxX_),
                Math.abs(parallax.y - prevParallaxY_)) > PARALLAX_DELTA
                && updateInfo != null) {
            updateInfo.shouldUpdateTransform = true;
        }

        prevParallaxX_ = parallax.x;
        prevParallaxY_ = parallax.y;
        // The image counts as changed only when the integer frame differs from the visible index.
        if (new_file_idx != state.visibleImageIndex_) {
            state.visibleImageIndex_ = new_file_idx;
            changedImage = true;
        }

        referenceAttitude_ = null;
        state.prevFileNo_ = new_file_no;
        state.prevPoint_ = translatedPoint; // get ready for the next call to processSwipe

        // An ending gesture re-enables motion straight away instead of waiting for the timeout.
        if (gestureState == GestureState.HAS_ENDED ) {
            state.prevFileNo_ = new_file_no;
            endSwipe();
        }

        // When tweening, the swipe ends on a whole frame, or uses whole frames while speed is
        // above 10 frames per second; otherwise a fractional frame is returned and blended.
        if (shouldTweenFrames()) {
            // snap to integer frames when the swipe ends or when swiping quickly
            boolean useIntegerValuedFrames = (gestureState == GestureState.HAS_ENDED ||
                    state.speed_ > 10.0);
            // snapFromTweening picks floor or ceiling by the sign of the velocity, so the last
            // fractional position leaves in the direction of travel.
            if (useIntegerValuedFrames) {
                if (state.wasTweening_) {
                    new_file_idx = snapFromTweening(new_file_no);
                    state.visibleImageIndex_ = new_file_idx;
                    state.prevFileNo_ = new_file_idx;
                    state.wasTweening_ = false;
                }
                new_file_no = new_file_idx;
                if (updateInfo != null) {
                    updateInfo.shouldUpdateImage = true;
                    updateInfo.shouldUpdateTransform = true;
                }
            } else {
                state.wasTweening_ = true;
                if (updateInfo != null) {
                    updateInfo.shouldUpdateImage = true;
                    updateInfo.shouldUpdateTransform = true;
                }
            }
        } else {
            // Without tweening, -1 means no change; otherwise the integer frame is returned and
            // the image flagged for update.
            if (!changedImage) {
                new_file_no = -1.0f;
            } else {
                if (updateInfo != null) updateInfo.shouldUpdateImage = true;
            }
            new_file_no = (int)new_file_no;
        }

        return new_file_no;
    }

    /**
     * Resets the swipe and rotation state, zeroes the filtered deltas so stale motion does not
     * carry over, and turns motion back on.
     */
    void endSwipe() {
        // reset most stuff
        currentlyInSwipe_ = false;
        state.hasTarget_ = false;
        prevPitch_ = prevRoll_ = prevYaw_ = 0.0f;
        state.prevDeltaPitch_ = 0.0f;
        state.prevDeltaRoll_ = 0.0f;
        referenceAttitude_ = null;
        lastSwipeReadingTime_  = 0;
        state.prevPoint_.x = state.prevPoint_.y = 0; // reset prevPoint so we don't have crazy velocity
        motionEnabled = true;
    }

    /**
     * Each step multiplies the stored parallax by 0.75 and schedules the next step about 10 ms
     * later on a new java.util.Timer thread; four iterations leave about 0.32 of the start. It
     * stops early once motion is disabled, and each timer cancels itself when it runs.
     */
    void reduceParallax(int iterations) {
// performing a smooth animation just before re-enabling motion, just to
// make things appear more normal
//
// shrink both parallax positions and then schedule another event shortly after if
// we still have iterations
        if (iterations > 0 && motionEnabled) {
            final double multiplier = 0.75f;
            prevParallaxX_ *= multiplier;
            prevParallaxY_ *= multiplier;
// schedule another event in 10ms
            final int iters = iterations - 1;
            final java.util.Timer timer = new java.util.Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    reduceParallax(iters);
                }
            },10);
        }
    }
    public CGHelpers.CATransform3D getTransformForParallaxX(float parallaxX, float parallaxY) {
        return getTransformForParallaxX(parallaxX,parallaxY,false);
    }

    /**
     * With the inputs forced to 0, the clamps below leave them at 0, angleX and angleY are 0, and
     * the sine terms vanish, so the result is the perspective matrix with the anchor translations,
     * plus the optional rotation wrap.
     */
    CGHelpers.CATransform3D getTransformForParallaxX(float parallaxX,float parallaxY,boolean rotated) {
        // the passed parallax values are ignored; the transform is computed for zero parallax
        parallaxX = 0;
        parallaxY = 0;

        // we should never exceed these values, but guard against numerical issues
        if (Double.isInfinite(parallaxX)) parallaxX = 0;
        if (Double.isInfinite(parallaxY)) parallaxY = 0;

        if (parallaxX > GlobalConstants.g_MAX_PARALLAX) {
            parallaxX = GlobalConstants.g_MAX_PARALLAX;
        } else if (parallaxX < -GlobalConstants.g_MAX_PARALLAX) {
            parallaxX = -GlobalConstants.g_MAX_PARALLAX;
        }
        if (parallaxY > GlobalConstants.g_MAX_PARALLAX) {
            parallaxY = GlobalConstants.g_MAX_PARALLAX;
        } else if (parallaxY < -GlobalConstants.g_MAX_PARALLAX) {
            parallaxY = -GlobalConstants.g_MAX_PARALLAX;
        }
        double anchorX = 0.0;
        double anchorY = 0.0;
        // zPosition of the image: close to 1 if we are convex, further away (at -1) if we are concave
        double distance = 1.0f;
        // The anchor depth is +1 for convex and -1 for concave before the flip below.
        double anchorZ = (this.fyuse.isConvex() ? distance : -distance);

        anchorZ *= -1;

// for concave images invert both the x and y directions
        if (!this.fyuse.isConvex()) {
            parallaxX *= -1;
            parallaxY *= -1;
        }

        CGHelpers.CATransform3D total = CGHelpers.CATransform3DIdentity();
        // Perspective strength: -0.005 for convex and 4/3 of that for concave, multiplied by 10
        // below to give -0.05 or about -0.067.
        total.m34 = (this.fyuse.isConvex() ? -0.005 : -0.005 * 4.0 / 3.0);

        double rotationScaleDown = 10.0; // scale DOWN the eye distance for less of a parallax effect

        total.m34 *= rotationScaleDown;
// towards the anchor
        total = CGHelpers.CATransform3DTranslate(total, -anchorY, -anchorX, -anchorZ);

        double maxAngleX = 1.0 * Math.PI / 180.0;
        double maxAngleY = (this.fyuse.isConvex() ? 1.0
                : 0.5) * Math.PI / 180.0;
        double angleX = parallaxX / GlobalConstants.g_MAX_PARALLAX * maxAngleX;
        double angleY = parallaxY / GlobalConstants.g_MAX_PARALLAX * maxAngleY;

// rotate
        total = CGHelpers.CATransform3DRotate(total, angleX / rotationScaleDown, -1, 0, 0);
        total = CGHelpers.CATransform3DRotate(total, angleY / rotationScaleDown, 0, 1, 0);

// translate back
        total = CGHelpers.CATransform3DTranslate(total, anchorY, anchorX, anchorZ);

// maximum pixel translation for the maximum angle
        double maxPixelMotionX = GlobalConstants.g_MAX_PARALLAX / 3.0f / Math.sin(maxAngleX);
        double maxPixelMotionY = GlobalConstants.g_MAX_PARALLAX / 3.0f / Math.sin(maxAngleY);

        maxPixelMotionX *= -1.0;
        maxPixelMotionY *= -1.0;

// account for the image resolution relative to 720x406
        if (fyuse.getProcessedSize().width != 0 && fyuse.getProcessedSize().height != 0) {
            double multiplier = Math.min((double) fyuse.getProcessedSize().width / 720.0,
                    (double) fyuse.getProcessedSize().height / 406.0);
            if (multiplier > 0.5 && multiplier < 1.5) {
                maxPixelMotionX *= multiplier;
                maxPixelMotionY *= multiplier;
            }
        }
        if (!this.fyuse.isConvex()) {
            maxPixelMotionX *= 1.5f;
            maxPixelMotionY *= 2.5f;
        }

        maxPixelMotionX *= 2.0f;
        maxPixelMotionY *= 2.0f;


        if (this.fyuse.isConvex()) {
            total = CGHelpers.CATransform3DConcat(CGHelpers.CATransform3DMakeAffineTransform(
                    CGHelpers.CGAffineTransformMakeTranslation(-maxPixelMotionY * Math.sin(angleY), -maxPixelMotionX * Math.sin(angleX))),
                    total);
        } else {
// for concave images the direction of the translate is swapped
            total = CGHelpers.CATransform3DConcat(CGHelpers.CATransform3DMakeAffineTransform(
                    CGHelpers.CGAffineTransformMakeTranslation(maxPixelMotionY * Math.sin(angleY), maxPixelMotionX * Math.sin(angleX))),
                    total);
        }

        // The rotated form wraps the transform between a -90 and a +90 degree turn about z.
        if (rotated) {
            total = CGHelpers.CATransform3DConcat(CGHelpers.CATransform3DMakeRotation(-Math.PI / 2.0, 0, 0, 1),
                    CGHelpers.CATransform3DConcat(total, CGHelpers.CATransform3DMakeRotation(Math.PI / 2.0, 0, 0, 1)));
        }

        return total;
    }

    /**
     * Copies the other viewer's filtered parallax into this one and clears this viewer's rotation
     * reference; a null viewer changes nothing.
     */
    public void copyParallax(FyuseViewer fromViewer) {
        CGPoint parallax = new CGPoint(0,0);
        if (fromViewer != null) {
            fromViewer.setParallax(parallax);
            forceParallaxX(parallax);
        }
    }

    void setParallax(CGPoint parallax) {
        parallax.x = prevParallaxX_;
        parallax.y = prevParallaxY_;
    }

    /**
     * Computes M*tanh(x/M) with M = g_MAX_PARALLAX, mapping any value into (-M, M): 0 stays 0 and
     * M becomes about 0.76M.
     */
    void filterParallaxX(CGPoint parallax) {
        parallax.x = GlobalConstants.g_MAX_PARALLAX * 2f / (float)(Math.exp(parallax.x * -2f / GlobalConstants.g_MAX_PARALLAX) + 1.0) - GlobalConstants.g_MAX_PARALLAX;
        parallax.y = GlobalConstants.g_MAX_PARALLAX * 2f / (float)(Math.exp(parallax.y * -2f / GlobalConstants.g_MAX_PARALLAX) + 1.0) - GlobalConstants.g_MAX_PARALLAX;
    }

    /**
     * Computes M*atanh(p/M), the inverse of filterParallaxX, per axis; each value must lie
     * strictly inside (-M, M), since at ±M the logarithm is infinite.
     */
    void unfilterParallaxX(CGPoint parallax) {
        parallax.x =
                -GlobalConstants.g_MAX_PARALLAX / 2.0f *
                (float) Math.log(GlobalConstants.g_MAX_PARALLAX * 2.0f / (parallax.x + GlobalConstants.g_MAX_PARALLAX) - 1.0f);
        parallax.y =
                -GlobalConstants.g_MAX_PARALLAX / 2.0f *
                (float) Math.log(GlobalConstants.g_MAX_PARALLAX * 2.0f / (parallax.y + GlobalConstants.g_MAX_PARALLAX) - 1.0f);
    }

    /**
     * Velocity is frames per second, smoothed with weight 0.75 on the old value. A reversal is
     * clamped to zero: old 10 and new -20 give 0.75*10 + 0.25*(-20) = 2.5, then min(2.5, 0) = 0.
     * Gaps of 1 ms or less are skipped, and the first reading only records the time. speed_
     * smooths the absolute value.
     */
    void updateVelocityWithDelta(double deltaFrame,double currentTimeInSeconds) {

        final double VELOCITY_LPF_PARAM = 0.75;
        if (lastReadingOfAnyKindTimeInSeconds_ > 0) {
            double deltaT = currentTimeInSeconds - lastReadingOfAnyKindTimeInSeconds_;
            if (deltaT > 0.001) {
                double vel = deltaFrame / deltaT;
                double filteredVel = VELOCITY_LPF_PARAM * state.velocity_ +
                        (1 - VELOCITY_LPF_PARAM) * vel;
                // if current velocity would flip signs, zero it
                if ((state.velocity_ > 0) && (vel < 0))
                    state.velocity_ = Math.min(filteredVel,0);
                else if ((state.velocity_ < 0) && (vel > 0))
                    state.velocity_ =  Math.max(filteredVel,0);
                else
                    state.velocity_ = filteredVel;

                state.speed_ = 0.75 * state.speed_ + (1.0 - VELOCITY_LPF_PARAM) * Math.abs(vel);
            }
        }
        lastReadingOfAnyKindTimeInSeconds_ = currentTimeInSeconds;
    }

    /**
     * At either end of the soft range only parallax pointing away from the edge survives, judged
     * by the sign of each direction component. In the middle, the axis along the dominant
     * direction is zeroed, since motion along it already changes frames.
     */
    void cropParallaxX(CGPoint parallax,boolean swipe) {

        float directionX = swipe ? this.fyuse.getSwipeDirectionX() : this.fyuse.getIMUDirectionX();
        float directionY = swipe ? this.fyuse.getSwipeDirectionY() : this.fyuse.getIMUDirectionY();

        if (state.visibleImageIndex_ == getSoftFirstFrame()) {
// at the first frame only allow parallax pointing away from the boundary
            if (directionX > 0)
                parallax.x = Math.max(parallax.x,0);
            else if (directionX < 0)
                parallax.x = Math.min(parallax.x,0);
            if (directionY < 0)
                parallax.y = Math.max(parallax.y,0);
            else if (directionY > 0)
                parallax.y = Math.min(parallax.y,0);
        } else if (state.visibleImageIndex_ == getSoftLastFrame())	{
// at the last frame only allow parallax pointing away from the boundary
            if (directionX < 0)
                parallax.x = Math.max(parallax.x,0);
            else if (directionX > 0)
                parallax.x = Math.min(parallax.x,0);
            if (directionY > 0)
                parallax.y = Math.max(parallax.y,0);
            else if (directionY < 0)
                parallax.y = Math.min(parallax.y,0);
        } else { // clear parallax along the dominant swipe direction
            if (Math.abs(directionX) > Math.abs(directionY))
                parallax.x = 0;
            else
                parallax.y = 0;
        }
    }

    /**
     * Hysteresis: while visible is 12, new values 11.6 to 12.4 keep 12. Larger moves truncate:
     * 13.2 gives 13, 11.4 gives 11, and 12.6 also gives 12. With no visible frame yet the value is
     * only truncated.
     */
    int getIndexFromFloat(float new_file_no) {
        int new_file_idx;
        if (state.visibleImageIndex_ < 0) {
// don't transition if this is the first image we're deciding on
            new_file_idx = (int)new_file_no;
        } else {
// if we're really close to the old image, don't change it
            float diff = (float)(new_file_no - state.visibleImageIndex_);
            if (Math.abs(diff) < 0.5)
                new_file_idx = (int) state.visibleImageIndex_;
            else
                new_file_idx = (int) new_file_no;
        }
        return new_file_idx;
    }

    /**
     * Caps the vector length at g_MAX_PARALLAX and keeps its direction: (0.8M, 0.8M) has length
     * about 1.13M and becomes about (0.71M, 0.71M).
     */
    void rescaleParallaxX(CGPoint parallax) {
// rescale the parallax to the correct length
        final float length = (float)Math.sqrt(parallax.x * parallax.x
                + parallax.y * parallax.y);
        if (length > GlobalConstants.g_MAX_PARALLAX) {
            parallax.x *= GlobalConstants.g_MAX_PARALLAX / length;
            parallax.y *= GlobalConstants.g_MAX_PARALLAX / length;
        }
    }

    /**
     * Inclusive bounds on the soft range.
     */
    boolean frameIsInBounds(float frame) {
        return frame >= getSoftFirstFrame() && frame <= getSoftLastFrame();
    }

    /**
     * Loop closing wraps by the overshoot and ignores the padding: with range 0..119, -3 becomes
     * 116 and 121 becomes 2. Otherwise the value is clamped to the range widened by
     * parallax_bounds on each side.
     */
    float snapToNearestBounds(float frame, float parallax_bounds) {
        if (shouldLoopClose()) {
            if (frame < getSoftFirstFrame()) {
                final float diff = getSoftFirstFrame()  - frame;
                frame = getSoftLastFrame() - diff;
            } else if (frame > getSoftLastFrame()) {
                final float diff = frame - getSoftLastFrame();
                frame = getSoftFirstFrame() + diff;
            }
        } else {
            // also max out at the frame bounds
            if (frame < getSoftFirstFrame() - parallax_bounds) {
                frame = getSoftFirstFrame() - parallax_bounds;
            } else if (frame > getSoftLastFrame() + parallax_bounds) {
                frame = getSoftLastFrame() + parallax_bounds;
            }
        }
        return frame;
    }

    /**
     * Sets the stored parallax directly and clears the rotation reference, so the next reading
     * continues from this value.
     */
    void forceParallaxX(CGPoint parallax) {
        prevParallaxX_ = parallax.x;
        prevParallaxY_ = parallax.y;
        prevPitch_ = prevRoll_ = prevYaw_ = 0.0f;
        referenceAttitude_ = null;
    }

    /**
     * 120 frames give 120/1.047, about 114.6 frames per radian, inside the clamp; 30 frames would
     * give 28.6, raised to the floor of 57.3. When IOHelper.isSDKhw is true, the result is then
     * multiplied by 0.6.
     */
    double getThetaMultiplier() {

// frames per radian, assuming the whole fyuse spans 60 degrees,
// clamped to between 1 and 3 frames per degree
        double multiplier =
                (getSoftLastFrame() - getSoftFirstFrame() + 1)
                        / 1.0471975511965976;

        if (multiplier < 57.29577951308232)          multiplier = 57.29577951308232;
        if (multiplier > 171.88733853924697)  multiplier = 171.88733853924697;
        if (IOHelper.isSDKhw())
            multiplier *= 0.6;
        return multiplier;
    }
    /**
     * With 120 frames and a view 1080 px wide the result is about 0.168 per pixel; the result is
     * then divided by 4 when IOHelper.isSDKhw is true. A zero view width gives infinity, which the
     * 0.25 cap catches.
     */
    float getSwipeMultiplier() {
// frames per pixel, assuming a swipe across 0.66 of the view width covers the whole fyuse
        float multiplier = (float)(getSoftLastFrame() - getSoftFirstFrame() + 1) / (float)(viewWidth_ * 0.66);
        if (multiplier > 0.25) multiplier = 0.25f;
        if (multiplier < 0.1) multiplier = 0.1f;

        if (IOHelper.isSDKhw()) multiplier /= 4f;
        return multiplier;
    }
    /**
     * Parallax and frame jumps share one factor per input kind, so a given rotation or swipe moves
     * both by the same amount.
     */
    float thetaToParallax(double theta) {
        return (float)(getThetaMultiplier() * theta);
    }
    float parallaxToTheta(float parallax) {
        return (float)(parallax/getThetaMultiplier());
    }
    float thetaToFrameJump(double theta) {
        return (float)(getThetaMultiplier() * theta);
    }
    float frameJumpToTheta(float frameJump) {
        return (float)(frameJump/getThetaMultiplier());
    }
    float swipeToParallax(float swipe) {
        return getSwipeMultiplier() * swipe;
    }
    float parallaxToSwipe(float parallax) {
        return parallax/getSwipeMultiplier();
    }
    float swipeToFrameJump(float swipe) {
        return getSwipeMultiplier() * swipe;
    }
    float frameJumpToSwipe(float frameJump) {
        return frameJump/getSwipeMultiplier();
    }

    /**
     * endSwipe sets this back to true when a swipe ends, whatever value was set here.
     */
    public void setMotionEnabled(boolean motionEnabled)
    {this.motionEnabled = motionEnabled;}

    public void setSwipesEnabled(boolean state)
    {this.swipesEnabled = state;}

    /**
     * The listener is handed to the tilt tracker on each getImageBundle call.
     */
    public void setTiltListener(TiltListener listener) {
        this.tiltListener =listener;
    }
}
