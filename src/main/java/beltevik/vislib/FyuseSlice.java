package beltevik.vislib;

/**
 * One slice of a fyuse: the frames start_frame..end_frame (both included) and the files that hold
 * them (the H.264 slice, the MJPEG movie and its index).
 */
public class FyuseSlice {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected FyuseSlice(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(FyuseSlice obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        FyuseWrapperJNI.delete_FyuseSlice(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setIndex(int value) {
    FyuseWrapperJNI.FyuseSlice_index_set(swigCPtr, this, value);
  }

  public void setStart_frame(int value) {
    FyuseWrapperJNI.FyuseSlice_start_frame_set(swigCPtr, this, value);
  }

  public int getStart_frame() {
    return FyuseWrapperJNI.FyuseSlice_start_frame_get(swigCPtr, this);
  }

  public void setEnd_frame(int value) {
    FyuseWrapperJNI.FyuseSlice_end_frame_set(swigCPtr, this, value);
  }

  public int getEnd_frame() {
    return FyuseWrapperJNI.FyuseSlice_end_frame_get(swigCPtr, this);
  }

  public void setH264_file_name(String value) {
    FyuseWrapperJNI.FyuseSlice_h264_file_name_set(swigCPtr, this, value);
  }

  public String getH264_file_name() {
    return FyuseWrapperJNI.FyuseSlice_h264_file_name_get(swigCPtr, this);
  }

  public void setMjpeg_file_name(String value) {
    FyuseWrapperJNI.FyuseSlice_mjpeg_file_name_set(swigCPtr, this, value);
  }

  public String getMjpeg_file_name() {
    return FyuseWrapperJNI.FyuseSlice_mjpeg_file_name_get(swigCPtr, this);
  }

  public void setIndex_file_name(String value) {
    FyuseWrapperJNI.FyuseSlice_index_file_name_set(swigCPtr, this, value);
  }

  public String getIndex_file_name() {
    return FyuseWrapperJNI.FyuseSlice_index_file_name_get(swigCPtr, this);
  }

  public FyuseSlice() {
    this(FyuseWrapperJNI.new_FyuseSlice(), true);
  }

}
