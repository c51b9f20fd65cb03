package beltevik.vislib;

/**
 * An affine transform as the 2x3 row-major matrix [a c tx; b d ty].
 */
public class CVTransform {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CVTransform(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CVTransform obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TransformationsWrapperJNI.delete_CVTransform(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * A view of the six values, valid while this transform lives.
   */
  public FloatVec getTransform() {
    long cPtr = TransformationsWrapperJNI.CVTransform_transform_get(swigCPtr, this);
    return (cPtr == 0) ? null : new FloatVec(cPtr, false);
  }

}
