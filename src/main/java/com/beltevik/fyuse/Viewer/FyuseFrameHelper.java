package com.beltevik.fyuse.Viewer;

import android.graphics.Matrix;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.beltevik.fyuse.CGHelpers;
import com.beltevik.fyuse.CGPoint;
import com.beltevik.fyuse.CGSize;
import com.beltevik.fyuse.DLog;
import com.beltevik.fyuse.DpaWorkItem;
import com.beltevik.fyuse.FyuseClass;
import com.beltevik.fyuse.FyuseDescriptor;
import com.beltevik.fyuse.FyuseImageBundle;
import com.beltevik.fyuse.FyuseViewer;
import com.beltevik.fyuse.GlobalConstants;
import com.beltevik.fyuse.Magic;
import com.beltevik.fyuse.TweeningView;
import com.beltevik.fyuse.helpers.UpdateInformation;

import beltevik.vislib.FyuseSize;
import beltevik.vislib.FyuseSlice;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class serves as an Intermediary between the FyuseViewer and the app.  It helps with rendering of frames
 * based on UI state and UI events.
 */

public class FyuseFrameHelper
{
    
    private static final String TAG = "FyuseFrameHelper";
    
    private static final boolean VERBOSE = false;
    
    private FyuseViewer fyuseViewer = null;
    
    private TweeningView tweeningView = null;
    
    private boolean[] processedSlices = null;
    private boolean[] processedFrames = null;
    
    private boolean isFullscreen = false;
    
    private float currentlyVisibleImageIndex = 0;
    
    private final static boolean LOCK = false;
    private static final ReentrantLock lock = new ReentrantLock();
    
    /**
     * This pool of two threads is static and shared by every helper instance, so two renders can
     * run at the same time.
     */
    static ExecutorService renderService = Executors
        .newFixedThreadPool(2);
    private float parallaxX = 0;
    private float parallaxY = 0;
    private CGPoint mNewParallax = new CGPoint(0, 0);
    
    public void initWithItem( DpaWorkItem item, TweeningView view, boolean fullscreen )
    {
        initWithItem( item.fyuse, view, fullscreen );
    }
    
    RenderListener renderListener = null;
    
    public void setRenderListener( RenderListener renderListener )
    {
        this.renderListener = renderListener;
    }
    
    FyuseDescriptor item = null;
    
    public void initWithItem( FyuseDescriptor item, TweeningView view, boolean fullscreen )
    {
        // This runs before item is replaced, so the listener gets onStopRender for the previous
        // fyuse. On the first call item is null and nothing is sent.
        setRenderReady( false );
        this.tweeningView = view;
        this.item = item;
        isFullscreen = fullscreen;
        parallaxX = 0;
        parallaxY = 0;
        currentlyVisibleImageIndex = 0;
        bundle = null;
        processedFrames = null;
        processedSlices = null;
        
        // The arrays are sized only when magic exists. updateProcessedBounds and markProgress
        // index them and need that.
        if ( item.getMagic() != null )
        {
            processedFrames = new boolean[ item.getMagic().getNumProcessedFrames() ];
            processedSlices = new boolean[ item.getMagic().getNoSlices() ];
        }
        
        initFyuseViewer( item, fullscreen );
    }
    
    /**
     * This is true if any of the four image variants (native or compressed, high or low) exists
     * and is writable. The || short-circuits, so the remaining paths are not checked after the
     * first hit.
     */
    private boolean doesFileExist( int frame )
    {
        boolean exists = false;
        exists = exists
            || ( new File( item.pathToNativeImage( frame, DpaWorkItem.Resolution.HIGH ) ).exists() && new File(
            item.pathToNativeImage( frame, DpaWorkItem.Resolution.HIGH ) ).canWrite() );
        exists = exists
            || ( new File( item.pathToNativeImage( frame, DpaWorkItem.Resolution.LOW ) ).exists() && new File(
            item.pathToNativeImage( frame, DpaWorkItem.Resolution.LOW ) ).canWrite() );
        exists = exists
            || ( new File( item.pathToCompressedImage( frame, DpaWorkItem.Resolution.HIGH ) ).exists() && new File(
            item.pathToCompressedImage( frame, DpaWorkItem.Resolution.HIGH ) ).canWrite() );
        exists = exists
            || ( new File( item.pathToCompressedImage( frame, DpaWorkItem.Resolution.LOW ) ).exists() && new File(
            item.pathToCompressedImage( frame, DpaWorkItem.Resolution.LOW ) ).canWrite() );
        return exists;
    }


    public void updateProcessedBounds(int start, int end)
    {

        int numSlices = item.getMagic().getNoSlices();
        int thumbSlice = item.getMagic().getThumbSlice();

        int lastSlice = numSlices - 1;

        int firstSlice = 0;
        int newEnd = -1;
        int newFirst = -1;

        int currentSlice = 0;

        // This grows the loaded end forward from the thumb slice, one whole slice at a time, and
        // stops at the first unprocessed slice so the range stays contiguous. For example, with
        // thumbSlice 2, slices 3 and 4 processed and slice 5 not, newEnd becomes the end frame of
        // slice 4.
        for (currentSlice = item.getMagic().getThumbSlice(); currentSlice < lastSlice; currentSlice++) {
            if( !processedSlices[ currentSlice + 1 ] ) {
                break;
            }
            int sliceEndFrame = item.getMagic().getSliceEndFrame( currentSlice + 1 );
            newEnd = sliceEndFrame;
        }
        // This is the mirror of the loop above, walking backward from the thumb slice toward slice
        // 0.
        for (currentSlice = item.getMagic().getThumbSlice(); currentSlice > firstSlice; currentSlice--) {
            if (!processedSlices[currentSlice - 1]) {
                break;
            }
            int sliceStartFrame = item.getMagic().getSliceStartFrame(currentSlice - 1);
            newFirst = sliceStartFrame;
        }
        int currentFrame;
        // This extends the first frame downward one frame at a time while the preceding frame is
        // known or found on disk. Unless fullscreen, it stops at the thumb slice start. Frames
        // found on disk are recorded so later calls skip the file check.
        for (currentFrame = fyuseViewer.getFirstFrame(); currentFrame > 0 && (isFullscreen || currentFrame > item.getMagic().getSliceStartFrame(thumbSlice)); currentFrame-- ) {
            // already processed frames extend the range
            if( processedFrames[ currentFrame -1 ] ) {
                newFirst = currentFrame -1;
                continue;
            }
            // check file
            if( doesFileExist( currentFrame - 1 ) ) {
                processedFrames[ currentFrame - 1 ] = true;
                newFirst = currentFrame -1;
            }
            else {
                // the frame is not available yet
                break;
            }
        }
        // The upper bound numProcessedFrames - 1 keeps currentFrame + 1 inside processedFrames.
        for (currentFrame = fyuseViewer.getLastFrame(); currentFrame < item.getMagic().getNumProcessedFrames() - 1 && (isFullscreen || currentFrame < item.getMagic().getSliceEndFrame(thumbSlice)); currentFrame++) {
            if( processedFrames[ currentFrame + 1 ]) {
                newEnd = currentFrame + 1;
            }
            else {
                if( doesFileExist( currentFrame +1 ) ) {
                    processedFrames[ currentFrame + 1 ] = true;
                    newEnd = currentFrame + 1;
                }
                else {
                    break;
                }
            }
        }
        // A slice counts as processed only when its whole frame span lies inside the current
        // loaded range.
        for( int i = 0; i < item.getMagic().getNoSlices(); i++ ) {
            int startLimit = item.getMagic().getSliceStartFrame( i );
            int endLimit = item.getMagic().getSliceEndFrame( i );
            if( startLimit >= fyuseViewer.getFirstFrame() && endLimit <= fyuseViewer.getLastFrame() ) {
                processedSlices[ i ] = true;
            }
        }
        // Readiness is judged on the range before this call's newFirst/newEnd are applied, so
        // growth found here affects readiness on the next call. The span must exceed
        // MIN_LOADED_FRAMES: first 10 and last 13 is not ready, last 14 is.
        if( ( fyuseViewer.getLastFrame() - fyuseViewer.getFirstFrame() ) > MIN_LOADED_FRAMES )
            setRenderReady( true );
        // -1 means nothing was found, and the range is only ever widened here, never narrowed.
        if( newEnd > 0 && newEnd > fyuseViewer.getLastFrame() )
            fyuseViewer.setLastFrame( newEnd );
        if( newFirst >= 0 && newFirst < fyuseViewer.getFirstFrame() )
            fyuseViewer.setFirstFrame( newFirst );
    }


    private int MIN_LOADED_FRAMES = 3;
    
    Object renderLock = new Object();
    
    private boolean isReadyToRender()
    {
        synchronized ( renderLock )
        {
            return readyToRender;
        }
    }
    
    private boolean readyToRender = false;
    
    /**
     * The flag changes only when both item and listener are set, otherwise the call is ignored
     * entirely. The listener callbacks run while renderLock is held.
     */
    public void setRenderReady( boolean render )
    {
        synchronized ( renderLock )
        {
            if ( item != null && renderListener != null )
            {
                readyToRender = render;
                if ( render )
                {
                    renderListener.onRenderReady();
                }
                else
                {
                    renderListener.onStopRender();
                }
            }
        }
    }
    
    Runnable forceRenderRunnable = null;
    
    /**
     * Interpolate between two frames based on the motion.  This is the high-level driver for all motion-based
     * updates to frame rendering.
     *
     * @param packet The MotionPacket to analyze and use to determine the new image to render.
     * @return The resolved image index, or a negative status code.
     */
    public int renderFrameForMotion( MotionManager.MotionPacket packet )
    {
        // This only logs. The call still runs on the main thread.
        if ( Looper.getMainLooper().getThread() == Thread.currentThread() )
        {
            DLog.w( "UITHREAD",
                "renderFrameForMotion | Warning: This function should not be getting called on the main thread!" );
        }
        
        int status = 0;
        
        if ( fyuseViewer == null )
        {
            status = -1;
        }
        else if ( !( fyuseViewer.motionEnabled || fyuseViewer.checkForReEnablingMotion() ) )
        {
            status = -2;
        }
        else
        {
            if ( !item.isLocal )
            {
                updateProcessedBounds( getLoadedFramesStart(), getLoadedFramesStart() );
            }
            
            // Swipes are blocked while motion data is applied and re-enabled at the end of this
            // block, so the two inputs do not update the frame at the same time.
            fyuseViewer.swipesEnabled = false;
            mNewParallax.x = 0;
            mNewParallax.y = 0;
            
            // resolve new image
            UpdateInformation updateInfo = new UpdateInformation();
            float resolvedIndex = fyuseViewer.processMotionData( packet, mNewParallax, updateInfo );
            parallaxX = mNewParallax.x;
            parallaxY = mNewParallax.y;
            
            float parallaxMagnitude = (float) Math.sqrt( mNewParallax.x * mNewParallax.x
                + mNewParallax.y * mNewParallax.y );
            
            // This rescales the vector to length g_MAX_PARALLAX while keeping its direction. For
            // example, with a maximum of 10, (12,16) of length 20 becomes (6,8).
            if ( parallaxMagnitude > GlobalConstants.g_MAX_PARALLAX )
            {
                float rescale = GlobalConstants.g_MAX_PARALLAX / parallaxMagnitude;
                mNewParallax.x = mNewParallax.x * rescale;
                mNewParallax.y = mNewParallax.y * rescale;
                parallaxX = mNewParallax.x;
                parallaxY = mNewParallax.y;
            }
            
            float newIndex = resolvedIndex;
            
            boolean acquired = true;
            
            boolean[] validFrame = { false };
            
            FyuseImageBundle frameBundle = bundle;
            if ( newIndex < 0 )
            {
                // A negative index fetches no bundle, so the previous bundle field is re-rendered
                // with the new transform once the rendering lock is held.
                acquired = fyuseViewer.acquireRenderingLock();
                
            }
            else
            {
                frameBundle = fyuseViewer.getImageBundle( newIndex, validFrame );
                bundle = frameBundle;
            }
            
            status = (int) newIndex;
            
            if ( acquired && ( newIndex >= 0 || updateInfo.shouldUpdateTransform ) )
            {
                CGHelpers.CATransform3DIdentity();
                
                CGHelpers.CATransform3D transform = fyuseViewer.getTransformForParallaxX( parallaxX, parallaxY );
                setImageBundle( frameBundle, transform, true );
                
            }
            else
            {
                if ( !acquired )
                { status = -3; }
                
                if ( newIndex < 0 )
                { status = -4; }
                
                if ( !updateInfo.shouldUpdateTransform )
                { status = -5; }
            }
            if ( frameBundle != null )
            {
                currentlyVisibleImageIndex = resolvedIndex;
            }
            else if ( validFrame[ 0 ] )
            {
            }
            fyuseViewer.swipesEnabled = true;
        }
        return status;
    }
    
    /**
     * This function is used to get one frame based on manual swipes.
     *
     * @param e1            The MotionEvent passed on by the swipe gesture.
     * @param e2            The second MotionEvent passed on by the swipe gesture.
     * @param distanceX     The delta x
     * @param distanceY     The delta y
     * @param gestureState  The state of the gesture.
     */
    public void renderFrameForSwipe( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY,
        FyuseViewer.GestureState gestureState )
    {
        if ( Looper.getMainLooper().getThread() == Thread.currentThread() )
        {
            DLog.w( "UITHREAD",
                "renderFrameForSwipe | Warning: This function should not be getting called on the main thread!" );
        }
        
        if ( fyuseViewer.swipesEnabled )
        {
            if ( !item.isLocal )
            {
                updateProcessedBounds( getLoadedFramesStart(), getLoadedFramesStart() );
            }
            
            // Sensor motion is paused for the whole gesture and restored only on HAS_ENDED, so
            // tilt does not fight the finger.
            if ( gestureState != FyuseViewer.GestureState.HAS_ENDED )
            {
                fyuseViewer.motionEnabled = false;
            }
            
            CGPoint newParallax = new CGPoint( 0.0f, 0.0f );
            CGPoint coordinateChanges = new CGPoint( 0.0f, 0.0f );
            coordinateChanges.x = distanceX;
            coordinateChanges.y = distanceY;
            
            // A jump over 250 in either axis discards both deltas. For example, distanceX 300 with
            // distanceY 5 yields (0,0).
            if ( Math.abs( coordinateChanges.x )>250.0f || Math.abs( coordinateChanges.y )>250.0f )
            {
                coordinateChanges.x = 0.0f;
                coordinateChanges.y = 0.0f;
            }
            
            UpdateInformation updateInfo = new UpdateInformation();
            float resolvedIndex = fyuseViewer.processSwipe( tweeningView, gestureState, coordinateChanges,
                newParallax, updateInfo );
            
            parallaxX = newParallax.x;
            parallaxY = newParallax.y;
            
            CGHelpers.CATransform3DIdentity();
            
            CGHelpers.CATransform3D transform = fyuseViewer.getTransformForParallaxX( parallaxX, parallaxY );
            renderImageWithTransform( resolvedIndex, transform, updateInfo );
            
            if ( gestureState == FyuseViewer.GestureState.HAS_ENDED )
            {
                fyuseViewer.motionEnabled = true;
            }
        }
    }
    
    /**
     * This function is widely responsible for interpolating between two frames based on resolvedIndex.
     * After transforms have been applied the result is then displayed onscreen, although this may happen
     * asyncronously.
     *
     * @param resolvedIndex   The interpolated index of the image.
     * @param transform       The transform matrix to apply
     * @param updateReason    The reason the caller gave for the update.
     */
    public void renderImageWithTransform( float resolvedIndex, CGHelpers.CATransform3D transform,
        UpdateInformation updateReason )
    {
        float newIndex = resolvedIndex;
        
        // When the bundle for a non-negative index is null, nothing is drawn and the visible index
        // keeps its old value.
        if ( newIndex >= 0 )
        {
            boolean[] validFrame = { false };
            FyuseImageBundle frameBundle = fyuseViewer.getImageBundle( newIndex, validFrame );
            bundle = frameBundle;
            
            if ( frameBundle != null )
            {
                currentlyVisibleImageIndex = resolvedIndex;
                setImageBundle( frameBundle, transform, true );
            }
        }
        else
        {
            // A negative index redraws only when the caller asked for a transform update and the
            // rendering lock is acquired.
            if ( !updateReason.shouldUpdateTransform )
            {
                return;
            }
            if ( fyuseViewer.acquireRenderingLock() )
            {
                setImageBundle( null, transform, false );
            }
        }
    }
    
    private FyuseImageBundle bundle = null;
    
    /**
     * This one is called to force render the current frame of the initialized Fyuse to the UI.
     * This does not return any status and uses the asyncronous ExecutorService to render images as needed.
     */
    public void forceRenderCurrentFrame()
    {
        // The runnable is built once and reused. It reads parallaxX/Y and the viewer when it runs,
        // not when it is submitted.
        if ( forceRenderRunnable == null )
        {
            forceRenderRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    if ( Looper.getMainLooper().getThread() == Thread.currentThread() )
                    {
                        DLog.w( "UITHREAD", "renderFirstFrame | Warning: This function should not be getting called on the main thread!" );
                    }

                    boolean[] validFrame = { false };
                    validFrame[ 0 ] = false;

                    fyuseViewer.resetDrawingState();

                    UpdateInformation updateInfo = new UpdateInformation();
                    updateInfo.shouldUpdateImage = true;
                    boolean acquired = true;

                    float resolvedIndex = fyuseViewer.getVisibleImageIndex();

                    float newIndex = resolvedIndex;

                    if ( newIndex < 0 )
                    {
                        // A negative visible index falls back to the thumbnail, clamped so an
                        // unset thumbnail gives frame 0.
                        newIndex = Math.max( fyuseViewer.fyuse.getThumbnailIndex(), 0 );
                        fyuseViewer.resetIMUInformationToFrame( newIndex );
                    }

                    FyuseImageBundle frameBundle = bundle;
                    if ( newIndex < 0 )
                    {
                        acquired = fyuseViewer.acquireRenderingLock();
                    }
                    else
                    {
                        frameBundle = fyuseViewer.getImageBundle( newIndex, validFrame );
                    }

                    if ( acquired && ( newIndex >= 0 || updateInfo.shouldUpdateTransform ) )
                    {
                        CGHelpers.CATransform3DIdentity();

                        CGHelpers.CATransform3D transform = fyuseViewer.getTransformForParallaxX( parallaxX, parallaxY );
                        setImageBundle( frameBundle, transform, true );
                    }
                    if ( frameBundle != null )
                    {
                        bundle = frameBundle;
                        currentlyVisibleImageIndex = newIndex;
                    }
                    else if ( validFrame[ 0 ] )
                    {
                    }
                }
            };
        }
        renderService.submit( forceRenderRunnable );
    }
    
    /**
     * This one is called to force render the first frame of the initialized Fyuse to the UI.
     *
     * @return Returns status codes for certain error cases.
     */
    public int forceRenderFirstFrame()
    {
        int ret = 0;
        if ( Looper.getMainLooper().getThread() == Thread.currentThread() )
        {
            DLog.w( "UITHREAD",
                "forceRenderFirstFrame | Warning: This function should not be getting called on the main thread!" );
        }
        
        boolean[] validFrame = { true };
        validFrame[ 0 ] = true;
        fyuseViewer.resetDrawingState();
        
        // The thumbnail index is clamped to 0 or more. If its bundle is missing, frame 0 is tried,
        // and -1 is returned when neither is available.
        float newIndex = Math.max( fyuseViewer.fyuse.getThumbnailIndex(), 0 );
        fyuseViewer.resetIMUInformationToFrame( newIndex );
        
        bundle = fyuseViewer.getImageBundle( newIndex, validFrame );
        
        if ( bundle == null )
        {
            newIndex = 0;
            bundle = fyuseViewer.getImageBundle( 0, validFrame );
        }
        
        // The first frame is shown without parallax.
        parallaxX = 0;
        parallaxY = 0;
        
        CGHelpers.CATransform3D transform = fyuseViewer.getTransformForParallaxX( parallaxX, parallaxY );
        setImageBundle( bundle, transform, true );
        
        if ( bundle != null )
        {
            currentlyVisibleImageIndex = newIndex;
        }
        else
        {
            ret = -1;
        }
        return ret;
    }
    
    /**
     * Performs initialization on the FyuseViewer based on the supplied FyuseDescriptor.
     * Note that the state determined by previous initializations is lost.
     *
     * @param item            The FyuseDescriptor object to initialize with.
     * @param fullscreen      whether this Fyuse is fullscreen.  If not then we only load the thumbslice frames.
     */
    public void initFyuseViewer( FyuseDescriptor item, boolean fullscreen )
    {
        if ( fyuseViewer != null )
        {
            fyuseViewer.cleanup();
        }
        else
        {
            fyuseViewer = new FyuseViewer();
        }
        
        fyuseViewer = new FyuseViewer();
        
        FyuseClass fyuse;
        
        if ( item.isLocal )
        {
            fyuseViewer.initWithFyuseDirectory( item.pathToCache(), item.fyuseId, fullscreen );
            fyuse = fyuseViewer.getFyuse();
        }
        else
        {
            FyuseClass magic = populateFyuseObject( item );
            fyuseViewer.initWithFyuse( magic, item.pathToCache(), item.fyuseId, item, fullscreen );
            fyuse = magic;
        }
        
        fyuseViewer.setTweeningEnabled( true );
        fyuseViewer.setMotionEnabled( true );
        // initWithItem resets currentlyVisibleImageIndex to 0 before this runs.
        fyuseViewer.resetIMUInformationToFrame( currentlyVisibleImageIndex );
        
        // A local fyuse is fully available: the range covers every processed frame and rendering
        // is enabled at once. A server fyuse starts at the thumb slice and grows from files
        // already on disk.
        if ( item.isLocal )
        {
            fyuseViewer.setFirstFrame( 0 );
            fyuseViewer.setLastFrame( fyuseViewer.getFyuse().getNumberOfProcessedFrames() - 1 );
            
            Log.d( TAG, "fyuseId: " + item.fyuseId + " | LOCAL | start frame: " + fyuseViewer.getFirstFrame() + " last frame: " + fyuseViewer.getLastFrame() );
            
            setRenderReady( true );
        }
        else
        {
            int startFrame = fyuse.getSlice( item.getMagic().getThumbSlice() ).getStart_frame();
            int endFrame = fyuse.getSlice( item.getMagic().getThumbSlice() ).getStart_frame();
            fyuseViewer.setFirstFrame( startFrame );
            fyuseViewer.setLastFrame( endFrame );
            updateProcessedBounds( startFrame, endFrame );
        }
    }
    
    /**
     * Any of the four image files existing marks a frame, with no writability check. progressArray
     * must hold at least getNumProcessedFrames entries.
     */
    private void readLastProgress( FyuseDescriptor item, boolean[] progressArray )
    {
        int start = item.getMagic().getSliceStartFrame( 0 );
        
        for ( int frame = start; frame < item.getMagic().getNumProcessedFrames(); frame++ )
        {
            String smallImg = item.pathToCompressedImage( frame, DpaWorkItem.Resolution.LOW );
            String bigImg = item.pathToCompressedImage( frame, DpaWorkItem.Resolution.HIGH );
            String smallImgDecomp = item.pathToNativeImage( frame, DpaWorkItem.Resolution.LOW );
            String bigImgDecomp = item.pathToNativeImage( frame, DpaWorkItem.Resolution.HIGH );
            if ( new File( smallImg ).exists() || new File( smallImgDecomp ).exists()
                || new File( bigImg ).exists() || new File( bigImgDecomp ).exists() )
            {
                progressArray[ frame ] = true;
            }
        }
    }
    
    /**
     * Duplicates the supplied FyuseDescriptor into a FyuseClass.  This is used when prepare to initialize the
     * FyuseViewer with a non-local Fyuse (an unextracted Fyuse from the server)
     *
     * @param item            The FyuseDescriptor to duplicate.
     * @return                The resulting FyuseClass to use in FyuseViewer initialization.
     */
    private FyuseClass populateFyuseObject( FyuseDescriptor item )
    {
        
        FyuseClass fyuse = null;
        
        if ( item == null )
        {
            fyuse = null;
        }
        else
        {
            
            fyuse = new FyuseClass();
            
            Magic magic = item.getMagic();
            
            // Thumbnail:
            fyuse.setThumbnailIndex( magic.getThumbnailIndex() );
            
            // Processed frame range:
            fyuse.setStartFrame( magic.getStartFrame() );
            fyuse.setEndFrame( magic.getEndFrame() );
            // A negative end frame means no end is given, so the processed frame count is used
            // instead.
            if ( magic.getEndFrame() < 0 )
            {
                fyuse.setEndFrame( magic.getNumProcessedFrames() );
            }
            fyuse.setNumberOfProcessedFrames( magic.getNumProcessedFrames() );
            
            // Front Camera:
            fyuse.setWhetherRecordedWithFrontCamera( magic.getFrontCamera() > 0 );
            
            fyuse.setThumbnailIndex( magic.getThumbnailIndex() );
            
            // Direction and Curvature:
            fyuse.setDirectionX( magic.getDirectionX() );
            fyuse.setDirectionY( magic.getDirectionY() );
            fyuse.setCurvature( magic.getCurvature() );
            
            // Gravity:
            
            int rotationMode = magic.getRotation_mode();
            
            // Mode 2 gives vertical gravity, with its sign taken from the horiz flag. Modes 0 and
            // 1 give horizontal gravity, whose sign also flips with the front camera. Front+0 or
            // back+1 give +1, front+1 or back+0 give -1, and any other mode leaves gravity unset.
            if ( rotationMode == 2 )
            {
                fyuse.setGravityX( 0.0f );
                if ( magic.getHoriz() == false )
                {
                    fyuse.setGravityY( 1.0f );
                }
                else
                {
                    fyuse.setGravityY( -1.0f );
                }
            }
            else
            {
                fyuse.setGravityY( 0.0f );
                if ( fyuse.wasRecordedUsingFrontCamera() && rotationMode == 0 )
                {
                    fyuse.setGravityX( 1.0f );
                }
                else if ( !fyuse.wasRecordedUsingFrontCamera() && rotationMode == 1 )
                {
                    fyuse.setGravityX( 1.0f );
                }
                else if ( fyuse.wasRecordedUsingFrontCamera() && rotationMode == 1 )
                {
                    fyuse.setGravityX( -1.0f );
                }
                else if ( !fyuse.wasRecordedUsingFrontCamera() && rotationMode == 0 )
                {
                    fyuse.setGravityX( -1.0f );
                }
            }
            
            // Other Stabilization
            fyuse.setStabilizationDataFrameOffset( magic.getStabilizationDataFrameOffset() );
            
            // Sizes:
            FyuseSize sz = new FyuseSize( magic.getWidth(), magic.getHeight()  );
            fyuse.setProcessedSize( sz );
            FyuseSize camSz = new FyuseSize( magic.getCameraWidth(), magic.getCameraHeight() );
            fyuse.setCameraSize( camSz );

            // Now handle the slices:
            int idx;
            for (idx = 0; idx < magic.getNoSlices(); ++idx )
            {
                FyuseSlice slice = new FyuseSlice();
                slice.setIndex( idx );
                slice.setStart_frame( magic.getSliceStartFrame( idx ) );
                slice.setEnd_frame( magic.getSliceEndFrame( idx ) );
                slice.setIndex( idx );
                // Each slice's file names are derived from its index. For example, slice 3 uses
                // fyuse_mjpeg_slice3.index and fyuse_mjpeg_slice3.mp4.
                slice.setH264_file_name( String.format( GlobalConstants.g_SERVER_H264_PATTERN, idx ) );
                slice.setIndex_file_name( "fyuse_mjpeg_slice" + idx + ".index" );
                slice.setMjpeg_file_name( "fyuse_mjpeg_slice" + idx + ".mp4" );
                fyuse.addSlice( slice );
            }
        }
        
        return fyuse;
    }
    
    /**
     * Set a new image bundle with a given transform and request a render from the TweeningView.
     *
     * @param bundle          The bundle to begin loading with the supplied matrix.
     * @param mat             The transform to apply to the image when it is rendered.
     * @param warn_null       Currently unused.
     *
     * @return The Status code.
     */
    int setImageBundle( final FyuseImageBundle bundle, final CGHelpers.CATransform3D mat, final boolean warn_null )
    {
        int ret = 0;
        
        // A bundle counts as empty when both images are null, and nothing is drawn (-1). Missing
        // viewer or view gives -2, and a missing renderer gives -6.
        if ( bundle == null || ( bundle.getImage0() == null && bundle.getImage1() == null ) )
        {
            ret = -1;
        }
        else
        {
            if ( fyuseViewer != null && tweeningView != null )
            {
                final Matrix matrix = new Matrix();
                CGSize imageSize = bundle.imageSize();

                CGSize viewSize = new CGSize( tweeningView.getWidth(), tweeningView.getHeight() );

                float scale = fyuseViewer.getScaleForImageSize( imageSize, viewSize );

                CGHelpers.CATransform3D scaleMatrix = CGHelpers.CATransform3DMakeAffineTransform(
                    CGHelpers.CGAffineTransformMakeScale( scale, scale ) );

                // The motion transform comes first and the fit-to-view scale after it. Swapping
                // the operands changes how parallax offsets scale with the view size.
                CGHelpers.CATransform3D transform = CGHelpers.CATransform3DConcat( mat, scaleMatrix );

                float[] androidMatrixValues = new float[ 9 ];

                CGHelpers.CATransform3DToAndroidMatrix( transform, androidMatrixValues, imageSize );

                matrix.setValues( androidMatrixValues );

                int orientation = 0;

                // Server fyuses that rotate with gravity take their angle from the rotation mode:
                // 0 gives 0, 1 gives 180 and 2 gives 90 degrees. Any other mode leaves 0.
                if ( item != null && !item.isLocal && item.getMagic() != null && fyuseViewer.rotateWithGravity )
                {
                    switch ( item.getMagic().getRotation_mode() )
                    {
                        case 0:
                            orientation = 0;
                            break;
                        case 1:
                            orientation = 180;
                            break;
                        case 2:
                            orientation = 90;
                            break;
                    }
                }
                else
                {
                    // A full-screen orientation of 180 gives -90 degrees. Every other value,
                    // including 0, gives 90.
                    switch ( fyuseViewer.getFyuse().getFullScreenOrientation() )
                    {
                        default:
                            orientation = 90;
                            break;
                        case 180:
                            orientation = -90;
                            break;
                    }
                }

                matrix.postRotate( orientation );
                // The three steps compose as viewCentre * rotation * scaled transform *
                // (-imageCentre). The image centre is moved to the origin, rotated there, then
                // placed at the view centre. For example, with a 1000x500 image in a 1080x1920
                // view, point (500,250) lands on (540,960) before the motion transform is applied.
                matrix.preTranslate( -(float) imageSize.width / 2.0f, -(float) imageSize.height / 2.0f );
                matrix.postTranslate( (float) viewSize.width / 2.0f, (float) viewSize.height / 2.0f );

                float[] matValues9 = new float[ 9 ];
                matrix.getValues( matValues9 );

                if ( bundle != null )
                {
                    if ( tweeningView != null && tweeningView.renderer_ != null )
                    {
                        // The image and matrix are both staged as pending before requestRender, so
                        // the next drawn frame shows them together. Requesting the render first
                        // could draw the new image with the old matrix.
                        bundle.uploadToPending( tweeningView.renderer_, item != null ? item.fyuseId : null );
                        tweeningView.renderer_.setImageMatrixPending( matrix );
                        tweeningView.requestRender();
                    }
                    else
                    {
                        ret = -6;
                    }
                }
                else
                {
                    if ( tweeningView == null || tweeningView.renderer_ == null )
                    {
                        ret = -8;
                    }
                    else
                    {
                        if ( tweeningView.getVisibility() == View.VISIBLE )
                        {
                            tweeningView.renderer_.setImageMatrixPending( matrix );
                            tweeningView.requestRender();
                            ret = -7;
                        }
                        else
                        {
                            ret = -8;
                        }
                    }
                }
            }
            else
            {
                ret = -2;
            }
        }
        return ret;
    }
    
    /**
     * Set the tilt (gravity) callback listener.  It is used to register and unregister events.
     *
     * @param listener        The callback listener to set.
     */
    public void setTiltListener( TiltListener listener )
    {
        if ( fyuseViewer != null )
            fyuseViewer.setTiltListener( listener );
    }
    
    /**
     * Mark the given slice/frame combination as having been downloaded.
     *
     * @param slice           The slice index
     * @param frame           The frame index
     */
    public void markProgress( int slice, int frame )
    {
        if ( item.getMagic() == null )
            return;
        
        // If we have safely arrived at a new frame
        if ( frame >= item.getMagic().getSliceStartFrame( item.getMagic().getThumbSlice() )
            && ( frame <= fyuseViewer.getFirstFrame()
            || frame >= fyuseViewer.getLastFrame() ) )
        {
            try {
                // mark it as downloaded in our array
                processedFrames[frame] = true;
            } catch (ArrayIndexOutOfBoundsException e) {
                // A frame index beyond processedFrames is logged and ignored rather than thrown.
                Log.w( "markProgress", "OUT OF BOUNDS. processedFrames.length=" + processedFrames.length + " frame=" + frame );
                e.printStackTrace();
                return;
            }

            if ( item == null || fyuseViewer == null )
                return;
            
            // If we have not yet played the whole thumbslice
            if ( frame >= item.getMagic().getSliceStartFrame( item.getMagic().getThumbSlice() ) && ( isFullscreen || frame <= item.getMagic().getSliceEndFrame( item.getMagic().getThumbSlice() ) ) )
            {
                // if we should update the last loaded frame
                if ( frame > fyuseViewer.getLastFrame() )
                {
                    // for continuous loading/playing:
                    // we shall only update the last frame if all previous are loaded
                    // this has to be done to avoid playing random frames in the middle
                    // if e.g. 25% of the thumbslice should be loaded, the last frame becomes 25%
                    // but then other random frames arrive => they can not yet be added without
                    // creating a gap in the video (meaning the video may pause for a sec in the
                    // middle and the flow will be lost!)
                    for ( int i = fyuseViewer.getLastFrame(); i < frame; i++ )
                    {
                        if ( processedFrames[ i + 1 ] )
                        {
                            fyuseViewer.setLastFrame( i + 1 );
                        }
                        else
                        {
                            // exit after the first missing frame
                            break;
                        }
                    }
                }
            }
        }
    }

    private String pendingFyuseId = "";
    private boolean processingCompletePending = false;
    Object processingPendingLock = new Object();

    /**
     * This is a single slot: a later call replaces the id, so only the most recent fyuse reports
     * as pending.
     */
    public void markProcessingComplete( String fyuseId )
    {
        synchronized( processingPendingLock ) {
            processingCompletePending = true;
            pendingFyuseId = fyuseId;
        }
    }

    public boolean getProcessingPending( String fyuseId )
    {
        synchronized( processingPendingLock ) {
            boolean pending = false;
            // A null fyuseId never matches, because equals returns false for null.
            if (processingCompletePending && pendingFyuseId.equals(fyuseId)) pending = true;
            return pending;
        }
    }

    public void clearPending( )
    {
        synchronized( processingPendingLock ) {
            processingCompletePending = false;
            pendingFyuseId = "";
        }
    }

    /**
     * Mark all slices of the current Fyuse as processed.
     */
    public void markAllSlicesProcessed()
    {
        for( int i = 0; i < item.getMagic().getNoSlices(); i++ ) {
            markSliceProcessed( i );
        }
    }

    /**
     * Mark the given slice as processed when it has been downloaded.  This is used primarily
     * for server Fyuses.
     *
     * @param index           The index of the given slice.
     */
    public void markSliceProcessed( int index )
    {
        if ( item == null || fyuseViewer == null || ( !item.isLocal && item.getMagic() == null ) )
            return;
        
        // The slice flags are allocated lazily here, but processedFrames must already exist from
        // initWithItem.
        if ( processedSlices == null )
            processedSlices = new boolean[item.getMagic().getNoSlices()];
        
        processedSlices[index] = true;
        
        
        int startFrame = item.getMagic().getSliceStartFrame( index );
        int endFrame   = item.getMagic().getSliceEndFrame( index );
        
        // mark the frames of this slice as processed
        for ( int i = startFrame; i <= endFrame; i++ )
        {
            processedFrames[ i ] = true;
        }
        
    }
    
    /**
     * Set the loaded range of the FyuseViewer to the frames of the thumbslice.
     */
    public void markThumbSliceProcessed()
    {
        fyuseViewer.setFirstFrame( item.getMagic().getSliceStartFrame( item.getMagic().getThumbSlice() ) );
        fyuseViewer.setLastFrame( item.getMagic().getSliceEndFrame( item.getMagic().getThumbSlice()  ) );
    }
    
    /**
     * This sets the currently loaded range determining where in the current Fyuse we have enough data to being rendering.
     *
     * @param start           The first loaded frame.
     * @param end             The last loaded frame.
     */
    public void setLoadedRange( int start, int end )
    {
        fyuseViewer.setFirstFrame( start );
        fyuseViewer.setLastFrame( end );
    }

    /**
     * Check if there are any frames to PLAY at the moment.
     *
     * @return                True if there is at least one frame to PLAY.
     */
    public boolean areFramesLoaded()
    {
        // Strictly greater: a range where first equals last counts as nothing loaded.
        return (fyuseViewer.getLastFrame() > fyuseViewer.getFirstFrame());
    }

    /**
     * Return the currently loaded range start frame.
     *
     * @return                The start frame.
     */
    public int getLoadedFramesStart()
    {
        // -1 signals that no viewer has been created yet.
        if ( fyuseViewer == null )
        {
            return -1;
        }
        return fyuseViewer.getFirstFrame();
    }
    
    /**
     * Return the currently loaded range end frame.
     *
     * @return                The end frame.
     */
    public int getLoadedFramesEnd()
    {
        if ( fyuseViewer == null )
        {
            return -1;
        }
        return fyuseViewer.getLastFrame();
    }
    
}
