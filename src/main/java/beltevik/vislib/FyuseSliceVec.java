/*
 * Wraps a native vector of FyuseSlice values behind a Java object that holds a raw pointer. Every
 * operation passes that pointer to FyuseWrapperJNI, and delete frees the native vector only when
 * this wrapper owns it.
 */
package beltevik.vislib;

public class FyuseSliceVec {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;
  
  protected FyuseSliceVec(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(FyuseSliceVec obj) {
      // A null wrapper maps to pointer 0, which delete treats as already released.
      return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // Ownership is dropped before the native free, so a later delete call or the finalizer
        // cannot free the vector twice.
        swigCMemOwn = false;
        FyuseWrapperJNI.delete_FyuseSliceVec(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public FyuseSliceVec() {
    this(FyuseWrapperJNI.new_FyuseSliceVec__SWIG_0(), true);
  }

  public FyuseSliceVec(long n) {
    this(FyuseWrapperJNI.new_FyuseSliceVec__SWIG_1(n), true);
  }

  public long size() {
    return FyuseWrapperJNI.FyuseSliceVec_size(swigCPtr, this);
  }

  public long capacity() {
    return FyuseWrapperJNI.FyuseSliceVec_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    FyuseWrapperJNI.FyuseSliceVec_reserve(swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return FyuseWrapperJNI.FyuseSliceVec_isEmpty(swigCPtr, this);
  }

  public void clear() {
    FyuseWrapperJNI.FyuseSliceVec_clear(swigCPtr, this);
  }

  public void add(FyuseSlice x) {
    FyuseWrapperJNI.FyuseSliceVec_add(swigCPtr, this, FyuseSlice.getCPtr(x), x);
  }

  public FyuseSlice get(int i) {
    // The slice is built with ownership false, so deleting it never frees the element, and the
    // vector stays responsible for it.
    return new FyuseSlice(FyuseWrapperJNI.FyuseSliceVec_get(swigCPtr, this, i), false);
  }

  public void set(int i, FyuseSlice val) {
    FyuseWrapperJNI.FyuseSliceVec_set(swigCPtr, this, i, FyuseSlice.getCPtr(val), val);
  }

}
