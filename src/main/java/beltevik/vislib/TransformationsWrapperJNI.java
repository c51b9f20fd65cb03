package beltevik.vislib;

/**
 * The native entry points of the transformations and the frame blender (library vislib_jni).
 * self is the object's native pointer, passed with its Java object so that the object stays
 * reachable during the call.
 */
public class TransformationsWrapperJNI {
  /**
   * The caller owns the returned TransformationParameters.
   */
  public final static native long computeTransformationParametersFromTransformationMatrix(long transform);

  public final static native long new_TransformationParameters();
  public final static native void delete_TransformationParameters(long cPtr);

  public final static native void delete_CVTransform(long cPtr);
  public final static native long CVTransform_transform_get(long self, CVTransform selfObj);

  public final static native long new_FrameBlender();
  public final static native void delete_FrameBlender(long cPtr);
  public final static native boolean FrameBlender_setTweeningFileAndSizes(long self, FrameBlender selfObj, String path, int cameraWidth, int cameraHeight, int processedWidth, int processedHeight, float coverScale);
  public final static native void FrameBlender_setIndexingOffset(long self, FrameBlender selfObj, int offset);
  public final static native void FrameBlender_setLoopClosed(long self, FrameBlender selfObj, boolean loopClosed, int startFrame, int endFrame);
  public final static native boolean FrameBlender_queryBlendingInfoForFrameId(long self, FrameBlender selfObj, float frameId, int[] frameId0, float[] alpha0, long transform0, TransformationParameters transform0Obj, int[] frameId1, float[] alpha1, long transform1, TransformationParameters transform1Obj);
  public final static native void FrameBlender_setStabilizedMJPEG(long self, FrameBlender selfObj, boolean stabilized);
}
