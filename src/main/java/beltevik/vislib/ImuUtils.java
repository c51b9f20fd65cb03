/*
 * Unwraps the Fyuse and IMUData objects to native pointers and asks native code for frame indices
 * that split rotation about the given axis into numIntervals intervals.
 */
package beltevik.vislib;

public class ImuUtils {
  public static int[] frameIndicesForUniformRotationIntervals(Fyuse fyuse, IMUData imu, long axis, int numIntervals) {
    return frameIndicesForUniformRotationIntervals(Fyuse.getCPtr(fyuse), fyuse, IMUData.getCPtr(imu), imu, axis, numIntervals);
  }
  
  public native static int[] frameIndicesForUniformRotationIntervals(long fyusePtr, Fyuse fyuse, long imuPtr, IMUData imu, long axis, int numIntervals);
}
