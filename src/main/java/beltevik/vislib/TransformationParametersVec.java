/*
 * Gives Java a handle to a native collection of TransformationParameters. Each instance stores a
 * native pointer and an ownership flag, and each method forwards that pointer to a static
 * FyuseWrapperJNI call. The public constructors create a collection that this wrapper owns, and
 * delete frees it once, whether called directly or from finalize.
 */
package beltevik.vislib;

public class TransformationParametersVec {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected TransformationParametersVec(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(TransformationParametersVec obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // Clearing the ownership flag and then the pointer turns any later call into a no-op, such
        // as finalization after an explicit delete.
        swigCMemOwn = false;
        FyuseWrapperJNI.delete_TransformationParametersVec(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public TransformationParametersVec() {
    this(FyuseWrapperJNI.new_TransformationParametersVec__SWIG_0(), true);
  }

  public TransformationParametersVec(long n) {
    this(FyuseWrapperJNI.new_TransformationParametersVec__SWIG_1(n), true);
  }

  public long size() {
    // Passing this with the pointer keeps the wrapper reachable during the native call, so
    // finalization cannot free the collection midway.
    return FyuseWrapperJNI.TransformationParametersVec_size(swigCPtr, this);
  }

  public long capacity() {
    return FyuseWrapperJNI.TransformationParametersVec_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    FyuseWrapperJNI.TransformationParametersVec_reserve(swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return FyuseWrapperJNI.TransformationParametersVec_isEmpty(swigCPtr, this);
  }

  public void clear() {
    FyuseWrapperJNI.TransformationParametersVec_clear(swigCPtr, this);
  }

  public void add(TransformationParameters x) {
    FyuseWrapperJNI.TransformationParametersVec_add(swigCPtr, this, TransformationParameters.getCPtr(x), x);
  }

  public TransformationParameters get(int i) {
    // The false flag makes the result a non-owning view, so deleting or finalizing it never frees
    // the element.
    return new TransformationParameters(FyuseWrapperJNI.TransformationParametersVec_get(swigCPtr, this, i), false);
  }

  public void set(int i, TransformationParameters val) {
    FyuseWrapperJNI.TransformationParametersVec_set(swigCPtr, this, i, TransformationParameters.getCPtr(val), val);
  }

}
