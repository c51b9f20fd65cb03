package com.beltevik.fyuse.Camera;

import com.beltevik.fyuse.DLog;
import com.beltevik.fyuse.FyuseClass;
import com.beltevik.fyuse.GlobalConstants;
import com.beltevik.fyuse.IOHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import beltevik.vislib.FyuseSize;

/**
 * Chooses the preview frames of a recording that go into the fyuse, and writes beside the video
 * what the processing reads: the motion file (GlobalConstants.g_FYUSE_MOTION, a line per kept
 * frame, "timestamp rate_x rate_y rate_z" in s and rad/s), the tracking mesh
 * (g_INTERMEDIATE_STABILIZATION_DATA, a line per kept frame, "frame n y0 x0 ... m a0 b0 ...") and,
 * once the recording stops, the magic file.
 *
 * The first frame is kept. A later one is kept when at least MIN_FRAME_DURATION has passed since
 * the last kept frame and the picture moved enough since then: by MIN_PIXEL_MOTION_FOR_RECORDING
 * pixels (the image motion, measured on the luma), or by MIN_ROTATION_FOR_RECORDING radians (the
 * gyroscope's rotation), each with its convex or concave threshold. At most g_MAX_NUMBER_FRAMES
 * frames are kept.
 *
 * Directions are in the camera's image (x right, y down). The sweep direction is opposite to the
 * motion of the picture's content. The curvature compares that motion with the motion a pure
 * rotation of the camera would give: a panorama moves as predicted (curvature -1), a sweep around
 * an object keeps it in place (curvature 1).
 */
public class CameraProcessor {

    private static final String TAG = "CameraProcessor";

    // The luma is compared at 1/SCALE size, over shifts of up to SEARCH steps at that size.
    private static final int SCALE = 8;
    private static final int SEARCH = 8;
    private static final int GRID_COLUMNS = 4;
    private static final int GRID_ROWS = 3;

    private final int mWidth;
    private final int mHeight;
    private final int mSmallWidth;
    private final int mSmallHeight;
    private final boolean mFrontCamera;
    private final int mCameraOrientation;
    private final double mFocalLength;
    private final MotionData mMotionData;
    private final String mDirectory;

    private volatile boolean mRecording = false;
    private int mKeptFrames = 0;
    private long mStartTime;
    private long mLastKeptTime;
    private float[] mLastSmall;
    private float mLastPitch;
    private float mLastRoll;
    private PrintWriter mMotionFile;
    private PrintWriter mMeshFile;

    // Sums over the kept frames: content motion, motion predicted from the rotation, gravity.
    private double mMotionX, mMotionY;
    private double mMeasuredDotPredicted, mPredictedDotPredicted;
    private double mGravityX, mGravityY;

    // The tracking mesh: a grid of scene points, followed through the kept frames.
    private final double[] mNodeX = new double[GRID_COLUMNS * GRID_ROWS];
    private final double[] mNodeY = new double[GRID_COLUMNS * GRID_ROWS];

    /**
     * width and height are the preview's, cameraOrientation the camera's mounting (degrees the
     * image turns clockwise to be upright), horizontalViewAngle in degrees across the width.
     * motionData is updated from the sensors by the caller, under its own lock.
     */
    public CameraProcessor(int width, int height, boolean frontCamera, int cameraOrientation,
                           float horizontalViewAngle, MotionData motionData, String directory) {
        mWidth = width;
        mHeight = height;
        mSmallWidth = width / SCALE;
        mSmallHeight = height / SCALE;
        mFrontCamera = frontCamera;
        mCameraOrientation = cameraOrientation;
        mFocalLength = width / 2.0 / Math.tan(Math.toRadians(horizontalViewAngle) / 2);
        mMotionData = motionData;
        mDirectory = directory;
    }

    public void startRecording() {
        try {
            new File(mDirectory).mkdirs();
            mMotionFile = new PrintWriter(new FileWriter(new File(mDirectory, GlobalConstants.g_FYUSE_MOTION)));
            mMeshFile = new PrintWriter(new FileWriter(new File(mDirectory, GlobalConstants.g_INTERMEDIATE_STABILIZATION_DATA)));
        } catch (IOException e) {
            DLog.e(TAG, "Cannot write in " + mDirectory + ": " + e);
            return;
        }
        mKeptFrames = 0;
        mMotionX = mMotionY = mMeasuredDotPredicted = mPredictedDotPredicted = mGravityX = mGravityY = 0;
        mRecording = true;
    }

    /**
     * Returns whether the frame goes into the video. timestamp is in milliseconds.
     */
    public boolean onPreviewFrame(byte[] data, int cameraRotation, boolean mirrorVertically, long timestamp) {
        if (!mRecording || mKeptFrames >= GlobalConstants.g_MAX_NUMBER_FRAMES) {
            return false;
        }
        float rateX, rateY, rateZ, pitch, roll, gravityX, gravityY;
        synchronized (mMotionData) {
            rateX = mMotionData.rotation_rate.x;
            rateY = mMotionData.rotation_rate.y;
            rateZ = mMotionData.rotation_rate.z;
            // The rotation as it was when the frame arrived: packetTimestamp is the arrival of the
            // last gyroscope reading, on the frames' clock.
            float toFrame = mMotionData.packetTimestamp == 0 ? 0
                    : (float) ((timestamp - mMotionData.packetTimestamp) / 1000);
            pitch = mMotionData.rotation.pitch + rateX * toFrame;
            roll = mMotionData.rotation.roll + rateY * toFrame;
            gravityX = mMotionData.gravity.x;
            gravityY = mMotionData.gravity.y;
        }
        float[] small = downsample(data);
        double[] motion = {0, 0};
        double[] predicted = {0, 0};
        if (mKeptFrames == 0) {
            mStartTime = timestamp;
            seedMesh();
        } else {
            if (timestamp - mLastKeptTime < GlobalConstants.MIN_FRAME_DURATION * 1000) {
                return false;
            }
            motion = estimateMotion(mLastSmall, small);
            // In the upright picture, turning about the device's y axis moves the content along
            // x, turning about its x axis along y (mirrored for the front camera).
            predicted = toImage(mFocalLength * (roll - mLastRoll),
                    mFocalLength * (mFrontCamera ? mLastPitch - pitch : pitch - mLastPitch));
            boolean convex = isConvex();
            double pixels = Math.hypot(motion[0], motion[1]);
            double rotation = Math.hypot(roll - mLastRoll, pitch - mLastPitch);
            if (pixels < (convex ? GlobalConstants.MIN_PIXEL_MOTION_FOR_RECORDING_CONVEX
                    : GlobalConstants.MIN_PIXEL_MOTION_FOR_RECORDING_CONCAVE)
                    && rotation < (convex ? GlobalConstants.MIN_ROTATION_FOR_RECORDING_CONVEX
                    : GlobalConstants.MIN_ROTATION_FOR_RECORDING_CONCAVE)) {
                return false;
            }
            moveMesh(motion);
        }

        mMotionX += motion[0];
        mMotionY += motion[1];
        mMeasuredDotPredicted += motion[0] * predicted[0] + motion[1] * predicted[1];
        mPredictedDotPredicted += predicted[0] * predicted[0] + predicted[1] * predicted[1];
        // The gravity sensor gives the upward reaction; down in the upright picture is (-x, y)
        // of it, (x, y) for the front camera.
        double[] down = toImage(mFrontCamera ? gravityX : -gravityX, gravityY);
        mGravityX += down[0];
        mGravityY += down[1];

        mMotionFile.println(String.format(Locale.US, "%.6f %.6f %.6f %.6f",
                (timestamp - mStartTime) / 1000.0, rateX, rateY, rateZ));
        writeMesh(mKeptFrames);
        mLastSmall = small;
        mLastKeptTime = timestamp;
        mLastPitch = pitch;
        mLastRoll = roll;
        mKeptFrames++;
        return true;
    }

    public int getNumberOfKeptFrames() {
        return mKeptFrames;
    }

    /**
     * Ends the recording: closes the motion and mesh files and writes the magic file.
     */
    public void stopRecording() {
        mRecording = false;
        if (mMotionFile == null) {
            return;
        }
        mMotionFile.close();
        mMeshFile.close();

        FyuseClass fyuse = new FyuseClass();
        fyuse.setNumberOfProcessedFrames(mKeptFrames);
        fyuse.setCameraSize(new FyuseSize(mWidth, mHeight));
        fyuse.setProcessedSize(new FyuseSize(IOHelper.processedSize.width, IOHelper.processedSize.height));
        fyuse.setWhetherRecordedWithFrontCamera(mFrontCamera);
        double length = Math.hypot(mMotionX, mMotionY);
        if (length > 0) {
            fyuse.setDirectionX((float) (-mMotionX / length));
            fyuse.setDirectionY((float) (-mMotionY / length));
        }
        fyuse.setCurvature((float) curvature());
        double gravity = Math.hypot(mGravityX, mGravityY);
        if (gravity > 0) {
            fyuse.setGravityX((float) (mGravityX / gravity));
            fyuse.setGravityY((float) (mGravityY / gravity));
        }
        if (!fyuse.writeToFile(mDirectory, GlobalConstants.g_FYUSE_MAGIC)) {
            DLog.e(TAG, "Cannot write the magic file in " + mDirectory);
        }
        fyuse.delete();
    }

    private double curvature() {
        if (mPredictedDotPredicted == 0) {
            return 0;
        }
        double ratio = mMeasuredDotPredicted / mPredictedDotPredicted;
        return Math.max(-1, Math.min(1, 1 - 2 * ratio));
    }

    private boolean isConvex() {
        return curvature() >= 0;
    }

    /**
     * A vector of the upright picture in the camera's image, which is turned by the camera's
     * orientation.
     */
    private double[] toImage(double x, double y) {
        double angle = Math.toRadians(mCameraOrientation);
        double cos = Math.round(Math.cos(angle)), sin = Math.round(Math.sin(angle));
        return new double[]{x * cos + y * sin, -x * sin + y * cos};
    }

    /**
     * The luma (the first width x height bytes of NV21) averaged over SCALE x SCALE blocks.
     */
    private float[] downsample(byte[] data) {
        float[] small = new float[mSmallWidth * mSmallHeight];
        for (int y = 0; y < mSmallHeight * SCALE; y++) {
            int row = y * mWidth;
            int smallRow = (y / SCALE) * mSmallWidth;
            for (int x = 0; x < mSmallWidth * SCALE; x++) {
                small[smallRow + x / SCALE] += data[row + x] & 0xff;
            }
        }
        for (int i = 0; i < small.length; i++) {
            small[i] /= SCALE * SCALE;
        }
        return small;
    }

    /**
     * The shift (in full-size pixels) that best carries the previous picture onto the current one,
     * by the mean absolute difference over the overlap, refined to a fraction of a step.
     */
    private double[] estimateMotion(float[] previous, float[] current) {
        int size = 2 * SEARCH + 1;
        double[] cost = new double[size * size];
        int best = 0;
        for (int dy = -SEARCH; dy <= SEARCH; dy++) {
            for (int dx = -SEARCH; dx <= SEARCH; dx++) {
                double sum = 0;
                int count = 0;
                for (int y = Math.max(0, dy); y < Math.min(mSmallHeight, mSmallHeight + dy); y++) {
                    int currentRow = y * mSmallWidth;
                    int previousRow = (y - dy) * mSmallWidth - dx;
                    for (int x = Math.max(0, dx); x < Math.min(mSmallWidth, mSmallWidth + dx); x++) {
                        sum += Math.abs(current[currentRow + x] - previous[previousRow + x]);
                    }
                    count += mSmallWidth - Math.abs(dx);
                }
                int i = (dy + SEARCH) * size + dx + SEARCH;
                cost[i] = count == 0 ? Double.MAX_VALUE : sum / count;
                if (cost[i] < cost[best]) {
                    best = i;
                }
            }
        }
        int bx = best % size, by = best / size;
        double fx = bx > 0 && bx < size - 1 ? parabola(cost[best - 1], cost[best], cost[best + 1]) : 0;
        double fy = by > 0 && by < size - 1 ? parabola(cost[best - size], cost[best], cost[best + size]) : 0;
        return new double[]{(bx - SEARCH + fx) * SCALE, (by - SEARCH + fy) * SCALE};
    }

    private static double parabola(double left, double middle, double right) {
        double curve = left - 2 * middle + right;
        return curve <= 0 ? 0 : Math.max(-0.5, Math.min(0.5, (left - right) / (2 * curve)));
    }

    private void seedMesh() {
        for (int row = 0; row < GRID_ROWS; row++) {
            for (int column = 0; column < GRID_COLUMNS; column++) {
                mNodeX[row * GRID_COLUMNS + column] = (column + 0.5) * mWidth / GRID_COLUMNS;
                mNodeY[row * GRID_COLUMNS + column] = (row + 0.5) * mHeight / GRID_ROWS;
            }
        }
    }

    /**
     * Moves the mesh with the content; once half of it has left the picture, a new grid starts.
     */
    private void moveMesh(double[] motion) {
        int inside = 0;
        for (int i = 0; i < mNodeX.length; i++) {
            mNodeX[i] += motion[0];
            mNodeY[i] += motion[1];
            if (isInside(i)) {
                inside++;
            }
        }
        if (inside * 2 < mNodeX.length) {
            seedMesh();
        }
    }

    private boolean isInside(int node) {
        return mNodeX[node] >= 0 && mNodeX[node] < mWidth && mNodeY[node] >= 0 && mNodeY[node] < mHeight;
    }

    /**
     * The mesh's nodes inside the picture as (y, x) fractions of it, and the grid edges between
     * them.
     */
    private void writeMesh(int frame) {
        int[] number = new int[mNodeX.length];
        StringBuilder nodes = new StringBuilder();
        int n = 0;
        for (int i = 0; i < mNodeX.length; i++) {
            number[i] = isInside(i) ? n++ : -1;
            if (number[i] >= 0) {
                nodes.append(String.format(Locale.US, " %.5f %.5f", mNodeY[i] / mHeight, mNodeX[i] / mWidth));
            }
        }
        StringBuilder edges = new StringBuilder();
        int m = 0;
        for (int i = 0; i < mNodeX.length; i++) {
            int right = i % GRID_COLUMNS < GRID_COLUMNS - 1 ? i + 1 : -1;
            int below = i + GRID_COLUMNS < mNodeX.length ? i + GRID_COLUMNS : -1;
            for (int j : new int[]{right, below}) {
                if (number[i] >= 0 && j >= 0 && number[j] >= 0) {
                    edges.append(' ').append(number[i]).append(' ').append(number[j]);
                    m++;
                }
            }
        }
        mMeshFile.println(frame + " " + n + nodes + " " + m + edges);
    }
}
