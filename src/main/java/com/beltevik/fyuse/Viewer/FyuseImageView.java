/*
 * Shows a fyuse as a thumbnail ImageView stacked under a TweeningView that draws frames chosen by
 * a FyuseFrameHelper, and swaps which of the two is visible. A descriptor is loaded either
 * synchronously by initWithFyuseDescriptor or by initWithFyuseDescriptorFromFeed, which posts the
 * work to a private background handler thread and uses descriptor hashes under hashLock to skip
 * repeats. Swipe gestures and motion packets are forwarded to the frame helper to pick frames. The
 * render listener decides from renderedFirstFrameHash and requestedVisibility when to reveal the
 * rendered view or fall back to the thumbnail, posting each view change through the TweeningView.
 * release() stops input handling and drops the views, helper and descriptor.
 */
package com.beltevik.fyuse.Viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.BackgroundHandlerThread;
import com.beltevik.fyuse.DpaWorkItem;
import com.beltevik.fyuse.FyuseDescriptor;
import com.beltevik.fyuse.FyuseViewer;
import com.beltevik.fyuse.HardwareAbstractionLayer;
import com.beltevik.fyuse.TweeningView;
import com.beltevik.fyuse.TweeningViewRenderer;
import com.beltevik.fyuse.events.EventProcessingComplete;

import java.util.concurrent.RejectedExecutionException;

public class FyuseImageView extends RelativeLayout implements TweeningViewRenderer.Observer {
    private static final String TAG = "FyuseImageView";
    private final static boolean VERBOSE = false;
    /**
     * Only initWithFyuseDescriptor changes this, moving it to INITIALIZING and then INITIALIZED
     * within one call; volatile so reads from other threads see the latest value.
     */
    public volatile FyuseImageState state = FyuseImageState.DEFAULT;
    /**
     * Levels rise with progress from 0 to 2, so callers can compare stages through getLevel.
     */
    public enum FyuseImageState{
        DEFAULT(0),
        INITIALIZING(1),
        INITIALIZED(2);

        private int level;

        FyuseImageState (int l){
            level = l;
        }
        public int getLevel(){
            return level;
        }
    }
    /**
     * The thumbnail is added at child index 0 and the TweeningView at index 1, so the rendered
     * view draws on top whenever both are visible.
     */
    private ImageView thumbnailView = null;
    private TweeningView imageView = null;
    private FyuseDescriptor fyuseDescriptor = null;
    private FyuseFrameHelper frameHelper = null;
    private GestureManager gestureManager =null;
    private GestureListener gestureListener =null;
    private MotionManager motionManager = null;
    private MotionListener motionListener = null;
    private boolean isImageTransformed = false;
    private int width =0;
    private int height =0;
    private boolean fullscreen = false;
    private boolean fyuseVisibility = false;
    /**
     * Shared by every instance; each constructor takes the current value as its uniqueId and then
     * increments it, so the first view gets 0, the second 1.
     */
    static int id = 0;
    private int uniqueId = -1;
    private float eventY = 0.0f;
    private BackgroundHandlerThread backgroundHandlerThread;
    /**
     * initedHash holds the hash of the descriptor whose loading task has started, and loadingHash
     * the hash of the one queued but not finished; 0 in either means none, and both are read and
     * written under hashLock.
     */
    private Integer initedHash = 0;
    private Integer loadingHash = 0;
    private final Object hashLock = new Object();
    private boolean isMatrixSet = false;

    /**
     * Milliseconds, compared with the difference of MotionEvent times, which are in milliseconds.
     */
    private static final int MAX_CLICK_DURATION = 180;

    public FyuseImageView(Context context, int mwidth, int mheight, boolean inLayout) {
        this(context, mwidth, mheight, inLayout, false);
    }
    public FyuseImageView(Context context, int mwidth, int mheight, boolean inLayout, boolean isFullscreen){
        super(context);
        width = mwidth;
        height = mheight;
        fullscreen = isFullscreen;
        // Runs the loading tasks and first-frame renders in order, off the UI thread.
        backgroundHandlerThread = new BackgroundHandlerThread("FyuseImageView");
        uniqueId = id++;
        LayoutParams flp = new LayoutParams(mwidth, mheight);

        setLayoutParams(flp);
        // Outside a layout pass nothing else would lay out the new size, so a layout is requested
        // here.
        if (!inLayout) requestLayout();


        if (thumbnailView== null) {
            thumbnailView = new ImageView(context);
            thumbnailView.setClickable(true);

            // Short touches fall through so they can be handled as clicks.
            thumbnailView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Time since the gesture's first touch. With a down at 1000 ms, the down
                    // itself gives 0 and falls through; an up at 1150 ms gives 150 < 180 and also
                    // falls through, so the ImageView sees a full tap and fires its click
                    // listener. An up at 1300 ms gives 300, is consumed here, and no click fires.
                    long totalTime = event.getEventTime() - event.getDownTime();

                    if (totalTime < MAX_CLICK_DURATION) {
                        return false;
                    }
                    else return true;

                }
            });

            LayoutParams layoutParams = new LayoutParams(mwidth, mheight);

            thumbnailView.setScaleType(ImageView.ScaleType.FIT_XY);
            if(inLayout){
                // addViewInLayout skips the layout request, for callers that are already inside a
                // layout pass.
                addViewInLayout(thumbnailView, 0, layoutParams);
            }
            else {
                addView(thumbnailView);
                thumbnailView.setLayoutParams(layoutParams);
                thumbnailView.requestLayout();
            }
        }

        if (imageView == null){
            imageView = new TweeningView(context);
            // The rendered view only consumes taps in fullscreen mode.
            imageView.setClickable(isFullscreen);
            // Lets onTweeningViewRendererInitialized trigger a first-frame render once the
            // renderer is ready.
            imageView.renderer_.setObserver(this);
            LayoutParams layoutParams = new LayoutParams(mwidth, mheight);

            imageView.setLayoutParams(layoutParams);

            if (inLayout) {
                addViewInLayout(imageView, 1, layoutParams);
            } else {
                addView(imageView);
                imageView.setLayoutParams(layoutParams);
                imageView.requestLayout();
            }

            // Start with the thumbnail shown; the render listener swaps the two views once frames
            // are ready.
            imageView.setVisibility(INVISIBLE);
            thumbnailView.setVisibility(VISIBLE);
            fyuseVisibility = false;

        }

        gestureManager = new GestureManager(context){
            @Override
            protected void processOnDoubleTap() {
                FyuseImageView.this.processOnDoubleTap();
            }
        };

        gestureListener = new GestureListener() {
            @Override
            public void onSwipe(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, FyuseViewer.GestureState gestureState) {
                // The frame helper is null until a descriptor is loaded and after release, so
                // swipes are ignored then; the subclass hook runs either way.
                if (frameHelper != null) frameHelper.renderFrameForSwipe(e1, e2, distanceX, distanceY, gestureState);

                FyuseImageView.this.processOnSwipe();
            }

            @Override
            public void onSingleTap() {
            }

            @Override
            public void onActionDown(MotionEvent motionEvent) {
                FyuseImageView.this.processOnActionDown();
            }

            @Override
            public void onActionUp(MotionEvent motionEvent) {
                FyuseImageView.this.processOnActionUp();
            }
        };

        motionManager = new MotionManager(context);
        motionListener = new MotionListener() {
            @Override
            public void onMotionAvailable(MotionManager.MotionPacket packet) {
                // Device motion picks frames the same way as swipes, and does nothing until a
                // frame helper exists.
                if (frameHelper != null) frameHelper.renderFrameForMotion(packet);
            }
        };
    }

    public interface Listener{
        public void onFyuseAlreadyLoaded();
        public void onVisibilityChange(boolean visible);
    }

    /**
     * Empty hooks that subclasses override to react to input.
     */
    protected void processOnSwipe() {}
    protected void processOnDoubleTap() {}
    protected void processOnActionDown() {}
    protected void processOnActionUp() {}

    public void markProcessingComplete(EventProcessingComplete event){
        if (frameHelper != null) {
            // A LOW resolution result only marks the thumbnail slice; any other marks every slice
            // from 0 to getNoSlices() - 1, so with 4 slices markSliceProcessed runs for 0, 1, 2
            // and 3.
            if (event.dpaWorkItem.resolution == DpaWorkItem.Resolution.LOW){
                frameHelper.markThumbSliceProcessed();
            }
            else {

                for (int i = 0; i < fyuseDescriptor.getMagic().getNoSlices();i++) {
                    markSliceProcessed(i);
                }
            }
        }
    }

    public void release(){
        // Turns off the RGBA processing override that initWithFyuseDescriptor turns on for local
        // descriptors.
        if (fyuseDescriptor != null && fyuseDescriptor.isLocal) {
            HardwareAbstractionLayer.getInstance().setOverrideUseRGBAProcessingPath(false);
        }
        // After this, setDimensions and setImageViewDimensions dereference the views without
        // checks, so they must not be called on a released view.
        stopSwipeHandling();
        stopMotionHandling();
        thumbnailView = null;
        imageView = null;
        frameHelper = null;
        fyuseDescriptor = null;
    }

    public void setDimensions(int mwidth, int mheight, boolean inLayout){
        width = mwidth;
        height = mheight;
        // New dimensions mean any earlier transform no longer applies.
        isImageTransformed = false;
        LayoutParams layoutParams = new LayoutParams(mwidth, mheight);
        setLayoutParams(layoutParams);
        thumbnailView.setLayoutParams(layoutParams);
        imageView.setLayoutParams(layoutParams);
        if (!inLayout) requestLayout();

    }
    private void setImageViewDimensions(boolean visible){
        // A hidden rendered view collapses to 0 by 0; a visible one gets the stored width and
        // height.
        LayoutParams layoutParams = new LayoutParams((visible) ? width : 0 , (visible)?height:0);
        imageView.setLayoutParams(layoutParams);
        imageView.requestLayout();
    }

    /**
     * Returns false only for a null descriptor; true also when the call is skipped as a repeat. A
     * hash of 0 never counts as a match, because both checks require a nonzero stored hash.
     */
    public boolean initWithFyuseDescriptorFromFeed(final FyuseDescriptor fyuseDescriptor, final boolean loadThumb){
        boolean toReturn = true;
        if (fyuseDescriptor == null) {
            toReturn = false;
        }else{

            synchronized (hashLock) {
                // The same descriptor has already started loading, so only the listener is told.
                if(this.initedHash != 0 && this.initedHash == fyuseDescriptor.hashCode) {
                    if(mListener != null){
                        mListener.onFyuseAlreadyLoaded();
                    }
                }
                else {
                    // If we see the same hash twice, ignore the second one.
                    synchronized (hashLock) {
                        // Two calls with hash 42 before the task runs: the first sets loadingHash
                        // to 42 and posts the task, the second finds 42 here and returns without
                        // posting.
                        if (this.loadingHash != 0 && fyuseDescriptor.hashCode == this.loadingHash) {
                            return toReturn;
                        }
                    }
                    final int descriptorHash = fyuseDescriptor.hashCode;
                    Runnable loadingTask = new Runnable() {
                        @Override
                        public void run() {

                            synchronized (hashLock) {
                                // Set as soon as the task starts, so later calls for this
                                // descriptor report it as already loaded even while its frames are
                                // still initializing.
                                initedHash = descriptorHash;
                            }

                            // Hides the current rendered view and marks the old frame helper not
                            // ready before it is replaced.
                            setImageViewVisibility(false);
                            FyuseFrameHelper frameHelper = new FyuseFrameHelper();
                            frameHelper.initWithItem(fyuseDescriptor, imageView, false);

                            // setFrameHelper also attaches renderListener, so render-ready
                            // callbacks from the new helper reach this view.
                            FyuseImageView.this.setFrameHelper(frameHelper);

                            // When frames are not loaded yet, motion and swipe handling are not
                            // started by this task.
                            if (frameHelper.areFramesLoaded()) {
                                if (loadThumb) {

                                    markThumbSliceProcessed();
                                }
                                // While a fullscreen activity is up, this view does not reveal
                                // itself or start input handling.
                                if (!AppController.getFullscreenActivity()) {
                                    setImageViewVisibility(true);
                                    if (frameHelper != null) frameHelper.forceRenderCurrentFrame();
                                    startMotionHandling();
                                    startSwipeHandling();
                                }
                            }
                            synchronized (hashLock) {
                                // Cleared only if no newer descriptor was queued meanwhile: if a
                                // call for hash 77 set loadingHash while the task for 42 ran, 77
                                // stays so its duplicate check still works.
                                if (loadingHash == descriptorHash) loadingHash = 0;
                            }
                        }
                    };
                    // Set inside hashLock before the task is posted, so a duplicate call arriving
                    // before the task runs is caught by the check above.
                    this.loadingHash = fyuseDescriptor.hashCode;
                    this.fyuseDescriptor = fyuseDescriptor;
                    backgroundHandlerThread.getHandler().post(loadingTask);

                }

            }

        }
        return toReturn;
    }

    /**
     * Synchronous counterpart of the feed loader; for the same hash as the current descriptor it
     * only re-renders the first frame and returns true.
     */
    public boolean initWithFyuseDescriptor(FyuseDescriptor fyuseDescriptor, boolean isFullscreen){

        fullscreen = isFullscreen;
        if (fyuseDescriptor == null)
            return false;

        if (this.fyuseDescriptor != null && this.fyuseDescriptor.hashCode ==
                fyuseDescriptor.hashCode) {
            renderFirstFrameRunnable();
            return true;
        }
        state = FyuseImageState.INITIALIZING;
        this.fyuseDescriptor = fyuseDescriptor;
        frameHelper = new FyuseFrameHelper();
        // The render listener is in place before initWithItem runs.
        frameHelper.setRenderListener(renderListener);

        if (fyuseDescriptor.isLocal) {
            // Local items use the RGBA processing path until release turns it off.
            HardwareAbstractionLayer.getInstance().setOverrideUseRGBAProcessingPath(true);
        }

        frameHelper.initWithItem(fyuseDescriptor, imageView, isFullscreen);
        state = FyuseImageState.INITIALIZED;
        return true;
    }

    public boolean setMiniThumbnailImage(Bitmap image){
        boolean toReturn = false;
        if (thumbnailView != null) {
            // A height of 0 means the view has not been laid out yet, so the stored dimensions are
            // applied again.
            if (getHeight() == 0) {
                setDimensions(width, height, false);
            }
            // The bitmap is dereferenced before the null check in setThumbnailImage, so it must be
            // non-null whenever the thumbnail view exists.
            float imageWidth = image.getWidth();
            float imageHeight = image.getHeight();
            float globalWidth = width;
            float globalHeight = height;
            Matrix imageMatrix = new Matrix();
            float scale;
            boolean rotate = false;
            // A wide view fits the image's longer side to the view width; a tall view fits the
            // shorter side and rotates wide images. View 1080x1920 with a 320x240 image: scale
            // 1080 / 240 = 4.5, giving 1440x1080; a 90 degree turn about the origin moves x to
            // [-1080, 0], and translating by 1080 brings it back to [0, 1080].
            if (globalWidth > globalHeight){
                scale = globalWidth /Math.max(imageWidth, imageHeight);
            } else {
                scale = globalWidth/Math.min(imageWidth, imageHeight);
                if (imageWidth > imageHeight) rotate = true;
            }

            imageMatrix.setScale(scale, scale);
            if (rotate) {
                imageMatrix.postRotate(90);
                imageMatrix.postTranslate(globalWidth, 0);
            } else {
                // Centers vertically: view 1920x1080 with a 320x240 image gives scale 6, height
                // 1440, and a shift of -(1440 - 1080) / 2 = -180.
                imageMatrix.postTranslate(0, -(scale * imageHeight - globalHeight) / 2f);
            }
            thumbnailView.setScaleType(ImageView.ScaleType.MATRIX);
            thumbnailView.setImageMatrix(imageMatrix);
        }

        toReturn = setThumbnailImage(image);

        return toReturn;
    }

    public boolean setBlobThumbnailImage(Bitmap image){
        boolean toReturn;
        // FIT_XY stretches the image to fill the view regardless of its aspect ratio.
        if (thumbnailView != null) thumbnailView.setScaleType(ImageView.ScaleType.FIT_XY);
        toReturn = setThumbnailImage(image);
        return toReturn;
    }

    public boolean setThumbnailImage(Bitmap image, int lensFacing){
        boolean toReturn = false;
        if (thumbnailView!= null) {
            if (getHeight() == 0) {
                setDimensions(width, height, false);
            }
            float imageWidth = image.getWidth();
            float imageHeight = image.getHeight();
            float globalWidth = width;
            float globalHeight = height;
            Matrix imageMatrix = new Matrix();
            float scale;
            // A lensFacing of 2 scales to the view height, any other value to the width; both axes
            // are then centered. View 1080x1920 with a 480x640 image and lensFacing 2: scale 3,
            // giving 1440x1920, so x shifts by -(1440 - 1080) / 2 = -180 and y by 0.
            if (lensFacing== 2){
                scale = globalHeight/imageHeight;
            } else {
                scale = globalWidth /imageWidth;
            }
            imageMatrix.setScale(scale, scale);
            imageMatrix.postTranslate(-(scale*imageWidth - globalWidth)/2f, -(scale*imageHeight - globalHeight)/2f);
            thumbnailView.setScaleType(ImageView.ScaleType.MATRIX);
            thumbnailView.setImageMatrix(imageMatrix);
        }
        toReturn = setThumbnailImage(image);
        return toReturn;
    }

    /**
     * Returns true for any non-null bitmap, even when nothing is shown or the call is skipped.
     */
    public boolean setThumbnailImage(final Bitmap thumbImage){
        boolean toReturn = false;
        if (thumbImage != null) {
            toReturn = true;
            if (thumbnailView != null) {
                boolean runThis = true;
                // A thumbnail is set once per descriptor hash: with hash 42 the first call shows
                // its bitmap and records 42, and later calls for 42 are ignored. With no
                // descriptor, 0 is recorded, so the next call always sets its bitmap.
                if (fyuseDescriptor != null && lastThumbSetIdHash != 0 && fyuseDescriptor.hashCode == lastThumbSetIdHash) {
                    runThis = false;
                }
                if(runThis){
                    thumbnailView.setImageBitmap(thumbImage);
                    lastThumbSetIdHash = (fyuseDescriptor != null ? fyuseDescriptor.hashCode : 0);
                }
            }
        }
        return toReturn;
    }

    public boolean setThumbnailVisibility(boolean visible){
        if (thumbnailView != null) {
            thumbnailView.setVisibility((visible) ? VISIBLE : INVISIBLE);
            // Hiding the thumbnail requests a first-frame render, so the rendered view has content
            // to show.
            if (!visible && frameHelper != null) {
                renderFirstFrameRunnable();
            }
        }
        return true;
    }

    public boolean setThumbnailVisibility(int visible){
        if (thumbnailView != null) {
            thumbnailView.setVisibility(visible);
            // Unlike the boolean overload, this one requests a first-frame render when the
            // thumbnail becomes VISIBLE.
            if ((visible == VISIBLE) && frameHelper != null) {
                renderFirstFrameRunnable();
            }
        }
        return true;
    }

    public boolean setImageViewVisibility(boolean visible){
        return setImageViewVisibility(visible, null);
    }

    Object visibilityLock = new Object();
    /**
     * Whether the rendered view should be revealed once rendering is ready; onRenderReady reads
     * it, and first-frame renders set it to true.
     */
    private boolean requestedVisibility = false;

    private boolean getRequestedVisibility(){
        return requestedVisibility;
    }

    private void setRequestedVisibility(boolean state){
        synchronized (visibilityLock) {
            requestedVisibility = state;
        }
    }


    private boolean motionHandlingStarted = false;
    /**
     * True while the AsyncTask from renderFirstFrameTask runs; onRenderReady does not reveal the
     * view until it is cleared.
     */
    private Boolean isRenderingFirstFrame = false;

    /**
     * Showing only records the request, and the swap happens later in onRenderReady. Hiding also
     * clears the request, switches back to the thumbnail through onStopRender and marks the frame
     * helper not ready. Returns false when no descriptor is set.
     */
    public boolean setImageViewVisibility(boolean visible, Bitmap localThumbLoaded){
        boolean toReturn = false;
        if (fyuseDescriptor != null) {
            if (visible) {
                if (fyuseDescriptor != null && fyuseDescriptor.isLocal) {
                }
                setRequestedVisibility(true);
            } else {
                if (fyuseDescriptor != null && fyuseDescriptor.isLocal) {
                }
                setRequestedVisibility(false);
                if (renderListener != null) renderListener.onStopRender();
                if (frameHelper != null) frameHelper.setRenderReady(false);
            }
            toReturn = true;
        }
        return toReturn;
    }

    public boolean isFyuseVisible(){
        // Set by the render listener before its posted view changes run, so it can lead the actual
        // view state briefly.
        return fyuseVisibility;
    }

    public void registerTiltListener(TiltListener tiltListener){
        // Has no effect until a frame helper exists, so register after a descriptor is loaded.
        if (frameHelper != null)
            frameHelper.setTiltListener(tiltListener);
    }

    @Override
    public void onTweeningViewRendererInitialized() {
        if (frameHelper != null){
            renderFirstFrameRunnable();
        }
    }

    public boolean startMotionHandling() {
        boolean toReturn = true;
        // Returns false without restarting when motion handling is already running.
        if(motionHandlingStarted){
            toReturn = false;
        }else{
            motionManager.start(motionListener);
            motionHandlingStarted = true;
        }
        return toReturn;
    }

    public boolean stopMotionHandling(){
        motionManager.stop();
        motionHandlingStarted = false;

        // Returns the new state, so the result is false.
        return motionHandlingStarted;
    }

    public boolean startSwipeHandling(){
        boolean toReturn = true;
        // Returns false after release, when the rendered view is gone.
        if(imageView==null){
            toReturn =false;
        }else{
            gestureManager.start(imageView, gestureListener);
        }
        return toReturn;
    }
    public boolean stopSwipeHandling(){
        boolean toReturn = true;
        if(gestureManager!=null)
            gestureManager.stop();
        return toReturn;
    }
    public void setClickListener(OnClickListener clickListener){
        if (thumbnailView != null)
            thumbnailView.setOnClickListener(clickListener);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Lays out children in bounds starting at 0,0 and at least as large as the stored width
        // and height.
        super.onLayout(changed, 0, 0,Math.max(r,width), Math.max(b, height));
        // A thumbnail still at zero height after a changed layout gets the stored dimensions
        // applied again.
        if(changed && thumbnailView != null && thumbnailView.getHeight() == 0){
            setDimensions(width, height, false);
        }

    }

    public int getLoadedFramesStart() {
        // Getters here return 0 or false while no frame helper exists.
        int toReturn = 0;
        if (frameHelper != null)
            toReturn = frameHelper.getLoadedFramesStart();
        return toReturn;
    }

    public int getLoadedFramesEnd() {
        int toReturn = 0;
        if (frameHelper != null)
            toReturn = frameHelper.getLoadedFramesEnd();
        return toReturn;
    }

    public boolean areFramesLoaded() {
        boolean toReturn = false;
        if(frameHelper!=null)
            toReturn = frameHelper.areFramesLoaded();
        return toReturn;
    }

    public void setLoadedRange(int start, int end) {
        if (frameHelper != null)
            frameHelper.setLoadedRange(start, end);
    }

    public void markProgress(int slice, int percent){
        if (frameHelper != null) frameHelper.markProgress(slice, percent);
    }

    public void markProcessingComplete(String fyuseId) {
        if (frameHelper != null) frameHelper.markProcessingComplete(fyuseId);
    }

    public void markSliceProcessed(int slice) {
        if (frameHelper != null) frameHelper.markSliceProcessed(slice);
    }


    public void markThumbSliceProcessed() {
        if (frameHelper != null) frameHelper.markThumbSliceProcessed();
    }


    private int lastThumbSetIdHash = 0;
    private int renderedFirstFrameHash = 0;

    private void renderFirstFrameTask(){
        // Renders the current frame on the shared thread pool, then requests visibility on the UI
        // thread.
        AsyncTask<Void, Void, Boolean> renderFirstFrameTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                boolean toReturn = false;
                if (frameHelper != null) {
                    frameHelper.clearPending();
                    frameHelper.forceRenderCurrentFrame();
                    toReturn = true;
                }
                return toReturn;
            }

            @Override
            protected void onPostExecute(Boolean value) {
                isRenderingFirstFrame = false;
                if(value && imageView!= null) {
                    setRequestedVisibility(true);
                }
                super.onPostExecute(value);
            }
        };
        try {
            // The flag stops a second task from starting while one is still running; onPostExecute
            // clears it.
            synchronized (isRenderingFirstFrame) { // avoid starting the task twice
                if (!isRenderingFirstFrame) {
                    isRenderingFirstFrame = true;
                    renderFirstFrameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        } catch (RejectedExecutionException e){
            if (frameHelper != null) {
                frameHelper.forceRenderCurrentFrame();
            }
        }
    }


    /**
     * Posted to the background handler thread, so it runs in order after any queued loading task.
     */
    private void renderFirstFrameRunnable() {
        Runnable renderFirstFrameRunnable = new Runnable(){
            @Override
            public void run() {
                if (frameHelper != null && fyuseDescriptor != null) {
                    frameHelper.clearPending();
                    frameHelper.forceRenderFirstFrame();
                    // Recording the hash lets onRenderReady tell that this descriptor's first
                    // frame is drawn. For hash 42: the first ready callback sees 0, keeps the
                    // thumbnail and calls this; this records 42 and requests visibility; the next
                    // ready callback matches 42 and reveals the view.
                    if (fyuseDescriptor != null) renderedFirstFrameHash = fyuseDescriptor.hashCode;
                    if(imageView!= null) {
                        imageView.post(new Runnable() {
                            @Override
                            public void run() {
                                setRequestedVisibility(true);
                            }
                        });
                    }
                }
            }
        };
        backgroundHandlerThread.getHandler().post(renderFirstFrameRunnable);
    }



    public void setFrameHelper(FyuseFrameHelper frameHelper) {
        this.frameHelper = frameHelper;
        // The helper must be non-null; the render listener is attached to it.
        this.frameHelper.setRenderListener(renderListener);
    }

    

    /**
     * Also called directly by setImageViewVisibility; view changes are posted through the
     * TweeningView so they run on the UI thread.
     */
    private RenderListener renderListener = new RenderListener() {
        @Override
        public void onStopRender() {
            try {
                // Only acts while the rendered view counts as shown; the flag is cleared inside
                // the posted runnable.
                if(imageView!= null && fyuseVisibility) {
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (imageView != null) {
                            fyuseVisibility = false;
                            imageView.setVisibility(INVISIBLE);
                            thumbnailView.setVisibility(VISIBLE);
                            if(mListener!=null)
                                mListener.onVisibilityChange(false);
                        }

                    }
                });
                }
            }catch(NullPointerException npe){npe.printStackTrace();} //imageView can be null if it is getting released.

        }

        @Override
        public void onRenderReady() {
            /* The first frame is available. Visibility changes of the views
               are posted to the UI thread. */
            try {
                if (imageView != null) {
                    // Items that are neither local nor fullscreen wait for their own first frame
                    // before being revealed; local or fullscreen items are shown at once.
                    if (!fyuseDescriptor.isLocal && !fullscreen) {
                        if (renderedFirstFrameHash == 0 || renderedFirstFrameHash != fyuseDescriptor.hashCode) {
                            fyuseVisibility = false;
                            imageView.post(new Runnable(){
                                @Override
                                public void run() {
                                    if(imageView != null) {
                                        imageView.setVisibility(INVISIBLE);

                                        thumbnailView.setVisibility(VISIBLE); // unhiding old thumb
                                    }
                                }
                            });
                            if(mListener!=null)
                                mListener.onVisibilityChange(false);
                            renderFirstFrameRunnable();

                        } else {
                            // Reveals only when not already shown, when visibility was requested
                            // and while no AsyncTask render is running.
                            if (!fyuseVisibility && getRequestedVisibility() && !isRenderingFirstFrame) {
                                imageView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (imageView != null) {
                                            imageView.setVisibility(VISIBLE);
                                            thumbnailView.setVisibility(INVISIBLE); // hiding old thumb
                                        }

                                    }
                                });
                                fyuseVisibility = true;
                                if(mListener!=null)
                                    mListener.onVisibilityChange(true);
                            }
                        }
                    } else {
                        fyuseVisibility = true;
                        imageView.post(new Runnable(){
                            @Override
                            public void run() {
                                if(imageView != null) {
                                    imageView.setVisibility(VISIBLE);
                                    thumbnailView.setVisibility(INVISIBLE); // hiding old thumb
                                }

                            }
                        });
                        // Still renders the first frame once per descriptor hash even though the
                        // view is already shown.
                        if (renderedFirstFrameHash == 0 || renderedFirstFrameHash != fyuseDescriptor.hashCode) {
                            renderFirstFrameRunnable();
                        }
                    }
                }
            }catch (NullPointerException npe){npe.printStackTrace();} // image view might be null if it is getting released
        }
    };

    /**
     * May be null; each use is null-checked.
     */
    private Listener mListener;

    public void setListener(Listener listener){
        mListener = listener;
    }
}
