package beltevik.vislib;

/**
 * An opaque pointer to an OpenCV cv::Mat owned by native code.
 */
public class SWIGTYPE_p_cv__Mat {
  private transient long swigCPtr;

  protected SWIGTYPE_p_cv__Mat(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_cv__Mat() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_cv__Mat obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
