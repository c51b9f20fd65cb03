package beltevik.vislib;

/**
 * Tweening: for a fractional frame id, the two source frames around it, their alpha weights and
 * the warps that carry each toward the in-between view. The warps come from the tweening data
 * file (GlobalConstants.g_TWEENING_DATA_FILE), a text file with one line per frame:
 * "frame a c tx b d ty", the affine transform [a c tx; b d ty] that maps that frame's pixels
 * (camera size) onto the next frame's.
 */
public class FrameBlender {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected FrameBlender(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(FrameBlender obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TransformationsWrapperJNI.delete_FrameBlender(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public FrameBlender() {
    this(TransformationsWrapperJNI.new_FrameBlender(), true);
  }

  /**
   * Loads the tweening file and scales its transforms from the camera size to the processed size.
   * A positive coverScale also zooms every warp by that factor about the image centre; pass a
   * negative value for none. False when the file holds no transform or a size is not positive.
   */
  public boolean setTweeningFileAndSizes(String path, int cameraWidth, int cameraHeight,
                                         int processedWidth, int processedHeight, float coverScale) {
    return TransformationsWrapperJNI.FrameBlender_setTweeningFileAndSizes(swigCPtr, this, path,
        cameraWidth, cameraHeight, processedWidth, processedHeight, coverScale);
  }

  /**
   * The fyuse frame of the tweening file's frame 0.
   */
  public void setIndexingOffset(int offset) {
    TransformationsWrapperJNI.FrameBlender_setIndexingOffset(swigCPtr, this, offset);
  }

  /**
   * When closed, the frame after endFrame is startFrame.
   */
  public void setLoopClosed(boolean loopClosed, int startFrame, int endFrame) {
    TransformationsWrapperJNI.FrameBlender_setLoopClosed(swigCPtr, this, loopClosed, startFrame, endFrame);
  }

  /**
   * Fills the one-element arrays and the two parameter objects; false when the tweening file has no
   * transform for the frame.
   */
  public boolean queryBlendingInfoForFrameId(float frameId, int[] frameId0, float[] alpha0,
                                             TransformationParameters transform0, int[] frameId1,
                                             float[] alpha1, TransformationParameters transform1) {
    return TransformationsWrapperJNI.FrameBlender_queryBlendingInfoForFrameId(swigCPtr, this, frameId,
        frameId0, alpha0, TransformationParameters.getCPtr(transform0), transform0,
        frameId1, alpha1, TransformationParameters.getCPtr(transform1), transform1);
  }

  /**
   * The warps describe stabilized frames; with false (raw frames) the frames are only cross-faded.
   */
  public void setStabilizedMJPEG(boolean stabilized) {
    TransformationsWrapperJNI.FrameBlender_setStabilizedMJPEG(swigCPtr, this, stabilized);
  }

}
