/*
 * Holds a native collection of VisualizationMeshFrameData behind a pointer and an ownership flag,
 * and every accessor forwards the pointer to a static FyuseWrapperJNI call. Wrappers from the
 * public constructors own the collection. Wrappers built through the protected constructor with
 * false only borrow it.
 */
package beltevik.vislib;

public class VisualizationMeshFrameDataVec {
  private transient long swigCPtr;
  /**
   * True only when this wrapper must free the native collection, and delete resets it before
   * freeing.
   */
  protected transient boolean swigCMemOwn;

  protected VisualizationMeshFrameDataVec(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(VisualizationMeshFrameDataVec obj) {
    // A null wrapper yields a zero pointer instead of throwing.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        FyuseWrapperJNI.delete_VisualizationMeshFrameDataVec(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public VisualizationMeshFrameDataVec() {
    this(FyuseWrapperJNI.new_VisualizationMeshFrameDataVec__SWIG_0(), true);
  }

  public VisualizationMeshFrameDataVec(long n) {
    this(FyuseWrapperJNI.new_VisualizationMeshFrameDataVec__SWIG_1(n), true);
  }

  public long size() {
    return FyuseWrapperJNI.VisualizationMeshFrameDataVec_size(swigCPtr, this);
  }

  public long capacity() {
    return FyuseWrapperJNI.VisualizationMeshFrameDataVec_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    FyuseWrapperJNI.VisualizationMeshFrameDataVec_reserve(swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return FyuseWrapperJNI.VisualizationMeshFrameDataVec_isEmpty(swigCPtr, this);
  }

  public void clear() {
    FyuseWrapperJNI.VisualizationMeshFrameDataVec_clear(swigCPtr, this);
  }

  public void add(VisualizationMeshFrameData x) {
    // Both the element's pointer and the element itself are passed, which keeps x reachable until
    // the native add returns.
    FyuseWrapperJNI.VisualizationMeshFrameDataVec_add(swigCPtr, this, VisualizationMeshFrameData.getCPtr(x), x);
  }

  public VisualizationMeshFrameData get(int i) {
    // Wrapped with false, so the returned element is borrowed from the collection and its own
    // delete never frees it.
    return new VisualizationMeshFrameData(FyuseWrapperJNI.VisualizationMeshFrameDataVec_get(swigCPtr, this, i), false);
  }

  public void set(int i, VisualizationMeshFrameData val) {
    FyuseWrapperJNI.VisualizationMeshFrameDataVec_set(swigCPtr, this, i, VisualizationMeshFrameData.getCPtr(val), val);
  }

}
