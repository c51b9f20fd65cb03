/*
 * Wraps a native storage object whose frames field is a VisualizationMeshFrameDataVec, read and
 * written through FyuseWrapperJNI field accessors. The public constructor gives this wrapper
 * ownership of the storage.
 */
package beltevik.vislib;

public class VisualizationMeshStorage {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected VisualizationMeshStorage(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(VisualizationMeshStorage obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        FyuseWrapperJNI.delete_VisualizationMeshStorage(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setFrames(VisualizationMeshFrameDataVec value) {
    FyuseWrapperJNI.VisualizationMeshStorage_frames_set(swigCPtr, this, VisualizationMeshFrameDataVec.getCPtr(value), value);
  }

  public VisualizationMeshFrameDataVec getFrames() {
    long cPtr = FyuseWrapperJNI.VisualizationMeshStorage_frames_get(swigCPtr, this);
    // A zero pointer becomes null, and otherwise the vector comes back as a non-owning view of the
    // storage's field, so deleting it frees nothing.
    return (cPtr == 0) ? null : new VisualizationMeshFrameDataVec(cPtr, false);
  }

  public VisualizationMeshStorage() {
    this(FyuseWrapperJNI.new_VisualizationMeshStorage(), true);
  }

}
