/*
 * Scores image quality on a 0 to 5 scale from histogram metrics and reshapes histograms into float
 * arrays. calculateStarRating passes the distances of several green-channel metrics from fixed
 * targets through calculateQAS and takes their weighted mean. normalizeBin averages a histogram
 * into NUM_BINS bins scaled to a peak of 1.
 */
package ai.dordevik.anurasdk.utils.internal;

import ai.dordevik.anurasdk.utils.AnuLogUtil;
import ai.dordevik.anurasdk.utils.DCResult;

import org.opencv.core.Mat;

public class ColorHistogramUtils {

    private static final String TAG = "ColorHistogramUtils";

    public static final int NUM_BINS = 32;
    private static float[] bins;
    private static float[] normalizedBins;

    public static float calculateStarRating(DCResult dcResult, int saturationSize, float entropy) {

        // 255 minus the DC value gives back the mean green intensity.
        float brightness = 255 - dcResult.getGreenDC();                  // Avg "brightness"
        float weight = 0.0f;
        float resultQas = 0.0f;

        if (saturationSize > 0) {
            // The saturation score and its weight only count when saturationSize is > 0
            resultQas += calculateQAS(-350, -100, -1, saturationSize) * 0.1f;
            weight += 0.1f;
        }

        // A brightness within 5 of 135 scores 5, and 25 or more away scores 0; a distance of 15
        // gives (-15 + 25) * 5 / 20 = 2.5.
        resultQas += calculateQAS(-25, -5, -1, Math.abs(brightness-135)) * 0.3f;
        resultQas += calculateQAS(-0.12f, -0.04f, -1, Math.abs(dcResult.getDeviationG()-0.165f)) * 0.2f;
        resultQas += calculateQAS(-0.375f, -0.2f, -1, Math.abs(dcResult.getEntropyG()-4.275f)) * 0.2f;
        // The over-exposure percent becomes a fraction; 0 scores 5, and 5% or more scores 0.
        resultQas += calculateQAS(-0.05f, 0.0f, -1, dcResult.getOverExpoG()/100.0f) * 0.1f;

        // Dividing by the weights actually used, 0.8 or 0.9, keeps the result within 0 to 5.
        resultQas = resultQas / (weight + 0.3f + 0.2f + 0.2f + 0.1f);

        AnuLogUtil.d(TAG, "Final QAS is: " + resultQas);

        return resultQas;
    }

    public static float[] nonNormalizeBin(Mat hist, int index) {
        float bins[] = new float[hist.rows()];
        for (int i = 0; i < hist.rows(); i++) {
            // Reads column 0 of row i; index picks the channel from that element's values.
            bins[i] = (float) hist.get(new int[]{i, 0})[index];
        }
        return bins;
    }

    public static float[] normalizeBin(Mat hist) {
        try {
            // Integer division: a 256-row histogram gives 8 rows per bin, and rows beyond NUM_BINS
            // * binSize are not read.
            int binSize = hist.rows()/NUM_BINS;
            // The arrays are static and reused, so each call overwrites and returns the same
            // normalizedBins array.
            if (bins == null) bins = new float[NUM_BINS];
            if (normalizedBins == null) normalizedBins = new float[NUM_BINS];

            float maxBinValue = 0.0f;

            for (int i = 0; i < NUM_BINS; i++) {
                // Averaging the histogram
                float sum = 0;
                for (int j = 0; j < binSize; j++) {
                    sum += hist.get(new int[]{i * binSize + j, 0})[0];
                }
                float bin = sum / binSize;
                if(bin > maxBinValue) maxBinValue = bin;
                bins[i] = bin;
            }

            // Normalize between 0 and 1
            for (int i = 0; i < NUM_BINS; i++) {
                // An all-zero histogram yields all zeros instead of dividing by zero.
                normalizedBins[i] = (maxBinValue > 0.0f) ? (bins[i] / maxBinValue) : 0.0f;
            }

            return normalizedBins;
        } catch (NullPointerException npe) {
            AnuLogUtil.e(TAG, "Histogram shouldn't be null" + npe.getMessage());
            return new float[] {};
        }
    }

    /**
     * Maps signum * input linearly from [min, max] onto [0, 5], clamped at both ends.
     */
    public static float calculateQAS (float min, float max, float signum, float input) {
        if ((signum * input) <= min)
            return 0.0f;
        else if ((signum * input) >= max)
            return 5.0f;
        else
            return ((signum * input) - min ) * 5.0f / (max - min);
    }


}
