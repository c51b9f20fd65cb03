package com.beltevik.fyuse.Camera;

import android.hardware.Camera;
import android.media.CamcorderProfile;

import com.beltevik.fyuse.DLog;
import com.beltevik.fyuse.MJPEGUtils.CameraToMPEGRecorder;

/**
 * This class is a worker thread that will process the camera states. It is responsible for
 * handling all the different states of the CameraActivity. The most important job of this
 * thread is to execute the Encoder processes on a different thread than the UI.
 */
class PausableThread extends Thread {

  private boolean VERBOSE = false;

  /**
   * Created in the constructor and again on RESTART; set to null by the STOPPED and RESTART
   * cleanup.
   */
  CameraToMPEGRecorder cameraMpegRecorder;

  boolean mStarted = false;
  Camera mCamera;
  /**
   * Processor and video path must both be set before RECORDING; otherwise run logs an error and
   * waits instead of recording.
   */
  CameraProcessor mCamCorder;
  CameraRecordCallback mCallback;
  String mVideoPath;
  CamcorderProfile mVideoProfile;
  private PausableThread.State mState;

  // Pausing variables
  private Object mPauseLock;
  /**
   * Guarded by mPauseLock. Apart from the constructor, only onPause sets it and only onResume
   * clears it, so a resumed loop never blocks again until onPause runs.
   */
  private boolean mPaused;
  private boolean mFinished;

  /**
   * Enum for CameraActivity state.
   */
  public enum State {
    CREATED,    // Thread has been created, preset video settings
    READY,      // Opened and Camera in ready
    RECORDING,  // Video recording to file
    STOPPED,    // Video has been recorded to SD card
    RESTART,    // If we want to re-set the video profile of the camera

    PREVIEWING, // Video being constantly recorded, but not to file, closed either through
    // ACTION_MAIN or state.recording change
  }

  public PausableThread(Camera cam, CamcorderProfile profile, CameraRecordCallback callback) {
    // Set up all variables and set state as created
    mCallback = callback;
    mVideoProfile = profile;
    mCamera = cam;
    mCamCorder = null;
    mVideoPath = null;
    mPauseLock = new Object();
    mPaused = true;  // This thread starts off paused
    mFinished = false;
    mState = PausableThread.State.CREATED;
    // The encoder exists before run starts, so the CREATED case and setState can use it directly.
    createEncoder(cam, profile);

    if (VERBOSE) {
      DLog.d("PausableThread", "Finished constructor");
    }
  }

  /**
   * Creates the encoder object if it has not been created yet.
   *
   * @param cam     - camera object
   * @param profile - Camcorder profile
   */
  private void createEncoder(Camera cam, CamcorderProfile profile) {

    if (cameraMpegRecorder == null) {
      cameraMpegRecorder = new CameraToMPEGRecorder(cam, profile, mCallback);
    }
  }

  /**
   * Updates the camera and the video profile.
   *
   * @param cam     - camera object
   * @param profile - Camcorder profile
   */
  public void updateSettings(Camera cam, CamcorderProfile profile) {

    // These values take effect only on the next RESTART, which rebuilds the encoder from them.
    this.mVideoProfile = profile;
    this.mCamera = cam;
  }

  /**
   * This method changes the state of the app and wakes up the Thread.
   */
  public void setState(PausableThread.State newState) {

    // This only changes mState and signals the recorder. It never touches mPauseLock, so a paused
    // run loop also needs onResume.
    synchronized (this) {
      if ((newState == PausableThread.State.PREVIEWING)
              // Stop recording only sets PREVIEWING
              && (mState == PausableThread.State.RECORDING)) {

        // mState stays RECORDING here; run switches to PREVIEWING once startRecordingVideo
        // returns.
        cameraMpegRecorder.stopRecordingVideo();
        if (VERBOSE) {
          DLog.d("PausableThread", "STOPPED video recording.");
        }
      } else if ((newState == PausableThread.State.RECORDING) // Start recording only sets RECORDING
              && (mState == PausableThread.State.READY)) {

        // The state is set before the preview is stopped, so when the preview call in run returns,
        // the loop picks RECORDING instead of previewing again.
        mState = PausableThread.State.RECORDING;
        cameraMpegRecorder.stopPreviewingVideo();
        if (VERBOSE) {
          DLog.d("PausableThread", "Woke up thread, started recording.");
        }
      } else if ((newState == PausableThread.State.RECORDING) //Start recording only sets RECORDING
              && (mState == PausableThread.State.PREVIEWING)) {

        if (VERBOSE) {
          DLog.d("PausableThread", "Woke up thread. Preparing surface and starting recording.");
        }
        mState = PausableThread.State.RECORDING;
        cameraMpegRecorder.stopPreviewingVideo();
      }

      if (newState == PausableThread.State.STOPPED) {

        if (VERBOSE) {
          DLog.d("PausableThread", "State.STOPPED requested. mState = " + mState);
        }

        // From RECORDING or PREVIEWING, the active call in run is stopped. From any other state,
        // the request only sets STOPPED.
        if (mState == PausableThread.State.RECORDING) {
          mState = PausableThread.State.STOPPED;

          if (VERBOSE) {
            DLog.d("PausableThread", "Calling stopRecordingVideo.");
          }

          cameraMpegRecorder.stopRecordingVideo();
          return;
        } else if (mState == PausableThread.State.PREVIEWING) {
          mState = PausableThread.State.STOPPED;

          if (VERBOSE) {
            DLog.d("PausableThread", "Calling stopPreviewingVideo.");
          }

          cameraMpegRecorder.stopPreviewingVideo();
          return;
        }

        mState = PausableThread.State.STOPPED;
      }

      // RESTART is honoured only from RECORDING or PREVIEWING; any other current state ignores it.
      if (newState == PausableThread.State.RESTART) {

        if (mState == PausableThread.State.RECORDING) {

          if (VERBOSE) {
            DLog.d("PausableThread", "Trying to switch from RECORDING to RESTART state");
          }
          mState = PausableThread.State.RESTART;

          if (VERBOSE) {
            DLog.d("PausableThread", "Calling stopRecordingVideo.");
          }
          cameraMpegRecorder.stopRecordingVideo();
        } else if (mState == PausableThread.State.PREVIEWING) {

          if (VERBOSE) {
            DLog.d("PausableThread", "Trying to switch from PREVIEWING to CREATED state");
          }
          mState = PausableThread.State.RESTART;

          if (VERBOSE) {
            DLog.d("PausableThread", "Calling stopPreviewingVideo.");
          }
          cameraMpegRecorder.stopPreviewingVideo();
        }
      }
    }
  }

  /**
   * Sets the finished variable of this thread.
   */
  public void setFinished(boolean finished) {

    // The loop checks mFinished once per pass, so a paused or blocked loop ends only after it
    // wakes.
    synchronized (this) {
      this.mFinished = finished;
    }
  }

  /**
   * String path to save the video file to.
   */
  public void setVideoPath(String videoPath) {

    synchronized (this) {
      this.mVideoPath = videoPath;
    }
  }

  /**
   * Sets the cam corder object responsible for processing each frame segment before it is row
   * encoded.
   */
  public void setCamCorder(CameraProcessor camCorder) {

    synchronized (this) {
      this.mCamCorder = camCorder;
    }
  }

  /**
   * State checker.
   */
  private PausableThread.State checkState() {

    synchronized (this) {
      return this.mState;
    }
  }

  /**
   * Returns true if the thread has been started.
   */
  public boolean isRunning() {
    // True once run has begun, and stays true after run returns.
    return mStarted;
  }

  @Override
  public void run() {

    mStarted = true;

    // Run loop
    while (!mFinished) {

      if (VERBOSE) {
        DLog.d("pasuableThread", "Run loop!");
      }

      // Cases that leave this true wait on mPauseLock while the thread is paused; the others loop
      // straight on.
      boolean pauseExecution = true;
      switch (checkState()) {
        case CREATED:

          // CREATED prepares the encoder, reports readiness and moves straight to PREVIEWING
          // without waiting.
          cameraMpegRecorder.prepareSurfaceAndEncoder();
          mCallback.onCameraReady();
          synchronized (this) {
            if (mState == PausableThread.State.CREATED) {
              mState = PausableThread.State.PREVIEWING;
            }
          }
          pauseExecution = false;
          break;
        case PREVIEWING:

          // startPreviewingVideo blocks until setState stops the preview.
          cameraMpegRecorder.prepareSurfaceAndEncoder();
          cameraMpegRecorder.setIsPreviewing();
          cameraMpegRecorder.startPreviewingVideo();

          if (VERBOSE) {
            DLog.d("run", "Ended startPreviewingVideo - preview stopped.");
          }

          pauseExecution = false;
          break;
        case READY:
          break;
        case RECORDING:  // Enter record loop

          // A missing path or processor leaves the state at RECORDING and drops into the pause
          // wait.
          if (mVideoPath == null) {
            DLog.e("pausableThread", "READY: Video path has not been set!");
            break;
          }

          if (mCamCorder == null) {
            DLog.e("pausableThread", "READY: Cam corder has not been set!");
            break;
          }

          if (VERBOSE) {
            DLog.d("run", "Entered RECORDING state, calling startRecordingVideo()");
          }

          cameraMpegRecorder.startRecordingVideo(mCamCorder, mVideoPath);

          if (VERBOSE) {
            DLog.d("run", "Ended startRecordingVideo() - recording stopped.");
          }

          synchronized (this) {
            if (mState == PausableThread.State.RECORDING) {
              mState = PausableThread.State.PREVIEWING;
            }
          }
          pauseExecution = false;
          break;
        case STOPPED:  // We return to ACTION_MAIN and the camera is stopped

          if (VERBOSE) {
            DLog.d("run", "State is now STOPPED");
          }

          // This releases the recorder; only RESTART creates another one.
          if (cameraMpegRecorder != null) {
            cameraMpegRecorder.cleanup();
            cameraMpegRecorder = null;
          }
          mCallback.onPreviewingStopped();
          // Waits here until resumed, instead of reporting the stop again on every pass.
          onPause();
          break;
        case RESTART:
          if (VERBOSE) {
            DLog.d("run", "Entering RESTART state. Cleaning up");
          }
          if (cameraMpegRecorder != null) {
            cameraMpegRecorder.cleanup();
            cameraMpegRecorder = null;
          }
          if (VERBOSE) {
            DLog.d("run", "RESTART: Cleanup done.");
          }

          // The encoder is rebuilt with the camera and profile last passed to updateSettings.
          createEncoder(mCamera, mVideoProfile);

          if (VERBOSE) {
            DLog.d("run", "RESTART: Created new encoder.");
          }

          synchronized (this) {
            if (mState == PausableThread.State.RESTART) {
              mState = PausableThread.State.CREATED;
            }
          }
          pauseExecution = false;
          break;
        default:
          if (VERBOSE) {
            DLog.d("run", "Calling onPause() from INITIAL state");
          }
          onPause();
      }

      if (pauseExecution) {
        synchronized (mPauseLock) {
          while (mPaused) {
            try {

              if (VERBOSE) {
                DLog.d("pausableThread", "Pausing execution.");
              }
              // Interrupts are ignored; the loop just rechecks mPaused.
              mPauseLock.wait();
            } catch (InterruptedException e) {
            }
          }
        }
      }
    }
  }

  /**
   * This is called when the thread pauses.
   */
  public void onPause() {
    // Takes effect at the next pause check in run; a case that is already running is not
    // interrupted.
    synchronized (mPauseLock) {
      mPaused = true;
    }
  }

  /**
   * This is called when the thread is waken back up.
   */
  public void onResume() {
    // notifyAll wakes the run loop waiting in its pause block.
    synchronized (mPauseLock) {
      mPaused = false;
      mPauseLock.notifyAll();
    }
  }
}
