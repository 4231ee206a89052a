/*
 * Computes a sample standard deviation in two passes: mean first, then squared deviations.
 */
package edu.evvonia.esoe.cklab.colonycountcore.Utils;

public class StdStats {

    /**
     * sample standard deviation of the values
     */
    public static double stddev(double[] a) {
        double mean = 0;
        for (double v : a) {
            mean += v;
        }
        mean /= a.length;

        double sum = 0;
        for (double v : a) {
            sum += (v - mean) * (v - mean);
        }
        // Divides by n - 1: {1, 3} gives sqrt(2), and a single value gives NaN.
        return Math.sqrt(sum / (a.length - 1));
    }

}
