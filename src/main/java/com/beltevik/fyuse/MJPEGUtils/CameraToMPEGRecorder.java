package com.beltevik.fyuse.MJPEGUtils;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;

import com.beltevik.fyuse.Camera.CameraProcessor;
import com.beltevik.fyuse.Camera.CameraRecordCallback;
import com.beltevik.fyuse.DLog;

/**
 * The recorder that PausableThread drives, on the camera's preview frames. While previewing, each
 * frame goes to the callback, as a bitmap (its luma, a quarter of the size) and as the NV21 bytes.
 * While recording, each frame goes through the CameraProcessor and the kept ones into an
 * MPEGEncoder writing the video path. startPreviewingVideo and startRecordingVideo block the
 * calling thread until stopPreviewingVideo or stopRecordingVideo is called from another one.
 */
public class CameraToMPEGRecorder {

    private static final String TAG = "CameraToMPEGRecorder";
    private static final int BUFFERS = 3;
    private static final int PREVIEW_SCALE = 4;

    private final Camera mCamera;
    private final CamcorderProfile mProfile;
    private final CameraRecordCallback mCallback;
    private final Object mLock = new Object();
    private boolean mPreviewing = false;
    private boolean mRecording = false;
    private boolean mPrepared = false;
    private MPEGEncoder mEncoder;

    public CameraToMPEGRecorder(Camera camera, CamcorderProfile profile, CameraRecordCallback callback) {
        mCamera = camera;
        mProfile = profile;
        mCallback = callback;
    }

    /**
     * Sets the camera's preview to the profile's size, and starts it with its frame buffers.
     */
    public void prepareSurfaceAndEncoder() {
        if (mPrepared) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setPreviewSize(mProfile.videoFrameWidth, mProfile.videoFrameHeight);
        mCamera.setParameters(parameters);
        for (int i = 0; i < BUFFERS; i++) {
            mCamera.addCallbackBuffer(new byte[mProfile.videoFrameWidth * mProfile.videoFrameHeight * 3 / 2]);
        }
        mCamera.startPreview();
        mPrepared = true;
    }

    public void setIsPreviewing() {
        synchronized (mLock) {
            mPreviewing = true;
        }
    }

    public void startPreviewingVideo() {
        mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                mCallback.onNewFrameAvailable(lumaBitmap(data), data);
                camera.addCallbackBuffer(data);
            }
        });
        waitWhile(true);
        mCamera.setPreviewCallbackWithBuffer(null);
    }

    public void stopPreviewingVideo() {
        synchronized (mLock) {
            mPreviewing = false;
            mLock.notifyAll();
        }
    }

    public void startRecordingVideo(final CameraProcessor cameraProcessor, String videoPath) {
        synchronized (mLock) {
            mRecording = true;
        }
        mEncoder = new MPEGEncoder(mProfile, videoPath, true, false);
        cameraProcessor.startRecording();
        mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                if (cameraProcessor.onPreviewFrame(data, 90, false, System.currentTimeMillis())) {
                    try {
                        mEncoder.encodeFromBuffer(data, false);
                    } catch (IllegalStateException e) {
                        DLog.e(TAG, "Frame not encoded: " + e);
                    }
                }
                camera.addCallbackBuffer(data);
            }
        });
        waitWhile(false);
        mCamera.setPreviewCallbackWithBuffer(null);
        mEncoder.encodeFromBuffer(null, true);
        mEncoder.cleanup();
        mEncoder = null;
        cameraProcessor.stopRecording();
    }

    public void stopRecordingVideo() {
        synchronized (mLock) {
            mRecording = false;
            mLock.notifyAll();
        }
    }

    private void waitWhile(boolean previewing) {
        synchronized (mLock) {
            while (previewing ? mPreviewing : mRecording) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * Stops the preview, and a recording that is still open.
     */
    public void cleanup() {
        mCamera.setPreviewCallbackWithBuffer(null);
        mCamera.stopPreview();
        if (mEncoder != null) {
            mEncoder.cleanup();
            mEncoder = null;
        }
        mPrepared = false;
    }

    private Bitmap lumaBitmap(byte[] data) {
        int width = mProfile.videoFrameWidth / PREVIEW_SCALE;
        int height = mProfile.videoFrameHeight / PREVIEW_SCALE;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = data[y * PREVIEW_SCALE * mProfile.videoFrameWidth + x * PREVIEW_SCALE] & 0xff;
                pixels[y * width + x] = 0xff000000 | luma << 16 | luma << 8 | luma;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
