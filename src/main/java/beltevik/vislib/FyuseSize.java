package beltevik.vislib;

/**
 * A size in pixels.
 */
public class FyuseSize {
  public double width;
  public double height;

  public FyuseSize(double width, double height) {
    this.width = width;
    this.height = height;
  }
}
