/*
 * Feeds camera preview frames through a two-stage worker pipeline and passes the frames it keeps
 * to a video encoder. The camera fills one of five preallocated buffers per frame. The preview
 * callback collects the previous frame's result from ProcessingThread, sends frames the
 * CameraProcessor kept to EncodingThread, returns dropped or already encoded buffers with
 * addCallbackBuffer, then hands the new frame to ProcessingThread. Each worker hands off through
 * two one-permit fair semaphores, so each stage works on one frame at a time. Encoder stop and
 * restart requests are flags guarded by mEncoderLock and acted on by stopEncoderWhenFinished.
 */
package com.beltevik.fyuse.Camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;

import com.beltevik.fyuse.CountlyEvents;
import com.beltevik.fyuse.DLog;
import com.beltevik.fyuse.FyuseCameraProfile;
import com.beltevik.fyuse.GlobalConstants;
import com.beltevik.fyuse.IOHelper;
import com.beltevik.fyuse.MJPEGUtils.MPEGEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.opencv.core.Size;

/**
 * This class is responsible for handling and maintaining all operations around
 * acquiring frames from the device camera during recording.
 */
public class CameraCaptureManager {
    // === Encoding members === //
	private MPEGEncoder mEncoder;
    // The buffer where camera image data is returned to during preview.
    private byte[] mBackBuffer;
    /**
     * Together with mBackBuffer and the next three fields, these are the five same-sized buffers
     * that initiateRecording allocates and queues. With setPreviewCallbackWithBuffer they are the
     * only memory the camera writes preview frames into, so a buffer that is never queued again
     * means one fewer frame slot.
     */
    private byte[] mFrontBuffer;
    private byte[] mBuffer3;
    private byte[] mBuffer4;
    private byte[] mBuffer5;
    /**
     * Output semaphore of the processing thread (one permit, fair). It stays taken from setInput
     * until that thread finishes the frame, so acquiring it waits for the current frame's result.
     */
    Semaphore mProcessingSemaphore;
    /**
     * Same role for the encoding thread: acquiring it waits for the encoder to finish its frame
     * before that buffer is touched.
     */
    Semaphore mEncodingSemaphore;
    ProcessingThread mProcessingThread;
    EncodingThread mEncodingThread;

    // === Camera results/parameters === //
    Size mCameraParameters;
    /**
     * Passed with every frame to the processing thread; nothing shown changes it after
     * construction.
     */
    private int mCameraRotation = 90;

    // === Processing loop === //
    private Object mProcessingLock = new Object();
    /**
     * Guards mShouldStopEncoder and mShouldRestartEncoder. Java monitors are reentrant, so
     * stopEncoderWhenFinished can call the locked setters while it already holds this lock.
     */
    private Object mEncoderLock = new Object();
    /**
     * Also read and written under mProcessingLock; waitAndStopEncoder, stopRestartEncoder and
     * changeEncoderState notify waiters on that lock only while this is true.
     */
    private volatile boolean mProcessingThreadPaused = true;
    private volatile boolean mShouldStopEncoder = false;
    /**
     * Starts true; setupEncoder clears it, and finishAndResetThreads sets it true again before
     * stopping the encoder.
     */
    private volatile boolean mShouldRestartEncoder = true;
    private boolean mProcessingInProgress = false;

    // === Object handles === //
    private CameraActivity mParent;
    private boolean VERBOSE = false;

    // === Debugging === //
    private int kept_frames = 0;
    /**
     * Both counters advance only inside VERBOSE log calls, so they stay zero while VERBOSE is
     * false.
     */
    private int dropped_frames = 0;
    private int frame_id = 0;
    private CameraProcessor mCameraProcessor;
    private Camera mCamera;
    private Camera.PreviewCallback mPreviewCallback;
    
    /**
     * Worker that runs CameraProcessor.onPreviewFrame on one frame at a time and records whether
     * that frame should be encoded. The caller gives up the buffer in setInput, the thread owns it
     * until it releases the output semaphore, and getBuf hands it back.
     */
    private class ProcessingThread extends Thread {
    	public boolean done = true;
    	/**
    	 * Fair one-permit semaphore that the constructor empties, so run blocks until the first
    	 * setInput releases it; each release lets exactly one frame through.
    	 */
    	public Semaphore mWorkSemaphore = new Semaphore(1, true);
    	public Semaphore mOutputSemaphore;
    	public byte [] mData = null;
    	public int frame_count;
    	/**
    	 * Shadows the outer mCameraRotation and holds the value given to setInput for the frame in
    	 * flight.
    	 */
    	public int mCameraRotation = 0;
    	public boolean mMirrorVertically = false;
    	public boolean mWriteFrameToVideo = false;
    	/**
    	 * True until the first setInput. The preview callback skips collecting a result while it
    	 * is true, because no frame has been processed yet. initiateRecording sets it back to
    	 * true.
    	 */
    	public boolean mFirstFrame = true;
    	public boolean has_work = false;
    	/**
    	 * Set when a frame finishes and cleared by getBuf, so a finished buffer is handed out only
    	 * once.
    	 */
    	public boolean have_buf = false;
    	public long mFrameTimeStamp = 0;
    	private boolean mRunning = true;
    	
    	public ProcessingThread(Semaphore output_semaphore) {
    		super();
    		mOutputSemaphore = output_semaphore;
    		try {
    			// Taken on the constructing thread so that run finds zero permits and waits.
    			mWorkSemaphore.acquire();
    		} catch (InterruptedException ex) {
    			ex.printStackTrace();
    		}
    	}
    	
        /**
         * Stores the inputs, takes the output permit (waiting while it is held), then releases the
         * work permit. The output permit stays taken until run finishes this frame, and that is
         * what the next collector waits on.
         */
        public void setInput(byte [] data, int cameraRotation, boolean mirrorVertically, long frameTimestamp) {
        	if (VERBOSE) DLog.d("ProcessingThread", "THREAD_DEBUG Setting input data!");
        	mData = data;
        	mCameraRotation = cameraRotation;
        	mMirrorVertically = mirrorVertically;
        	mFrameTimeStamp = frameTimestamp;
        	has_work = true;
        	mFirstFrame = false;
    		try {
    			// If interrupted here, the fields are already overwritten but the worker is never
    			// signalled, so this frame is not processed.
    			mOutputSemaphore.acquire();
    		} catch (InterruptedException e) {
    			if (VERBOSE) DLog.d("ProcessingThread", "THREAD_DEBUG interrupted, exiting");
        		return;
    		}
    		if (VERBOSE) DLog.d("ProcessingThread", "THREAD_DEBUG took the output semaphore: "+ mOutputSemaphore.availablePermits());
    		mWorkSemaphore.release();
    		if (VERBOSE) DLog.d("ProcessingThread", "THREAD_DEBUG Released work semaphore: " + mWorkSemaphore.availablePermits());
        }
        
        /**
         * Loops until interrupt(): it waits for a frame, asks the CameraProcessor whether to keep
         * it, marks the buffer ready and returns the output permit. The mirror flag is read from
         * the parent at processing time, not taken from the value stored by setInput.
         */
        public void run() { 
    		long start, end;
    		while (mRunning) {
    			if (VERBOSE) DLog.d("ProcessingThread", "THREAD_DEBUG Waiting to acquire semaphore");

    			try {
    				mWorkSemaphore.acquire();
    			} catch (InterruptedException e) {
    				if (VERBOSE) DLog.d("ProcessingThread", "THREAD_DEBUG interrupted, exiting");
					// Releases an output permit on the way out so that a collector waiting on it
					// can proceed.
					mOutputSemaphore.release();
    				return;
    			}

    			if (VERBOSE) DLog.d("ProcessingThread", "THREAD_DEBUG Got work semaphore");

    			start = System.currentTimeMillis();
    			// The result decides where the buffer goes in the preview callback: true sends it
    			// to the encoding thread, false returns it to the camera.
    			mWriteFrameToVideo = mCameraProcessor.onPreviewFrame(mData, mCameraRotation, 
    					mParent.mMirrorVertically, mFrameTimeStamp);
    			end = System.currentTimeMillis();
    			
    			long proc_time = end - start;
    			if (VERBOSE) DLog.d("ProcessingThread", "THREAD_DEBUG Finished processing frame " + frame_count + " in " + proc_time + " ms, releasing semaphore");
    			frame_count++;    				
    			have_buf = true;
    			
    			// Completes the handoff begun in setInput; from here on the buffer belongs to
    			// whoever acquires this semaphore.
    			mOutputSemaphore.release();
    			if (VERBOSE) DLog.d("ProcessingThread", "THREAD_DEBUG Released: " + mOutputSemaphore.availablePermits());
        	}
       }
        

        /**
         * @return the mFirstFrame
         */
        public boolean isFirstFrame() {
            return mFirstFrame;
        }

        
		/**
		 * The loop flag is cleared before interrupting, so a worker busy on a frame also exits
		 * after that frame instead of waiting again.
		 */
		public void interrupt() {
			mRunning = false;
			super.interrupt();
		}
		
        /**
         * Callers take the output semaphore first, so the worker is not using this buffer when it
         * is handed out.
         */
        public byte [] getBuf() {
        	have_buf = false;
        	return mData;
        }
        
        public boolean getWriteFrameToVideo() {
        	return mWriteFrameToVideo;
        }
        
        public boolean haveBuf() {
        	return have_buf;
        }
    } 
    
    /**
     * Second stage, which writes each kept frame with MPEGEncoder.encodeFromBuffer using the same
     * two-semaphore handoff as ProcessingThread. After a frame is encoded, its buffer stays here,
     * flagged by have_buf, until the preview callback or finishAndResetThreads returns it to the
     * camera.
     */
    private class EncodingThread extends Thread {
    	public Semaphore mWorkSemaphore = new Semaphore(1, true);
    	public Semaphore mOutputSemaphore;
    	public byte [] mData;
    	public int frame_count = 0;
    	public boolean have_buf = false;
    	/**
    	 * Left at Java's default false and only ever set false, so isFirstFrame() returns false
    	 * from the start and the callback's encoder checks run from the very first frame.
    	 */
    	public boolean mFirstFrame;
    	private boolean mRunning = true;

		public EncodingThread(Semaphore output_semaphore) {
    		super();
    		mOutputSemaphore = output_semaphore;
    		try {
				mWorkSemaphore.acquire();
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
    		
    	}
    	
        /**
         * Same handoff as ProcessingThread.setInput: taking the output permit waits for the
         * previous encode to finish, then the work permit is released.
         */
        public void setInput(byte [] data) {
        	mData = data;
        	mFirstFrame = false;
        	
    		try {
    			mOutputSemaphore.acquire();
    		} catch (InterruptedException e) {
    			if (VERBOSE) DLog.d("EncodingThread", "THREAD_DEBUG interrupted, exiting");
        		return;
    		}
    		if (VERBOSE) DLog.d("EncodingThread", "THREAD_DEBUG took the output semaphore: "+ mOutputSemaphore.availablePermits());
    		mWorkSemaphore.release();
    		if (VERBOSE) DLog.d("EncodingThread", "THREAD_DEBUG Released work semaphore: " + mWorkSemaphore.availablePermits());
        }
        
        public void run() { 
    		long start, end;
    		while (mRunning) {
    			if (VERBOSE) DLog.d("EncodingThread", "THREAD_DEBUG Waiting to acquire semaphore");

    			try {
    				mWorkSemaphore.acquire();
    			} catch (InterruptedException e) {
    				if (VERBOSE) DLog.d("EncodingThread", "THREAD_DEBUG interrupted, exiting");
					mOutputSemaphore.release();
    				return;
    			}

    			if (VERBOSE) DLog.d("EncodingThread", "THREAD_DEBUG Got work semaphore");
    			
    			try {				
	    			start = System.currentTimeMillis();				
	    			// stopEncoderWhenFinished is the only caller shown that passes null and true.
	    			mEncoder.encodeFromBuffer(mData, false);
	    			end = System.currentTimeMillis();
	    			
	    			long proc_time = end - start;
	    			if (VERBOSE) DLog.d("EncodingThread", "THREAD_DEBUG Finished encoding frame " + frame_count + " in " + proc_time + " ms, releasing semaphore");
	    			frame_count++;
	    			// Set only after a successful encode; when encodeFromBuffer throws
	    			// IllegalStateException, have_buf stays false and the haveBuf checks do not
	    			// return this buffer to the camera.
	    			have_buf = true;
    			} catch (IllegalStateException e) {
    				// Turns the stack trace into text so it fits in the single DLog error line.
    				ByteArrayOutputStream baos = new ByteArrayOutputStream();
    				PrintStream ps = new PrintStream(baos);
    				e.printStackTrace(ps);
    				DLog.e("Encoding Thread", "Caught an illegal  state exception, must be closing asynchronously..." +baos.toString());    				
    			} finally {
	    			// Runs in finally so the output permit comes back even when encoding fails;
	    			// otherwise the next collector would block.
	    			mOutputSemaphore.release();
    			}
    			if (VERBOSE) DLog.d("ProcessingThread","THREAD_DEBUG Released: " + mOutputSemaphore.availablePermits());
        	}
       }
        

        /**
         * @return the mFirstFrame
         */
        public boolean isFirstFrame() {
            return mFirstFrame;
        }

        
		/**
		 * Same shutdown as ProcessingThread.interrupt: the loop ends even if the thread is busy
		 * encoding.
		 */
		public void interrupt() {
			mRunning = false;
			super.interrupt();
		}
		
        public byte [] getBuf() {
        	have_buf = false;
        	return mData;
        }
        
        public boolean haveBuf() {
        	return have_buf;
        }
    }

    /**
     * Builds both workers and the preview callback. The threads are created here but not started;
     * configureThreads starts them, and each worker's constructor has already drained its work
     * permit.
     */
    public CameraCaptureManager(CameraActivity parent) {

        // === Context === //
        mParent = parent;
        mCameraParameters = new Size();
        mProcessingSemaphore = new Semaphore(1, true);
        mEncodingSemaphore = new Semaphore(1, true);
        mProcessingThread = new ProcessingThread(mProcessingSemaphore);
        mEncodingThread = new EncodingThread(mEncodingSemaphore);
        // Called by the camera for each frame delivered into a queued buffer. In order, it returns
        // the buffer the encoder has finished with, collects and routes the previous frame, then
        // hands the new frame to ProcessingThread. Trace: frame A becomes the input; when B
        // arrives, A is collected and either sent to the encoder or returned to the camera, and B
        // becomes the input; when C arrives, A, if it was encoded, goes back to the camera.
        mPreviewCallback = new Camera.PreviewCallback()
        {
			@Override
			public void onPreviewFrame(byte[] data, Camera camera) {  
				long currentTimeStamp = System.currentTimeMillis();
				if (VERBOSE) DLog.d("CameraCapture", "THREAD_DEBUG capture_timestamp: " + currentTimeStamp); 
	            // The parent hook runs before any semaphore wait, so a slow processor or encoder
	            // does not delay it.
	            mParent.doPreviewCallback();

				// If the encoder has a working buffer, enqueue it with the camera system
				if (!mEncodingThread.isFirstFrame()) {
		    		try {
						// Waits until the encoder has finished its current frame, so that buffer
						// is not returned to the camera while it is still being read.
						mEncodingSemaphore.acquire();
		    		} catch (InterruptedException ex) {
		    			ex.printStackTrace();
		    		}
				
					if (mEncodingThread.haveBuf() && mCamera != null) {
    					// getBuf clears have_buf, so the same buffer is never queued twice.
    					mCamera.addCallbackBuffer(mEncodingThread.getBuf());
		            }					
					mEncodingSemaphore.release();
				}
	           
	            // Collect the result of the previously processed frame
				if (!mProcessingThread.isFirstFrame()) { 
	        		
	        		if (VERBOSE) DLog.d("CameraCapture", "THREAD_DEBUG trying to acquire lock: " + mProcessingSemaphore.availablePermits());
	        		try {
						// Blocks until the previous frame has been processed; a slow
						// CameraProcessor holds up this callback here.
						mProcessingThread.mOutputSemaphore.acquire();
	        		} catch (InterruptedException ex) {
	        			ex.printStackTrace();
	        		}
	        		if (VERBOSE) DLog.d("CameraCapture", "THREAD_DEBUG got the lock, releasing buf");
	    	        byte [] tmp = mProcessingThread.getBuf();
	    	        // A kept frame goes to EncodingThread.setInput while this output permit is
	    	        // still held; that call waits for the encoder's permit, which the block above
	    	        // has just returned.
	    	        if (mProcessingThread.getWriteFrameToVideo()) {
	    	        	if (VERBOSE) DLog.d("CameraCapture", "THREAD_DEBUG keep : " + kept_frames++);
	    	        	
	    	        	// Pass the frame to the encoding thread
	    	        	mEncodingThread.setInput(tmp);
	    	        } else {
	    	        	if (VERBOSE) DLog.d("CameraCapture", "THREAD_DEBUG drop : " + dropped_frames++);

	    	        	// Recycle dropped frame
	    	        	if (mCamera != null ) {
			    			mCamera.addCallbackBuffer(tmp);
	    	        	}
	    	        }	    	        
	    	        // Released before the setInput below, so that call can take the permit again
	    	        // at once.
	    	        mProcessingThread.mOutputSemaphore.release();
				}
				
				// And replace the working set with the new frame
				if (VERBOSE) DLog.d("CameraCapture", "THREAD_DEBUG Setting input: " + frame_id);
	    		// data is the buffer the camera just filled; it stays out of the camera's queue
	    		// until a later callback or finishAndResetThreads routes it back.
	    		mProcessingThread.setInput(data, mCameraRotation, mParent.mMirrorVertically, currentTimeStamp);
	    		frame_id++;
	    		
	    		if (VERBOSE) DLog.d("CameraCapture", "THREAD_DEBUG input has been set!");

                long endTimeStamp = System.currentTimeMillis();
                long duration = endTimeStamp - currentTimeStamp;
                
                if (VERBOSE) DLog.d("PreviewCallback", "preview_cb_took: " + duration);
			}
        };
        
	}
    
    /**
     * Call once: Thread.start throws IllegalThreadStateException on a thread that was already
     * started, and the workers are created only in the constructor. restartEncoder first raises
     * both encoder flags.
     */
    public void configureThreads() {
    	restartEncoder();
        mProcessingThread.setName("processingThread");
		mProcessingThread.start();
		mEncodingThread.setName("encodingThread");
		mEncodingThread.start();
    }
    
    /**
     * Drains the pipeline once frames stop. It returns the encoder's finished buffer, collects the
     * last processed frame and routes it as the preview callback does, then returns the buffer of
     * that last encode as well. Each wait is a one-second tryAcquire whose result is not checked,
     * so after a timeout it carries on and still calls release. It ends by stopping and restarting
     * the encoder.
     */
    public void finishAndResetThreads() {
    	if (VERBOSE) DLog.d("finishAndResetThreads", "Getting encoding lock");

    	if (!mEncodingThread.isFirstFrame()) {
    		try {
    			DLog.d("finishAndResetThreads", "acquiring encoding semaphore");
    			mEncodingSemaphore.tryAcquire(1, TimeUnit.SECONDS);
    			DLog.d("finishAndResetThreads", "encoding semaphore acquired");
    		} catch (InterruptedException ex) {
    			ex.printStackTrace();
    		}

    		if (mEncodingThread.haveBuf()) {
	    		if (VERBOSE) DLog.d("finishAndResetThreads", "encodingThread had a buffer, releasing it");
				if (mCamera != null ) {
	    			mCamera.addCallbackBuffer(mEncodingThread.getBuf());
	    		}
    		} else if (VERBOSE) DLog.d("finishAndResetThreads", "encoding thread did not have buffer, no need to release it");
    		
			DLog.d("finishAndResetThreads", "releasing encoding semaphore");
    		mEncodingSemaphore.release();
    		DLog.d("finishAndResetThreads", "encoding semaphore released");
    	}

    	if (!mProcessingThread.isFirstFrame()) { 
    		
    		if (VERBOSE) DLog.d("finishAndResetThreads", "THREAD_DEBUG trying to acquire lock: " + mProcessingSemaphore.availablePermits());
    		try {
    			DLog.d("finishAndResetThreads", "acquiring processing output semaphore");
    			// Waits up to one second for the last frame that is being processed.
    			mProcessingThread.mOutputSemaphore.tryAcquire(1, TimeUnit.SECONDS);
    			DLog.d("finishAndResetThreads", "processing output semaphore acquired");
    		} catch (InterruptedException ex) {
    			ex.printStackTrace();
    		}
    		
    		// have_buf is false when the thread has no processed frame left, for example when this
    		// method runs twice in a row.
    		if (mProcessingThread.haveBuf()) {

	    		if (VERBOSE) DLog.d("finishAndResetThreads", "THREAD_DEBUG got the lock, releasing buf");
	    	    byte [] tmp = mProcessingThread.getBuf();
	    	    if (mProcessingThread.getWriteFrameToVideo()) {
	    	       	if (VERBOSE) DLog.d("finishAndResetThreads", "THREAD_DEBUG keep : " + kept_frames++);
					
	    	       	// Pass the frame to the encoding thread
	    	       	mEncodingThread.setInput(tmp);
	    	    } else {
	    	       	if (VERBOSE) DLog.d("finishAndResetThreads", "THREAD_DEBUG drop : " + dropped_frames++);

	    	       	// Recycle dropped frame
					if ( mCamera != null ) {
	    				mCamera.addCallbackBuffer(tmp);
					}
	    	    }	

	    		try {
	    			DLog.d("finishAndResetThreads", "acquiring encoding semaphore");
	    			// Second wait on the encoder, this time for the frame just handed over by
	    			// setInput above, so that its buffer can go back to the camera.
	    			mEncodingSemaphore.tryAcquire(1, TimeUnit.SECONDS);
	    			DLog.d("finishAndResetThreads", "encoding semaphore acquired");
	    		} catch (InterruptedException ex) {
	    			ex.printStackTrace();
	    		}

	    		if (mEncodingThread.haveBuf()) {
		    		if (VERBOSE) DLog.d("finishAndResetThreads", "encodingThread had a buffer, releasing it");
					if (mCamera != null) {
	    				mCamera.addCallbackBuffer(mEncodingThread.getBuf()); 
					}
	    		} else if (VERBOSE) DLog.d("finishAndResetThreads", "encoding thread did not have buffer, no need to release it");
	    		
				DLog.d("finishAndResetThreads", "releasing encoding semaphore");
	    		mEncodingSemaphore.release();
	    		DLog.d("finishAndResetThreads", "encoding semaphore released");
    		}

        	DLog.d("finishAndResetThreads", "releasing processing output semaphore");
    		mProcessingThread.mOutputSemaphore.release();
    		DLog.d("finishAndResetThreads", "processing output semaphore released");
    	}
    		
        // Makes stopEncoderWhenFinished take its restart branch; the stop flag must already have
        // been set by an earlier request, or both calls below do nothing.
        mShouldRestartEncoder = true;
    	
    	// Called twice. Each call that acts ends in restartEncoder, which sets the stop and
    	// restart flags again, so the second call runs the stop branch once more. Trace: the first
    	// call finishes a recording encoder with the final null buffer; if the encoder then
    	// reports that it is not recording, the second call takes the cleanup branch.
    	stopEncoderWhenFinished();
    	stopEncoderWhenFinished();
    	
    }
    
    /**
     * Drains the pipeline and then ends both workers. They cannot be started again, so this
     * manager cannot be reused afterwards.
     */
    public void closeThreads() {
    	if (VERBOSE) DLog.d("CloseThreads", "closing threads");
    	finishAndResetThreads();
    	mProcessingThread.interrupt();
    	mEncodingThread.interrupt();
    	if (VERBOSE) DLog.d("CloseThreads", "threads interrupted and closed");
    }

    /**
     * Camera that receives the recycled buffers; while it is null, buffers routed back are not
     * queued again.
     */
    public void setCamera(Camera c) {
    	mCamera = c;
    }

    /**
     * Acts only when an encoder exists and a stop has been requested. It clears the request, then
     * either finishes a recording encoder with a final null buffer or cleans up one that was
     * created but not recording. If a restart was requested, it calls restartEncoder, which only
     * raises both flags again; setupEncoder is what builds a new encoder.
     */
    public void stopEncoderWhenFinished() {
        Log.d("stopEncoderWhenFinished", "starting stopEncoderWhenFinished");
        synchronized (mEncoderLock) {
            if ((mEncoder != null) && getShouldStopEncoder()) {
                setShouldStopEncoder(false);

                DLog.d("stopEncoderWhenFinished", "stopEncoderWhenFinished().");
                if (mEncoder.getEncoderRecording()) {
                    DLog.d("stopEncoderWhenFinished", "Stopping: encoder was recording.");

                    // Flush encoder and write any remaining data to file
                    mEncoder.encodeFromBuffer(null, true);

                } else {
                    DLog.d("stopEncoderWhenFinished", "Stopping: encoder was not recording.");
                    if (mEncoder != null && mEncoder.getEncoderCreated()) {
                        DLog.d("cleaningEncoder", "cleaning up encoder");
                        // Make sure the muxer is released before starting again
                        mEncoder.cleanup();
                    }
                }

                if(mShouldRestartEncoder) {

                    setShouldRestartEncoder(false);
                	// Request the encoder to be regenerated for recording
                	restartEncoder();
                }
            }
        }
    }

    /**
     * Starts a recording: it points the encoder's muxer at the raw file in the scan directory,
     * marks the parent and the CameraProcessor as recording, logs an analytics event for the
     * camera in use, then queues five preview buffers and resets the worker state. Nothing is
     * started when mEncoder is null.
     */
    public void initiateRecording() {
        File outputFile = null;
        try {
            outputFile = new File(IOHelper.getFyuseDirectory()
                    + File.separator + mParent.mScanDirectory + File.separator
                    + GlobalConstants.g_FYUSE_RAW);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mParent.mTempRecordingDirectory = outputFile.getParent();
        if (mEncoder != null) {
            mEncoder.initMuxer(outputFile.getAbsolutePath());
            mEncoder.setEncoderRecordingStarted();
            mParent.mIsRecording = true;
            mCameraProcessor.startRecording();
            if (mParent.mIsBackCamera) {
                CountlyEvents.registerCameraBackRecording();
            } else {
                CountlyEvents.registerCameraFrontRecording();
            }
	        try {
                // Set a callback buffer and enqueue it with the camera.
	        	mBackBuffer = null;
	        	mFrontBuffer = null;
				synchronized (mParent.mCameraLock) {
		            if (mCamera != null) {
	    				Camera.Parameters parameters = mCamera.getParameters();
			        	// Size is width × height × bits per pixel / 8; for example, a 1280×720
			        	// NV21 preview at 12 bits per pixel needs 1280×720×12/8 = 1,382,400 bytes.
			        	// mCameraParameters must already hold the size chosen by
			        	// choosePreviewSize.
			        	mBackBuffer = new byte[(int) mCameraParameters.width * (int) mCameraParameters.height *
			        	                       ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8];
			        	mFrontBuffer = new byte[(int) mCameraParameters.width * (int) mCameraParameters.height *
			        	                        ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8];
			        	mBuffer3 = new byte[(int) mCameraParameters.width * (int) mCameraParameters.height *
			        	                    ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8];
			        	mBuffer4 = new byte[(int) mCameraParameters.width * (int) mCameraParameters.height *
		        	                    ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8];
			        	mBuffer5 = new byte[(int) mCameraParameters.width * (int) mCameraParameters.height *
		        	                    ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8];
	
			            // During a callback, the buffers outside the camera's queue are the one
			            // just delivered, the one in ProcessingThread and the one held by
			            // EncodingThread; the rest stay queued, and the camera discards frames
			            // when no buffer is queued.
			            mCamera.addCallbackBuffer(mBackBuffer);
			            mCamera.addCallbackBuffer(mFrontBuffer);
			            mCamera.addCallbackBuffer(mBuffer3);
			            mCamera.addCallbackBuffer(mBuffer4);
			            mCamera.addCallbackBuffer(mBuffer5);

			            mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);
					}
		        }
	            if (VERBOSE) DLog.d("initiateRecording", "Set preview callback.");
	        } catch (Throwable e) {
	            e.printStackTrace();
	        }

        	// Clears leftovers from an earlier recording so that its buffers are not handed back
        	// to the camera. Setting mFirstFrame to true makes the next callback skip collecting,
        	// since there is no previous frame.
        	mEncodingThread.have_buf = false;
	        mEncodingThread.frame_count = 0;
	        mEncodingThread.mData = null;
        	mProcessingThread.have_buf = false;
	        mProcessingThread.frame_count = 0;
	        mProcessingThread.mData = null;
	        mProcessingThread.mFirstFrame = true;
	        mProcessingThread.mWriteFrameToVideo = false;
            
        } else {
            DLog.e("initiateRecording", "Encoder is NULL");
        }
    }

    /**
     * Locked setter for the pause flag that the notify methods check.
     */
    public void setmProcessingThreadPaused(boolean state) {
        synchronized (mProcessingLock) {
            mProcessingThreadPaused = state;
        }
    }

    public boolean getProcessingThreadpaused() {
        synchronized (mProcessingLock) {
            return mProcessingThreadPaused;
        }
    }

    public void setShouldStopEncoder(boolean state) {
        synchronized (mEncoderLock) {
            mShouldStopEncoder = state;
        }

    }

    public void setShouldRestartEncoder(boolean state) {
        synchronized (mEncoderLock) {
            mShouldRestartEncoder = state;
        }

    }

    public boolean getShouldRestartEncoder() {
        synchronized (mEncoderLock) {
            return mShouldRestartEncoder;
        }
    }

    public boolean getShouldStopEncoder() {
        synchronized (mEncoderLock) {
            return mShouldStopEncoder;

        }
    }

    public void setCameraProcessor(CameraProcessor cameraProcessor) {
        mCameraProcessor = cameraProcessor;
    }

    /**
     * True when there is no encoder, it was not created, or it is recording; it is false only for
     * a created encoder that is idle.
     */
    public boolean encoderIsInvalid() {
        return ((mEncoder == null) || (!mEncoder.getEncoderCreated()) || mEncoder
                .getEncoderRecording());
    }
    
    /**
     * Tries the current video profile's exact size, then profile 5's, then the camera's preferred
     * video size. The profile 5 path changes the global IOHelper profile and processed size, and
     * the preferred size path the global profile's frame size.
     * If nothing matches and there is no preferred size, parms and mCameraParameters stay
     * unchanged.
     */
    public void choosePreviewSize(int cameraId, Camera.Parameters parms) 
    {
        // May be null; only the last fallback uses it, and it is null-checked there.
        Camera.Size ppsfv = parms.getPreferredPreviewSizeForVideo();
        if(VERBOSE){
	        if (ppsfv != null && VERBOSE) {
	            DLog.d("choosePreviewSize", "Camera preferred preview size for video is " +
	                        ppsfv.width + "x" + ppsfv.height);
	        }
        }
        int width = IOHelper.videoProfile.videoFrameWidth;
        int height = IOHelper.videoProfile.videoFrameHeight;
        
        if (VERBOSE) {
            for (Camera.Size size : parms.getSupportedPreviewSizes()) {
                DLog.d("SetPreviewSize", "Size: " + size.height);
            }
        }
        
        // Only an exact width and height match counts, and the first match wins.
        for (Camera.Size size : parms.getSupportedPreviewSizes()) {
            if (size.width == width && size.height == height) {
                parms.setPreviewSize(width, height);
                if (VERBOSE) {
                    DLog.d("choosePreviewSize", "Setting camera to size w:" + width + " h:" + height);
                }
                mCameraParameters.width = width;
                mCameraParameters.height = height;
                return;
            }
        }
        
        // Fall back to camera profile 5 if the camera supports its size.
        width = FyuseCameraProfile.get(5).videoFrameWidth;
        height = FyuseCameraProfile.get(5).videoFrameHeight;
        for (Camera.Size size : parms.getSupportedPreviewSizes()) {
            if (size.width == width && size.height == height) {
                parms.setPreviewSize(width, height);
                mCameraParameters.width = width;
                mCameraParameters.height = height;
                // Unlike the first branch, this one changes the global profile that setupEncoder
                // later builds the encoder from.
                IOHelper.videoProfile = FyuseCameraProfile.get(5);
                IOHelper.processedSize = GlobalConstants.g_PROCESSED_IMAGE_RESOLUTION_LOW;
                if (VERBOSE) {
                    DLog.d("choosePreviewSize", "Setting camera to size w:" + width + " h:" + height);
                } 
                if (VERBOSE) {
                    DLog.d("choosePreviewSize", "IOHelper video profile w:" + IOHelper.videoProfile.videoFrameWidth +
                            " h:" + IOHelper.videoProfile.videoFrameHeight);
                }
                return;
            }
        }
        // At this point width and height hold profile 5's values, so the warning names that size.
        DLog.w("choosePreviewSize", "Unable to set preview size to " + width + "x" + height);
        if (ppsfv != null) {
        	if (VERBOSE) DLog.w("choosePreviewSize ", " Setting camera to w: "+ppsfv.width + " h: "+ppsfv.height);
            parms.setPreviewSize(ppsfv.width, ppsfv.height);
            mCameraParameters.width = ppsfv.width;
            mCameraParameters.height = ppsfv.height;
            // The encoder is built from the global profile, so it gets the frames' size too.
            IOHelper.videoProfile.videoFrameWidth = ppsfv.width;
            IOHelper.videoProfile.videoFrameHeight = ppsfv.height;
        }
        return;
    }

    // Requests the encoder to stop without restarting it.
    public void waitAndStopEncoder() {
        synchronized (mEncoderLock) {

            if (mEncoder != null && mEncoder.getEncoderCreated()) {
                DLog.d("resetRecordingInfo", "Encoder has been successfully created.");
                setShouldStopEncoder(true);
                setShouldRestartEncoder(false);
            } else {
                DLog.e("resetRecordingInfo",
                        "resetRecordingInfo() but Encoder has not been created!");
            }
        }

        // The pause flag is read before mProcessingLock is taken; notifyAll must be called while
        // holding that lock, or Java throws IllegalMonitorStateException.
        if (getProcessingThreadpaused()) {
            synchronized (mProcessingLock) {
                mProcessingLock.notifyAll();
            }
        }
    }

    /**
     * Builds a new MPEGEncoder from the global video profile, writing to the raw file in the temp
     * directory, and refuses while the current encoder is recording. If the constructor throws
     * IllegalStateException, mEncoder still refers to the previous encoder, so that one is stopped
     * before a single retry; an exception from the retry is not caught.
     */
    public void setupEncoder() {
        DLog.d("restartEncoder", "restartEncoder() called. Configuring with resolution: " +
                IOHelper.videoProfile.videoFrameWidth + "x" + IOHelper.videoProfile.videoFrameHeight);
        if (mEncoder != null && mEncoder.getEncoderRecording()) {
            DLog.e("processingThread", "Restart encoder requested, but recorder is still recording!");
        } else {
            setShouldRestartEncoder(false);
            DLog.d("restartEncoder", "Restarting encoder.");
            String videoOutputFile = IOHelper.getTempDirectory()
                    + File.separator + GlobalConstants.g_FYUSE_RAW;
            DLog.d("restartEncoder", "Video file: " + videoOutputFile);
            try {
                mEncoder = new MPEGEncoder(IOHelper.videoProfile, videoOutputFile, false, false);
            } catch (IllegalStateException ioe) {
                ioe.printStackTrace();
                if (mEncoder != null) {
                    mEncoder.stopEncoding();
                    mEncoder = new MPEGEncoder(IOHelper.videoProfile, videoOutputFile, false, false);
                } else {
                    mEncoder = new MPEGEncoder(IOHelper.videoProfile, videoOutputFile, false, false);
                }

            }
        }
    }

    /**
     * Throws NullPointerException if mEncoder is null. It raises both flags only for a created
     * encoder that is recording; otherwise it only logs. Like waitAndStopEncoder, it then wakes
     * waiters on the processing lock if processing is paused.
     */
    public void stopRestartEncoder() {
        synchronized (mEncoderLock) {

            if (mEncoder.getEncoderCreated()) {
                DLog.d("resetRecordingInfo", "Encoder has been successfully created.");
                if (mEncoder.getEncoderRecording()) {
                    DLog.d("resetRecordingInfo", "Encoder was recording.");
                    setShouldStopEncoder(true);
                    setShouldRestartEncoder(true);

                } else {
                    DLog.e("resetRecordingInfo",
                            "resetRecordingInfo() but Encoder was not in recording state!");
                }
            } else {
                DLog.e("resetRecordingInfo",
                        "resetRecordingInfo() but Encoder has not been created!");
            }
            }

        if (getProcessingThreadpaused()) {
            synchronized (mProcessingLock) {
                mProcessingLock.notifyAll();
            }
        }
    }

    /**
     * Lets other code wait on the same monitor that the notify methods signal.
     */
    public Object getProcessingLock() {
        return mProcessingLock;
    }

    public Object getEncoderLock() {
        return mEncoderLock;
    }

    /**
     * Only raises both flags; the work happens later in stopEncoderWhenFinished, which acts only
     * when mEncoder is non-null.
     */
    public void restartEncoder() {
    	DLog.d("restartEncoder", "acquiring encoder lock");
        synchronized (mEncoderLock) {
        	DLog.d("restartEncoder", "acquired encoder lock");
            setShouldRestartEncoder(true);
            setShouldStopEncoder(true);
        }
    }

    /**
     * Unlike the other wakeups, it checks the pause flag while already holding mProcessingLock.
     */
    public void changeEncoderState() {
        synchronized (mProcessingLock) {
            if (getProcessingThreadpaused()) {
                mProcessingLock.notifyAll();
            }
        }
    }

}
