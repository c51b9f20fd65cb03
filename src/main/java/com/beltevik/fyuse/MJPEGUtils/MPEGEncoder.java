package com.beltevik.fyuse.MJPEGUtils;

import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.beltevik.fyuse.DLog;
import com.beltevik.fyuse.GlobalConstants;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes camera preview frames into H.264 with the platform's video encoder, and muxes them into
 * an MP4 file. A frame is the camera's NV21 preview buffer at the profile's size; the encoder takes
 * it as NV12 (YUV420SemiPlanar). The frames are timed evenly at the frame rate, as a fyuse is a
 * sequence of chosen frames rather than a real-time clip.
 *
 * The encoder is created by the constructor. A recording is initMuxer(path), then
 * setEncoderRecordingStarted(), then encodeFromBuffer(frame, false) per frame, and
 * encodeFromBuffer(null, true) to flush the encoder and close the file. Encoding while not
 * recording throws IllegalStateException.
 */
public class MPEGEncoder {

    private static final String TAG = "MPEGEncoder";
    private static final String MIME_TYPE = "video/avc";
    private static final int I_FRAME_INTERVAL = 1;
    private static final long TIMEOUT_US = 10000;

    private MediaCodec mEncoder;
    private MediaMuxer mMuxer;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private int mTrackIndex = -1;
    private boolean mMuxerStarted = false;

    private volatile boolean mEncoderCreated = false;
    private volatile boolean mEncoderRecording = false;

    private final int mWidth;
    private final int mHeight;
    private final int mFrameRate;
    private final byte[] mFrame;
    private long mFrameIndex = 0;

    /**
     * state starts the recording into outputPath at once; otherwise outputPath is unused and the
     * recording's file is given to initMuxer. customFPS times the frames at the profile's frame
     * rate instead of GlobalConstants.g_H264_RECORDING_VIDEO_FPS.
     */
    public MPEGEncoder(CamcorderProfile profile, String outputPath, boolean state, boolean customFPS) {
        mWidth = profile.videoFrameWidth;
        mHeight = profile.videoFrameHeight;
        mFrameRate = customFPS ? profile.videoFrameRate : GlobalConstants.g_H264_RECORDING_VIDEO_FPS;
        mFrame = new byte[mWidth * mHeight * 3 / 2];

        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, profile.videoBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        try {
            mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mEncoder.start();
        } catch (IOException | RuntimeException e) {
            if (mEncoder != null) {
                mEncoder.release();
                mEncoder = null;
            }
            throw new IllegalStateException("Cannot create the encoder for " + format, e);
        }
        mEncoderCreated = true;
        DLog.d(TAG, "Encoder created: " + format);

        if (state) {
            try {
                initMuxer(outputPath);
            } catch (IllegalStateException e) {
                cleanup();
                throw e;
            }
            setEncoderRecordingStarted();
        }
    }

    public synchronized void initMuxer(String path) {
        try {
            mMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + path, e);
        }
        mTrackIndex = -1;
        mMuxerStarted = false;
    }

    public synchronized void setEncoderRecordingStarted() {
        mFrameIndex = 0;
        mEncoderRecording = true;
    }

    public boolean getEncoderRecording() {
        return mEncoderRecording;
    }

    public boolean getEncoderCreated() {
        return mEncoderCreated;
    }

    /**
     * Encodes one NV21 frame, or with endOfStream flushes the encoder, finishes the file and ends
     * the recording (frame may then be null).
     */
    public synchronized void encodeFromBuffer(byte[] frame, boolean endOfStream) {
        if (!mEncoderRecording || mEncoder == null || mMuxer == null) {
            throw new IllegalStateException("The encoder is not recording");
        }
        int index = -1;
        for (int tries = 0; index < 0 && tries < GlobalConstants.MAX_MEDIACODEC_RETRIES; tries++) {
            index = mEncoder.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0) {
                drain(false);
            }
        }
        if (index < 0) {
            throw new IllegalStateException("The encoder takes no input");
        }
        int size = 0;
        if (frame != null) {
            size = mFrame.length;
            nv21ToNv12(frame, mFrame, mWidth * mHeight);
            ByteBuffer input = mEncoder.getInputBuffer(index);
            input.clear();
            input.put(mFrame, 0, size);
        }
        long presentationTimeUs = mFrameIndex * 1000000L / mFrameRate;
        mEncoder.queueInputBuffer(index, 0, size, presentationTimeUs,
                endOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
        if (frame != null) {
            mFrameIndex++;
        }
        drain(endOfStream);

        if (endOfStream) {
            DLog.d(TAG, "Recording finished: " + mFrameIndex + " frames");
            releaseMuxer();
            releaseEncoder();
            mEncoderCreated = false;
            mEncoderRecording = false;
        }
    }

    /**
     * Writes the encoded output to the muxer; with endOfStream, waits for the last buffer.
     */
    private void drain(boolean endOfStream) {
        int idle = 0;
        while (true) {
            int status = mEncoder.dequeueOutputBuffer(mBufferInfo, endOfStream ? TIMEOUT_US : 0);
            if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || ++idle >= GlobalConstants.MAX_MEDIACODEC_RETRIES) {
                    return;
                }
            } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mTrackIndex = mMuxer.addTrack(mEncoder.getOutputFormat());
                mMuxer.start();
                mMuxerStarted = true;
            } else if (status >= 0) {
                ByteBuffer output = mEncoder.getOutputBuffer(status);
                // The parameter sets reach the muxer through the output format.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    mBufferInfo.size = 0;
                }
                if (mBufferInfo.size != 0 && mMuxerStarted) {
                    output.position(mBufferInfo.offset);
                    output.limit(mBufferInfo.offset + mBufferInfo.size);
                    mMuxer.writeSampleData(mTrackIndex, output, mBufferInfo);
                }
                mEncoder.releaseOutputBuffer(status, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /**
     * NV21 has the chroma pairs as V,U; NV12 as U,V.
     */
    private static void nv21ToNv12(byte[] nv21, byte[] nv12, int lumaSize) {
        System.arraycopy(nv21, 0, nv12, 0, lumaSize);
        for (int i = lumaSize; i + 1 < nv12.length; i += 2) {
            nv12[i] = nv21[i + 1];
            nv12[i + 1] = nv21[i];
        }
    }

    /**
     * Stops at once, without flushing: the file is left unfinished.
     */
    public synchronized void stopEncoding() {
        mEncoderRecording = false;
        cleanup();
    }

    /**
     * Releases the muxer and the encoder; a new MPEGEncoder is needed afterwards.
     */
    public synchronized void cleanup() {
        releaseMuxer();
        releaseEncoder();
        mEncoderCreated = false;
    }

    private void releaseMuxer() {
        if (mMuxer != null) {
            try {
                if (mMuxerStarted) {
                    mMuxer.stop();
                }
            } catch (IllegalStateException e) {
                DLog.e(TAG, "Cannot finish the file: " + e);
            }
            mMuxer.release();
            mMuxer = null;
            mMuxerStarted = false;
        }
    }

    private void releaseEncoder() {
        if (mEncoder != null) {
            try {
                mEncoder.stop();
            } catch (IllegalStateException e) {
                DLog.e(TAG, "Cannot stop the encoder: " + e);
            }
            mEncoder.release();
            mEncoder = null;
        }
    }
}
