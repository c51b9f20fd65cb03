package beltevik.vislib;

/**
 * The fyuse's description as the vision library keeps it: frame range, slices, sizes, sweep
 * direction, curvature, gravity, camera, location, creation date and the chosen filters. It is
 * read from and written to the magic file (JSON with the same keys as the "fy" object of a feed
 * entry, plus the local-only ones). com.beltevik.fyuse.FyuseClass is the app's face of it.
 */
public class Fyuse {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected Fyuse(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(Fyuse obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        FyuseWrapperJNI.delete_Fyuse(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public Fyuse() {
    this(FyuseWrapperJNI.new_Fyuse(), true);
  }

  /**
   * Reads the magic file (GlobalConstants.g_FYUSE_MAGIC) of the fyuse directory; false when it is
   * missing or not a magic file.
   */
  public boolean readFromFilePath(String directory) {
    return FyuseWrapperJNI.Fyuse_readFromFilePath(swigCPtr, this, directory);
  }

  public boolean writeToFile(String directory, String fileName) {
    return FyuseWrapperJNI.Fyuse_writeToFile(swigCPtr, this, directory, fileName);
  }

  public int getNumberOfSlices() {
    return FyuseWrapperJNI.Fyuse_getNumberOfSlices(swigCPtr, this);
  }

  /**
   * A copy of the slice: changing it leaves the fyuse as it is.
   */
  public FyuseSlice getSlice(int index) {
    return new FyuseSlice(FyuseWrapperJNI.Fyuse_getSlice(swigCPtr, this, index), true);
  }

  public void addSlice(FyuseSlice slice) {
    FyuseWrapperJNI.Fyuse_addSlice(swigCPtr, this, FyuseSlice.getCPtr(slice), slice);
  }

  /**
   * One slice over every processed frame, in the files of a local capture (fyuse_raw.mp4,
   * fyuse_mjpeg.mp4 and fyuse_mjpeg.idx).
   */
  public void updateWithDefaultSlices() {
    FyuseWrapperJNI.Fyuse_updateWithDefaultSlices(swigCPtr, this);
  }

  public int getThumbnailIndex() {
    return FyuseWrapperJNI.Fyuse_getThumbnailIndex(swigCPtr, this);
  }

  public void setThumbnailIndex(int value) {
    FyuseWrapperJNI.Fyuse_setThumbnailIndex(swigCPtr, this, value);
  }

  public int getStartFrame() {
    return FyuseWrapperJNI.Fyuse_getStartFrame(swigCPtr, this);
  }

  public void setStartFrame(int value) {
    FyuseWrapperJNI.Fyuse_setStartFrame(swigCPtr, this, value);
  }

  /**
   * Negative when the fyuse runs to its last processed frame.
   */
  public int getEndFrame() {
    return FyuseWrapperJNI.Fyuse_getEndFrame(swigCPtr, this);
  }

  public void setEndFrame(int value) {
    FyuseWrapperJNI.Fyuse_setEndFrame(swigCPtr, this, value);
  }

  public int getNumberOfProcessedFrames() {
    return FyuseWrapperJNI.Fyuse_getNumberOfProcessedFrames(swigCPtr, this);
  }

  public void setNumberOfProcessedFrames(int value) {
    FyuseWrapperJNI.Fyuse_setNumberOfProcessedFrames(swigCPtr, this, value);
  }

  public void setWhetherRecordedWithFrontCamera(boolean value) {
    FyuseWrapperJNI.Fyuse_setWhetherRecordedWithFrontCamera(swigCPtr, this, value);
  }

  public boolean wasRecordedUsingFrontCamera() {
    return FyuseWrapperJNI.Fyuse_wasRecordedUsingFrontCamera(swigCPtr, this);
  }

  /**
   * The direction (x, y) in which the sweep moves through the image.
   */
  public void setDirectionX(float value) {
    FyuseWrapperJNI.Fyuse_setDirectionX(swigCPtr, this, value);
  }

  public void setDirectionY(float value) {
    FyuseWrapperJNI.Fyuse_setDirectionY(swigCPtr, this, value);
  }

  /**
   * Positive or zero for a sweep around an object (convex), negative for a panorama.
   */
  public void setCurvature(float value) {
    FyuseWrapperJNI.Fyuse_setCurvature(swigCPtr, this, value);
  }

  /**
   * The weights of the roll and pitch rates that move the fyuse forward: (-x, y) of the sweep
   * direction when convex, (x, -y) when not.
   */
  public float getIMUDirectionX() {
    return FyuseWrapperJNI.Fyuse_getIMUDirectionX(swigCPtr, this);
  }

  public float getIMUDirectionY() {
    return FyuseWrapperJNI.Fyuse_getIMUDirectionY(swigCPtr, this);
  }

  /**
   * The weights of a swipe's x and y that move the fyuse forward: the sweep direction.
   */
  public float getSwipeDirectionX() {
    return FyuseWrapperJNI.Fyuse_getSwipeDirectionX(swigCPtr, this);
  }

  public float getSwipeDirectionY() {
    return FyuseWrapperJNI.Fyuse_getSwipeDirectionY(swigCPtr, this);
  }

  /**
   * Gravity in image coordinates (x right, y down): (0, 1) for an upright image.
   */
  public float getGravityX() {
    return FyuseWrapperJNI.Fyuse_getGravityX(swigCPtr, this);
  }

  public void setGravityX(float value) {
    FyuseWrapperJNI.Fyuse_setGravityX(swigCPtr, this, value);
  }

  public float getGravityY() {
    return FyuseWrapperJNI.Fyuse_getGravityY(swigCPtr, this);
  }

  public void setGravityY(float value) {
    FyuseWrapperJNI.Fyuse_setGravityY(swigCPtr, this, value);
  }

  public int getStabilizationDataFrameOffset() {
    return FyuseWrapperJNI.Fyuse_getStabilizationDataFrameOffset(swigCPtr, this);
  }

  public void setStabilizationDataFrameOffset(int value) {
    FyuseWrapperJNI.Fyuse_setStabilizationDataFrameOffset(swigCPtr, this, value);
  }

  public FyuseSize getProcessedSize() {
    return new FyuseSize(FyuseWrapperJNI.Fyuse_getProcessedWidth(swigCPtr, this),
                         FyuseWrapperJNI.Fyuse_getProcessedHeight(swigCPtr, this));
  }

  public void setProcessedSize(FyuseSize size) {
    FyuseWrapperJNI.Fyuse_setProcessedSize(swigCPtr, this, size.width, size.height);
  }

  public FyuseSize getCameraSize() {
    return new FyuseSize(FyuseWrapperJNI.Fyuse_getCameraWidth(swigCPtr, this),
                         FyuseWrapperJNI.Fyuse_getCameraHeight(swigCPtr, this));
  }

  public void setCameraSize(FyuseSize size) {
    FyuseWrapperJNI.Fyuse_setCameraSize(swigCPtr, this, size.width, size.height);
  }

  /**
   * The turn, in degrees, that makes the image upright: 0, 90, 180 or -90, from the gravity.
   */
  public int getImageOrientation() {
    return FyuseWrapperJNI.Fyuse_getImageOrientation(swigCPtr, this);
  }

  /**
   * 180 when the image's gravity points up or left (orientation 180 or -90), else 0.
   */
  public int getFullScreenOrientation() {
    return FyuseWrapperJNI.Fyuse_getFullScreenOrientation(swigCPtr, this);
  }

  /**
   * The camera sensor's orientation in degrees when the fyuse was recorded (90 unless told).
   */
  public int getCameraOrientation() {
    return FyuseWrapperJNI.Fyuse_getCameraOrientation(swigCPtr, this);
  }

  public boolean isConvex() {
    return FyuseWrapperJNI.Fyuse_isConvex(swigCPtr, this);
  }

  public boolean isLoopClosed() {
    return FyuseWrapperJNI.Fyuse_isLoopClosed(swigCPtr, this);
  }

  public FyusePlacemark getPlacemark() {
    return new FyusePlacemark(FyuseWrapperJNI.Fyuse_getPlacemark(swigCPtr, this), true);
  }

  public FyuseDate getCreationDate() {
    return new FyuseDate(FyuseWrapperJNI.Fyuse_getCreationDate(swigCPtr, this), true);
  }

  public void setSelectedFilterID(String value) {
    FyuseWrapperJNI.Fyuse_setSelectedFilterID(swigCPtr, this, value);
  }

  public void setSelectedFilterParameter(String value) {
    FyuseWrapperJNI.Fyuse_setSelectedFilterParameter(swigCPtr, this, value);
  }

  public void setListOfAdjustmentFilters(String value) {
    FyuseWrapperJNI.Fyuse_setListOfAdjustmentFilters(swigCPtr, this, value);
  }

  public void setListOfAdjustmentFilterParameters(String value) {
    FyuseWrapperJNI.Fyuse_setListOfAdjustmentFilterParameters(swigCPtr, this, value);
  }

}
