package beltevik.vislib;

/**
 * A 2D affine transform as parameters: translation, rotation angle (radians), scales along x and
 * y and shear, so that it can be interpolated between frames.
 */
public class TransformationParameters {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected TransformationParameters(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(TransformationParameters obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TransformationsWrapperJNI.delete_TransformationParameters(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public TransformationParameters() {
    this(TransformationsWrapperJNI.new_TransformationParameters(), true);
  }

}
