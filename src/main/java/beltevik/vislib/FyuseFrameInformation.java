package beltevik.vislib;

/**
 * What the library records of one captured frame (its index and time stamp).
 */
public class FyuseFrameInformation {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected FyuseFrameInformation(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(FyuseFrameInformation obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        FyuseWrapperJNI.delete_FyuseFrameInformation(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

}
