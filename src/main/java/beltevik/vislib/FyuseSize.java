package beltevik.vislib;

/**
 * A size in pixels.
 */
public class FyuseSize {
  public float width;
  public float height;

  public FyuseSize(double width, double height) {
    this.width = (float) width;
    this.height = (float) height;
  }
}
