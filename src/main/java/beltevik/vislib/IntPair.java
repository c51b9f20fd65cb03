package beltevik.vislib;

/**
 * Holds a native pair of ints through a raw pointer. Its getters and setters read and write the
 * pair's fields through FyuseWrapperJNI, and delete frees the pair only if this wrapper owns it.
 */
public class IntPair {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected IntPair(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(IntPair obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  /**
   * Repeat calls do nothing: ownership is cleared before the native free, and the pointer is
   * zeroed even for a pair this wrapper does not own.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        FyuseWrapperJNI.delete_IntPair(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public IntPair() {
    this(FyuseWrapperJNI.new_IntPair__SWIG_0(), true);
  }

  public IntPair(int first, int second) {
    this(FyuseWrapperJNI.new_IntPair__SWIG_1(first, second), true);
  }

  /**
   * Makes an owned native copy of another pair; a null p becomes pointer 0 through getCPtr.
   */
  public IntPair(IntPair p) {
    this(FyuseWrapperJNI.new_IntPair__SWIG_2(getCPtr(p), p), true);
  }

  public void setFirst(int value) {
    FyuseWrapperJNI.IntPair_first_set(swigCPtr, this, value);
  }

  public int getFirst() {
    return FyuseWrapperJNI.IntPair_first_get(swigCPtr, this);
  }

  public void setSecond(int value) {
    FyuseWrapperJNI.IntPair_second_set(swigCPtr, this, value);
  }

  public int getSecond() {
    return FyuseWrapperJNI.IntPair_second_get(swigCPtr, this);
  }

}
