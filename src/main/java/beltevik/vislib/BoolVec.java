package beltevik.vislib;

/**
 * Java handle over a native std::vector<bool>.
 */
public class BoolVec {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected BoolVec(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(BoolVec obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        FyuseWrapperJNI.delete_BoolVec(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public BoolVec() {
    this(FyuseWrapperJNI.new_BoolVec(), true);
  }

}
