package beltevik.vislib;

/**
 * The mesh shown for one frame while a fyuse is processed: node positions as (y, x) fractions of
 * the image and edges as node index pairs.
 */
public class VisualizationMeshFrameData {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected VisualizationMeshFrameData(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(VisualizationMeshFrameData obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        FyuseWrapperJNI.delete_VisualizationMeshFrameData(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

}
