/*
 * Converts a wrapped matrix into TransformationParameters with one native call, and the returned
 * wrapper owns its native object.
 */
package beltevik.vislib;

public class TransformationsWrapper {
  public static TransformationParameters computeTransformationParametersFromTransformationMatrix(SWIGTYPE_p_cv__Mat transform) {
    return new TransformationParameters(TransformationsWrapperJNI.computeTransformationParametersFromTransformationMatrix(SWIGTYPE_p_cv__Mat.getCPtr(transform)), true);
  }

}
