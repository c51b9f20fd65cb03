package com.beltevik.fyuse.Camera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.beltevik.fyuse.BackgroundHandlerThread;
import com.beltevik.fyuse.DLog;
import com.beltevik.fyuse.FyuseCameraProfile;
import com.beltevik.fyuse.GlobalConstants;
import com.beltevik.fyuse.IOHelper;
import com.beltevik.fyuse.R;

import java.io.File;
import java.io.IOException;

/**
 * The capture screen: the camera's preview, the record button and the guides. A recording runs
 * the preview frames through CameraCaptureManager: the CameraProcessor keeps the frames of the
 * sweep (with the motion data of the gyroscope and the gravity sensor) and the MPEGEncoder writes
 * them into a new fyuse directory under IOHelper.getFyuseDirectory(). Stopping finishes the
 * directory in the background (back is ignored meanwhile); a finished fyuse ends the screen with
 * its id (EXTRA_FYUSE_ID), one with fewer than g_MIN_NUMBER_FRAMES frames is dropped.
 */
public class CameraActivity extends BaseCameraActivity
        implements SensorEventListener, OrientationManager.OrientationChangeListener, SurfaceHolder.Callback {

    private static final String TAG = "CameraActivity";
    public static final String EXTRA_FYUSE_ID = "fyuse_id";

    // Read and written by CameraCaptureManager.
    boolean mMirrorVertically = false;
    String mScanDirectory;
    String mTempRecordingDirectory;
    boolean mIsBackCamera = true;
    final Object mCameraLock = new Object();

    private Camera mCamera;
    private int mCameraId = -1;
    private final Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();
    private boolean mSurfaceReady = false;
    private boolean mPreviewing = false;
    private CameraCaptureManager mCaptureManager;
    private CameraProcessor mCameraProcessor;
    private final BackgroundHandlerThread mFinishingThread = new BackgroundHandlerThread("finishRecording");

    private final MotionData mMotionData = new MotionData();
    private SensorManager mSensorManager;
    private Sensor mGyroscope;
    private Sensor mGravity;

    private SurfaceView mPreview;
    private Button mRecordButton;
    private TextView mStatus;
    private SwipeFullScreenPage mGuidesPage;
    private boolean mIsSwiping = false;
    private float mSwipeStartX;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_activity);
        mPreview = (SurfaceView) findViewById(R.id.cameraPreview);
        mPreview.getHolder().addCallback(this);
        mRecordButton = (Button) findViewById(R.id.recordButton);
        mStatus = (TextView) findViewById(R.id.cameraStatus);
        mGuidesPage = (SwipeFullScreenPage) findViewById(R.id.cameraGuidesPage);
        mGuidesPage.setActivity(this);
        ViewGroup guides = (ViewGroup) findViewById(R.id.cameraGuidePages);
        for (int i = 0; i < guides.getChildCount(); i++) {
            guides.getChildAt(i).getLayoutParams().width = getResources().getDisplayMetrics().widthPixels;
        }
        findViewById(R.id.cameraGuidesClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGuidesPage.hide();
            }
        });
        mRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRecordClicked();
            }
        });

        // The back camera if there is one, else the front one.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mIsBackCameraSupported = true;
                mCameraId = i;
            } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mIsFrontCameraSupported = true;
                if (!mIsBackCameraSupported) {
                    mCameraId = i;
                }
            }
        }
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mGyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        mGravity = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        mHasRequiredSensors = mGyroscope != null && mGravity != null;
        if (mCameraId < 0 || !mHasRequiredSensors) {
            mStatus.setText(R.string.camera_not_supported);
            return;
        }
        Camera.getCameraInfo(mCameraId, mCameraInfo);
        mIsBackCamera = mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
        mMirrorVertically = !mIsBackCamera;
        mStatus.setText(R.string.camera_ready);

        IOHelper.videoProfile = FyuseCameraProfile.get(GlobalConstants.g_VIDEO_PROFILE_HIGH);
        IOHelper.processedSize = GlobalConstants.g_PROCESSED_IMAGE_RESOLUTION_HIGH;
        mCaptureManager = new CameraCaptureManager(this);
        mCaptureManager.configureThreads();

        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, GlobalConstants.CAMERA_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != GlobalConstants.CAMERA_REQUEST_CODE) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mCaptureManager == null) {
            return;
        }
        mSensorManager.registerListener(this, mGyroscope, GlobalConstants.g_MOTION_DATA_HANDLING_INTERVAL_MS * 1000);
        mSensorManager.registerListener(this, mGravity, GlobalConstants.g_MOTION_DATA_HANDLING_INTERVAL_MS * 1000);
        OrientationManager orientationManager = OrientationManager.getInstance(this);
        orientationManager.setOrientationChangedListener(this, this);
        orientationManager.enable();
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCaptureManager == null) {
            return;
        }
        if (mIsRecording) {
            stopRecording();
        }
        mSensorManager.unregisterListener(this);
        OrientationManager.getInstance(this).disable();
        releaseCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCaptureManager != null) {
            // After a recording that is still being finished.
            mFinishingThread.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    mCaptureManager.closeThreads();
                }
            });
        }
        mFinishingThread.stopHandler();
    }

    private void openCamera() {
        synchronized (mCameraLock) {
            if (mCamera != null) {
                return;
            }
            try {
                mCamera = Camera.open(mCameraId);
            } catch (RuntimeException e) {
                DLog.e(TAG, "Cannot open camera " + mCameraId + ": " + e);
                return;
            }
            Camera.Parameters parameters = mCamera.getParameters();
            mCaptureManager.choosePreviewSize(mCameraId, parameters);
            parameters.setRecordingHint(true);
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            mCamera.setParameters(parameters);
            mCamera.setDisplayOrientation(mIsBackCamera
                    ? mCameraInfo.orientation : (360 - mCameraInfo.orientation % 360) % 360);
        }
        startPreview();
    }

    /**
     * The preview starts once both the camera and the preview's surface are there.
     */
    private void startPreview() {
        synchronized (mCameraLock) {
            if (mCamera == null || !mSurfaceReady || mPreviewing) {
                return;
            }
            try {
                mCamera.setPreviewDisplay(mPreview.getHolder());
            } catch (IOException e) {
                DLog.e(TAG, "Cannot show the preview: " + e);
                return;
            }
            mCamera.startPreview();
            mPreviewing = true;
        }
        if (mCaptureManager.encoderIsInvalid()) {
            mCaptureManager.setupEncoder();
        }
        mRecordButton.setEnabled(true);
    }

    private void releaseCamera() {
        synchronized (mCameraLock) {
            if (mCamera == null) {
                return;
            }
            mCaptureManager.setCamera(null);
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            mPreviewing = false;
        }
        mRecordButton.setEnabled(false);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        releaseCamera();
    }

    private void onRecordClicked() {
        if (mIsFyuseProcessing) {
            return;
        }
        if (mIsRecording) {
            stopRecording();
        } else if (mPreviewing) {
            startRecording();
        }
    }

    private void startRecording() {
        mScanDirectory = IOHelper.createScanDirectoryBasedOnCurrentTime();
        Camera.Parameters parameters = mCamera.getParameters();
        mCameraProcessor = new CameraProcessor(parameters.getPreviewSize().width, parameters.getPreviewSize().height,
                !mIsBackCamera, mCameraInfo.orientation, parameters.getHorizontalViewAngle(), mMotionData,
                IOHelper.getFyuseDirectory() + File.separator + mScanDirectory);
        mCaptureManager.setCameraProcessor(mCameraProcessor);
        if (mCaptureManager.encoderIsInvalid()) {
            mCaptureManager.setupEncoder();
        }
        mCaptureManager.setCamera(mCamera);
        mCaptureManager.initiateRecording();
        mRecordButton.setText(R.string.camera_stop);
        mStatus.setText(getString(R.string.camera_recording, 0));
    }

    /**
     * Called by CameraCaptureManager before each recorded frame.
     */
    void doPreviewCallback() {
        mStatus.setText(getString(R.string.camera_recording, mCameraProcessor.getNumberOfKeptFrames()));
    }

    /**
     * The frames stop at once; the frames still in the pipeline, the video file and the magic are
     * finished in the background while the fyuse is "processing".
     */
    private void stopRecording() {
        synchronized (mCameraLock) {
            if (mCamera != null) {
                mCamera.setPreviewCallbackWithBuffer(null);
            }
            mCaptureManager.setCamera(null);
        }
        mIsRecording = false;
        mIsFyuseProcessing = true;
        currentlyProcessingFyuseId = mScanDirectory;
        mRecordButton.setText(R.string.camera_record);
        mStatus.setText(R.string.m_PROCESSING);
        final String fyuseId = mScanDirectory;
        final CameraProcessor processor = mCameraProcessor;
        mFinishingThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                mCaptureManager.stopRestartEncoder();
                mCaptureManager.finishAndResetThreads();
                processor.stopRecording();
                final boolean saved = processor.getNumberOfKeptFrames() >= GlobalConstants.g_MIN_NUMBER_FRAMES;
                if (!saved) {
                    new IOHelper().deleteDir(new File(IOHelper.getFyuseDirectory(), fyuseId));
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onRecordingFinished(fyuseId, saved);
                    }
                });
            }
        });
    }

    private void onRecordingFinished(String fyuseId, boolean saved) {
        mIsFyuseProcessing = false;
        currentlyProcessingFyuseId = null;
        DLog.d(TAG, "Recording " + fyuseId + (saved ? " saved" : " dropped"));
        if (saved) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_FYUSE_ID, fyuseId));
            closeCameraAndFinish();
        } else {
            mStatus.setText(R.string.camera_too_short);
        }
    }

    @Override
    protected void closeCameraAndFinish() {
        releaseCamera();
        finish();
        overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (mMotionData) {
            if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                // The rotation is the gyroscope's rates summed over time: pitch about the device's
                // x axis, roll about y, yaw about z.
                if (mMotionData.rotationTimestampNS != 0) {
                    float dt = (event.timestamp - mMotionData.rotationTimestampNS) / 1e9f;
                    mMotionData.rotation.pitch += event.values[0] * dt;
                    mMotionData.rotation.roll += event.values[1] * dt;
                    mMotionData.rotation.yaw += event.values[2] * dt;
                }
                mMotionData.rotation_rate.x = event.values[0];
                mMotionData.rotation_rate.y = event.values[1];
                mMotionData.rotation_rate.z = event.values[2];
                mMotionData.rotationTimestampNS = event.timestamp;
                mMotionData.rotationTimestampMS = event.timestamp / 1000000;
                mMotionData.packetTimestamp = System.currentTimeMillis();
            } else if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
                mMotionData.gravity.x = event.values[0];
                mMotionData.gravity.y = event.values[1];
                mMotionData.gravity.z = event.values[2];
                mMotionData.gravityTimestampNS = event.timestamp;
                mMotionData.gravityTimestampMS = event.timestamp / 1000000;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Turns the controls so they read upright however the phone is held.
     */
    @Override
    public void onOrientationChanged(int orientationEnum, int rotation, int rawAngle) {
        mRecordButton.setRotation(-90 * rotation);
        mStatus.setRotation(-90 * rotation);
    }

    boolean isSwiping() {
        return mIsSwiping;
    }

    /**
     * Drags the guides page sideways; let go past half its width it hides, else it comes back.
     * Returns whether the event was taken.
     */
    boolean doScroll(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mSwipeStartX = event.getRawX();
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - mSwipeStartX;
                if (!mIsSwiping && Math.abs(dx) > ViewConfiguration.get(this).getScaledTouchSlop()) {
                    mIsSwiping = true;
                }
                if (mIsSwiping) {
                    mGuidesPage.slideTo((int) -dx);
                }
                return mIsSwiping;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mIsSwiping) {
                    return false;
                }
                mIsSwiping = false;
                if (mGuidesPage.progress < 0.5f) {
                    mGuidesPage.hide();
                } else {
                    mGuidesPage.slideTo(0);
                }
                return true;
        }
        return false;
    }
}
