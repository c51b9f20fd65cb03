/*
 * Static calls that forward a string, or the native pointers of two FloatVec objects, straight to
 * FyuseWrapperJNI.
 */
package beltevik.vislib;

public class FyuseWrapper {
  public static String narrow(String text) {
    return FyuseWrapperJNI.narrow(text);
  }

  public static void getAngleAxis(FloatVec input, FloatVec output) {
    FyuseWrapperJNI.getAngleAxis(FloatVec.getCPtr(input), input, FloatVec.getCPtr(output), output);
  }
}
