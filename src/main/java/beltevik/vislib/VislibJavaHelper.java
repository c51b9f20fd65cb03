package beltevik.vislib;

/**
 * Helpers of the vision library for the app's Java code.
 */
public class VislibJavaHelper {

  /**
   * How the processing pipeline frames the stabilized fyuse.
   */
  public enum ZoomMode { FULL }

  /**
   * The 2x3 affine matrix of the parameters.
   */
  public static CVTransform getTransformForParameters(TransformationParameters parameters) {
    return new CVTransform(jni_getTransformForParameters(TransformationParameters.getCPtr(parameters), parameters), true);
  }

  /**
   * Marks the JPEG file as a frame of the fyuse: an APP10 segment "FYUSE\0" followed by the id,
   * placed after the JFIF/EXIF segments (an earlier mark is replaced). False when the file is not a
   * JPEG or cannot be rewritten.
   */
  public static native boolean tagJPEGIfPossible(String path, String fyuseId);

  private static native long jni_getTransformForParameters(long parametersPtr, TransformationParameters parameters);
}
