package beltevik.vislib;

/**
 * The IMU samples of a capture, one per frame: time stamp (s) and rotation rates (rad/s) about the
 * device's x, y and z axes. loadFromFile (ImuDataWrapper) fills it from the motion file.
 */
public class IMUData extends ImuDataWrapper {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected IMUData(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(IMUData obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        FyuseWrapperJNI.delete_IMUData(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public IMUData() {
    this(FyuseWrapperJNI.new_IMUData(), true);
  }

}
