package beltevik.vislib;

/**
 * The stabilization data of a fyuse while it is processed. The app only declares a variable of
 * this type (FyuseProcessor), so it has no members yet.
 */
public class StabilizationData {
}
