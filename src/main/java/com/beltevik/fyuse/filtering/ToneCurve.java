package com.beltevik.fyuse.filtering;

/**
 * Builds the 256-entry R, G, B tables of a tone curve from control points, as a curves editor
 * does: each channel's points {in0, out0, in1, out1, ...} (inputs ascending, 0..255) are joined by
 * a monotone cubic (Fritsch-Carlson), so the curve passes through every point and never turns
 * back between them.
 */
final class ToneCurve {

    private ToneCurve() {
    }

    /**
     * The interleaved table: entry 3*i + c is channel c's output for input level i.
     */
    static short[] rgb(int[] red, int[] green, int[] blue) {
        short[] table = new short[256 * 3];
        int[][] channels = {red, green, blue};
        for (int c = 0; c < 3; c++) {
            double[] curve = channel(channels[c]);
            for (int i = 0; i < 256; i++) {
                table[3 * i + c] = (short) Math.max(0, Math.min(255, Math.round(curve[i])));
            }
        }
        return table;
    }

    private static double[] channel(int[] points) {
        int n = points.length / 2;
        double[] x = new double[n];
        double[] y = new double[n];
        for (int k = 0; k < n; k++) {
            x[k] = points[2 * k];
            y[k] = points[2 * k + 1];
        }
        double[] slope = new double[n];
        double[] secant = new double[Math.max(n - 1, 1)];
        for (int k = 0; k < n - 1; k++) {
            secant[k] = (y[k + 1] - y[k]) / (x[k + 1] - x[k]);
        }
        for (int k = 0; k < n; k++) {
            if (k == 0) {
                slope[k] = n > 1 ? secant[0] : 0;
            } else if (k == n - 1) {
                slope[k] = secant[n - 2];
            } else if (secant[k - 1] * secant[k] <= 0) {
                slope[k] = 0;
            } else {
                slope[k] = (secant[k - 1] + secant[k]) / 2;
            }
        }
        for (int k = 0; k < n - 1; k++) {
            if (secant[k] == 0) {
                slope[k] = slope[k + 1] = 0;
                continue;
            }
            double a = slope[k] / secant[k];
            double b = slope[k + 1] / secant[k];
            double h = a * a + b * b;
            if (h > 9) {
                double t = 3 / Math.sqrt(h);
                slope[k] = t * a * secant[k];
                slope[k + 1] = t * b * secant[k];
            }
        }
        double[] curve = new double[256];
        int k = 0;
        for (int i = 0; i < 256; i++) {
            if (i <= x[0]) {
                curve[i] = y[0];
            } else if (i >= x[n - 1]) {
                curve[i] = y[n - 1];
            } else {
                while (i > x[k + 1]) {
                    k++;
                }
                double h = x[k + 1] - x[k];
                double t = (i - x[k]) / h;
                double t2 = t * t;
                double t3 = t2 * t;
                curve[i] = (2 * t3 - 3 * t2 + 1) * y[k] + (t3 - 2 * t2 + t) * h * slope[k]
                        + (-2 * t3 + 3 * t2) * y[k + 1] + (t3 - t2) * h * slope[k + 1];
            }
        }
        return curve;
    }
}
