package beltevik.vislib;

/**
 * Wraps a native int vector through a raw pointer. Unlike the other vector wrapper here, it calls
 * MeshRenderingJNI for creation, element access and release, and it owns any vector it creates
 * itself.
 */
public class IntVec {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;
  
  /**
   * Wraps an existing pointer; when cMemoryOwn is false, delete only forgets the pointer and
   * leaves the native vector alive.
   */
  protected IntVec(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(IntVec obj) {
      return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        MeshRenderingJNI.delete_IntVec(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public IntVec() {
    this(MeshRenderingJNI.new_IntVec__SWIG_0(), true);
  }

  public IntVec(long n) {
    // Passes n to the native sized constructor; n is a long, while get and set take int indices.
    this(MeshRenderingJNI.new_IntVec__SWIG_1(n), true);
  }

  public long size() {
    return MeshRenderingJNI.IntVec_size(swigCPtr, this);
  }

  public long capacity() {
    return MeshRenderingJNI.IntVec_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    MeshRenderingJNI.IntVec_reserve(swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return MeshRenderingJNI.IntVec_isEmpty(swigCPtr, this);
  }

  public void clear() {
    MeshRenderingJNI.IntVec_clear(swigCPtr, this);
  }

  public void add(int x) {
    MeshRenderingJNI.IntVec_add(swigCPtr, this, x);
  }

  public int get(int i) {
    return MeshRenderingJNI.IntVec_get(swigCPtr, this, i);
  }

  public void set(int i, int val) {
    MeshRenderingJNI.IntVec_set(swigCPtr, this, i, val);
  }

}
