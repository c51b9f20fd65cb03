package beltevik.vislib;

/**
 * When the fyuse was recorded, in seconds since 1970 (0 when unknown).
 */
public class FyuseDate {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected FyuseDate(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(FyuseDate obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        FyuseWrapperJNI.delete_FyuseDate(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public double getSeconds_since_1970() {
    return FyuseWrapperJNI.FyuseDate_seconds_since_1970_get(swigCPtr, this);
  }

}
