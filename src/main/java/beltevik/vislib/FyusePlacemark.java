package beltevik.vislib;

/**
 * Where the fyuse was recorded, in degrees; 0,0 when unknown.
 */
public class FyusePlacemark {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected FyusePlacemark(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(FyusePlacemark obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        FyuseWrapperJNI.delete_FyusePlacemark(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public double getLatitude() {
    return FyuseWrapperJNI.FyusePlacemark_latitude_get(swigCPtr, this);
  }

  public double getLongitude() {
    return FyuseWrapperJNI.FyusePlacemark_longitude_get(swigCPtr, this);
  }

  public FyusePlacemark() {
    this(FyuseWrapperJNI.new_FyusePlacemark(), true);
  }

}
