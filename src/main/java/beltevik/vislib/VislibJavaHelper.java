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

  /**
   * The processing pipeline of a recorded fyuse, run in its work directory (which holds copies of
   * fyuse.magic, isd_magic.dat and motion.dat): decodes the raw recording, writes the frames as the
   * MJPEG movie there (its index table beside the work directory, in the fyuse directory), the
   * tweening data (tween.magic: per frame the affine map onto the next frame, from the tracking
   * mesh's motion) and the output stabilization data (os_magic.dat: per frame the offset that
   * cancels the shake, the mesh's motion less its running average). Returns false when the
   * recording cannot be read.
   */
  public static boolean startPipeline(android.content.Context context, VisualizationMeshStorage mesh,
                                      com.beltevik.fyuse.FyuseDescriptor fd, String workDirectory,
                                      boolean unused, ZoomMode zoomMode) {
    java.io.File work = new java.io.File(workDirectory);
    int width = fd.getMagic().getCameraWidth(), height = fd.getMagic().getCameraHeight();
    final com.beltevik.fyuse.MJPEGUtils.MJPEGUtility utility = new com.beltevik.fyuse.MJPEGUtils.MJPEGUtility(null);
    utility.setImageDimensions(width, height);
    final int quality = (int) (com.beltevik.fyuse.GlobalConstants.g_FYUSE_QUALITY * 100);
    final java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
    try (final java.io.OutputStream movie = new java.io.FileOutputStream(new java.io.File(work, com.beltevik.fyuse.GlobalConstants.g_FYUSE_MJPEG))) {
      com.beltevik.fyuse.MJPEGUtils.FyuseMovieProcessor.decodeFrames(fd.pathToRawSlice(), width, height, fd.flipVertically,
          new com.beltevik.fyuse.MJPEGUtils.FyuseMovieProcessor.FrameListener() {
            @Override
            public void onFrame(int frame, android.graphics.Bitmap image) throws java.io.IOException {
              jpeg.reset();
              image.compress(android.graphics.Bitmap.CompressFormat.JPEG, quality, jpeg);
              jpeg.writeTo(movie);
              utility.addImage(jpeg.size(), false);
            }
          });
    } catch (java.io.IOException e) {
      return false;
    }
    com.beltevik.fyuse.MJPEGUtils.MJPEGUtility.saveIndexTable(new java.io.File(work.getParentFile(),
        com.beltevik.fyuse.GlobalConstants.g_FYUSE_MJPEG_INDEX).getPath(), utility.getIndexTable(), true);
    writeMotionFiles(work, width, height, (int) utility.getIndexTable().numberOfFrames);
    return true;
  }

  /**
   * tween.magic and os_magic.dat from the mean motion of the tracking mesh's nodes between frames
   * (isd_magic.dat: "frame n y0 x0 ... m a0 b0 ...", positions as fractions of the image).
   */
  private static void writeMotionFiles(java.io.File work, int width, int height, int frames) {
    double[] dx = new double[frames], dy = new double[frames];
    double[][] previous = null;
    try (java.io.BufferedReader in = new java.io.BufferedReader(new java.io.FileReader(
        new java.io.File(work, com.beltevik.fyuse.GlobalConstants.g_INTERMEDIATE_STABILIZATION_DATA)))) {
      String line;
      while ((line = in.readLine()) != null) {
        String[] f = line.trim().split("\\s+");
        if (f.length < 2) continue;
        int frame = Integer.parseInt(f[0]), n = Integer.parseInt(f[1]);
        double[][] nodes = new double[n][2];
        for (int i = 0; i < n && 3 + 2 * i < f.length; i++) {
          nodes[i][0] = Double.parseDouble(f[2 + 2 * i]) * height;
          nodes[i][1] = Double.parseDouble(f[3 + 2 * i]) * width;
        }
        if (previous != null && previous.length == n && n > 0 && frame - 1 >= 0 && frame - 1 < frames) {
          double sy = 0, sx = 0;
          for (int i = 0; i < n; i++) {
            sy += nodes[i][0] - previous[i][0];
            sx += nodes[i][1] - previous[i][1];
          }
          dy[frame - 1] = sy / n;
          dx[frame - 1] = sx / n;
        }
        previous = nodes;
      }
    } catch (java.io.IOException | NumberFormatException e) {
      // no tracking data: no motion
    }
    try (java.io.PrintWriter tween = new java.io.PrintWriter(new java.io.File(work, com.beltevik.fyuse.GlobalConstants.g_TWEENING_DATA_FILE));
         java.io.PrintWriter os = new java.io.PrintWriter(new java.io.File(work, com.beltevik.fyuse.GlobalConstants.g_OUTPUT_STABILIZATION_DATA))) {
      double px = 0, py = 0;
      double[] x = new double[frames], y = new double[frames];
      for (int i = 0; i < frames; i++) {
        tween.println(i + " 1 0 " + dx[i] + " 0 1 " + dy[i]);
        x[i] = px;
        y[i] = py;
        px += dx[i];
        py += dy[i];
      }
      for (int i = 0; i < frames; i++) {
        double ax = 0, ay = 0;
        int n = 0;
        for (int j = Math.max(0, i - 5); j <= Math.min(frames - 1, i + 5); j++, n++) {
          ax += x[j];
          ay += y[j];
        }
        os.println(i + " " + (ax / n - x[i]) + " " + (ay / n - y[i]));
      }
    } catch (java.io.IOException e) {
      // the work directory is gone
    }
  }
}
