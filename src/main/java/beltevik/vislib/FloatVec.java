package beltevik.vislib;

/**
 * Java handle over a native std::vector<float> (mesh point coordinates, transform values).
 */
public class FloatVec {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;
  
  protected FloatVec(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(FloatVec obj) {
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
        MeshRenderingJNI.delete_FloatVec(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public FloatVec() {
    this(MeshRenderingJNI.new_FloatVec__SWIG_0(), true);
  }

  public FloatVec(long n) {
    this(MeshRenderingJNI.new_FloatVec__SWIG_1(n), true);
  }

  public long size() {
    return MeshRenderingJNI.FloatVec_size(swigCPtr, this);
  }

  public long capacity() {
    return MeshRenderingJNI.FloatVec_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    MeshRenderingJNI.FloatVec_reserve(swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return MeshRenderingJNI.FloatVec_isEmpty(swigCPtr, this);
  }

  public void clear() {
    MeshRenderingJNI.FloatVec_clear(swigCPtr, this);
  }

  public void add(float x) {
    MeshRenderingJNI.FloatVec_add(swigCPtr, this, x);
  }

  public float get(int i) {
    return MeshRenderingJNI.FloatVec_get(swigCPtr, this, i);
  }

  public void set(int i, float val) {
    MeshRenderingJNI.FloatVec_set(swigCPtr, this, i, val);
  }

}
