package beltevik.vislib;

/**
 * The stabilizer's view of a fyuse being processed.
 */
public class OfflineImageStabilizer {

  /**
   * Draws the tracking mesh of the frame, read from the intermediate stabilization data file, into
   * the RGBA pixels in place. The file is text, one line per frame:
   * "frame n y0 x0 ... y(n-1) x(n-1) m a0 b0 ... a(m-1) b(m-1)": n nodes as (y, x) fractions of the
   * image and m edges as node index pairs. flipHorizontally mirrors x. False when the file has no
   * mesh for the frame.
   */
  public static native boolean drawMeshOnBitmapUsingISD(byte[] rgba, int width, int height, int rowBytes,
                                                        String isdPath, int frame, boolean flipHorizontally);
}
