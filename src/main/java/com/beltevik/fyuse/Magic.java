package com.beltevik.fyuse;

import java.io.Serializable;

/**
 * The metadata of a server fyuse (the "fy" object of a feed entry or a message): capture geometry,
 * the processed frame range and the slices, each slice a run of frames from a start frame to an
 * end frame, both inclusive.
 */
public class Magic implements Serializable {

    private float directionX;
    private float directionY;
    private float curvature;
    private int numProcessedFrames;
    private int thumbnailIndex;
    private int frontCamera;
    private boolean android;
    /**
     * The processed frame range: bounds[0] is the first frame, bounds[1] the last.
     */
    private int[] bounds;
    private int[] sliceStartFrames = new int[0];
    private int[] sliceEndFrames = new int[0];
    private int stabilizationDataFrameOffset;
    private boolean horiz;
    private int rotation_mode;
    private int width;
    private int height;
    private int cameraWidth;
    private int cameraHeight;
    private int flags;
    private int thumbSlice;

    public Magic() {
    }

    public void setDirectionX(float directionX) { this.directionX = directionX; }
    public float getDirectionX() { return directionX; }

    public void setDirectionY(float directionY) { this.directionY = directionY; }
    public float getDirectionY() { return directionY; }

    public void setCurvature(float curvature) { this.curvature = curvature; }
    public float getCurvature() { return curvature; }

    public void setNumProcessedFrames(int numProcessedFrames) { this.numProcessedFrames = numProcessedFrames; }
    public int getNumProcessedFrames() { return numProcessedFrames; }

    public void setThumbnailIndex(int thumbnailIndex) { this.thumbnailIndex = thumbnailIndex; }
    public int getThumbnailIndex() { return thumbnailIndex; }

    public void setFrontCamera(int frontCamera) { this.frontCamera = frontCamera; }
    public int getFrontCamera() { return frontCamera; }

    public void setAndroid(boolean android) { this.android = android; }

    public void setBounds(int[] bounds) { this.bounds = bounds; }

    /**
     * The first processed frame; 0 without bounds.
     */
    public int getStartFrame() {
        return (bounds != null && bounds.length > 0) ? bounds[0] : 0;
    }

    /**
     * The last processed frame; -1 (no end given) without bounds.
     */
    public int getEndFrame() {
        return (bounds != null && bounds.length > 1) ? bounds[1] : -1;
    }

    /**
     * Makes room for n slices; addSlice then fills them.
     */
    public void setSlicesLength(int n) {
        sliceStartFrames = new int[n];
        sliceEndFrames = new int[n];
    }

    /**
     * One slice of the "s" array: its index, first frame and last frame.
     */
    public void addSlice(int index, int startFrame, int endFrame) {
        if (index >= sliceStartFrames.length) {
            int[] starts = new int[index + 1];
            int[] ends = new int[index + 1];
            System.arraycopy(sliceStartFrames, 0, starts, 0, sliceStartFrames.length);
            System.arraycopy(sliceEndFrames, 0, ends, 0, sliceEndFrames.length);
            sliceStartFrames = starts;
            sliceEndFrames = ends;
        }
        sliceStartFrames[index] = startFrame;
        sliceEndFrames[index] = endFrame;
    }

    public int getNoSlices() { return sliceStartFrames.length; }
    public int getSliceStartFrame(int slice) { return sliceStartFrames[slice]; }
    public int getSliceEndFrame(int slice) { return sliceEndFrames[slice]; }

    public void setStabilizationDataFrameOffset(int offset) { this.stabilizationDataFrameOffset = offset; }
    public int getStabilizationDataFrameOffset() { return stabilizationDataFrameOffset; }

    public void setHoriz(boolean horiz) { this.horiz = horiz; }
    public boolean getHoriz() { return horiz; }

    public void setRotation_mode(int rotation_mode) { this.rotation_mode = rotation_mode; }
    public int getRotation_mode() { return rotation_mode; }

    public void setWidth(int width) { this.width = width; }
    public int getWidth() { return width; }

    public void setHeight(int height) { this.height = height; }
    public int getHeight() { return height; }

    public void setCameraWidth(int cameraWidth) { this.cameraWidth = cameraWidth; }
    public int getCameraWidth() { return cameraWidth; }

    public void setCameraHeight(int cameraHeight) { this.cameraHeight = cameraHeight; }
    public int getCameraHeight() { return cameraHeight; }

    public void setFlags(int flags) { this.flags = flags; }

    /**
     * Whether tweening data (tween.magic) comes with the slices: bit 0 of the flags ("p").
     */
    public boolean hasTweens() { return (flags & 1) != 0; }

    public void setThumbSlice(int thumbSlice) { this.thumbSlice = thumbSlice; }
    public int getThumbSlice() { return thumbSlice; }
}
