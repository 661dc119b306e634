/*
 * Derives per-channel exposure metrics from an OpenCV histogram Mat: the mean bin index, stored as
 * 255 minus the mean (the DC value); the standard deviation divided by the mean; an entropy offset
 * by log(128 / mean); and the percentage of counts in the top bins. The Mat constructor splits the
 * histogram into channels and fills either all three colours or, in one-channel mode, only the
 * green fields. The other two constructors take precomputed values and mark the result valid.
 */
package ai.dordevik.anurasdk.utils.internal;

import ai.dordevik.anurasdk.utils.DCResult;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;

/**
 * This class extracts the histogram like metrics from an image
 *
 * @hide
 */
public class DCResultImpl implements DCResult {
    private static final String TAG = "DCResultImpl";

    private float redDC;
    private float greenDC;
    private float blueDC;

    private float sDeviationR;
    private float sDeviationG;
    private float sDeviationB;

    private float entropyR;
    private float entropyG;
    private float entropyB;

    private float overExpoR;
    private float overExpoG;
    private float overExpoB;

    /**
     * Starts false and becomes true only after a path has filled every field it computes.
     */
    private boolean isValid;

    /**
     * The over-exposure loops start at 1, so they add the top 15 bins, rows - 1 down to rows - 15.
     */
    private static final int OVER_EXPOSURE_RANGE = 16;

    /**
     * Fields for channels a path does not compute keep their default of 0.
     */
    public DCResultImpl(Mat hist, boolean onlyCalculateOneChannel) {
        if (onlyCalculateOneChannel) {
            calculateDCResultOneChannel(hist);
        } else {
            calculateDCResult(hist);
        }
    }


    /**
     * Calculates the DC values from a three channel histogram.
     */
    private void calculateDCResult(Mat hist) {
        // Without a histogram the result is invalid
        if (hist == null) {
            isValid = false;
            return;
        }

        List<Mat> histList = new ArrayList<>();
        // Core.split separates the histogram's channels; index 0 is read as blue, 1 as green and 2
        // as red.
        Core.split(hist, histList);

        // With no channels, isValid keeps its default false.
        if (histList.isEmpty()) return;
        float blueIntensity = 0,
                redIntensity = 0,
                greenIntensity = 0,
                redAvg,
                greenAvg,
                blueAvg;

        Mat blueChannel = histList.get(0);
        Mat greenChannel = histList.get(1);
        Mat redChannel = histList.get(2);

        // One loop walks all three channels together, so they must have the same bin count;
        // otherwise the result is marked invalid.
        if (blueChannel.rows() != greenChannel.rows() || greenChannel.rows() != redChannel.rows() || blueChannel.rows() != redChannel.rows()) {
            isValid = false;
            return;
        }

        // Total count of each channel's histogram
        float blueSum = (float) Core.sumElems(blueChannel).val[0];
        float greenSum = (float) Core.sumElems(greenChannel).val[0];
        float redSum = (float) Core.sumElems(redChannel).val[0];

        // Sums bin index times count; dividing by the channel total then gives the mean bin. For 2
        // counts in bin 10 and 2 in bin 20 this gives (20 + 40) / 4 = 15.
        for (int t = 0; t < blueChannel.rows(); t++) {
            blueIntensity += t * (float) blueChannel.get(t, 0)[0];
            greenIntensity += t * (float) greenChannel.get(t, 0)[0];
            redIntensity += t * (float) redChannel.get(t, 0)[0];
        }

        blueAvg = blueIntensity / blueSum;
        greenAvg = greenIntensity / greenSum;
        redAvg = redIntensity / redSum;

        Pair<Float, Float> redStdevAndEntropy = calculateStdAndEntropy(redChannel, redAvg, redSum);
        Pair<Float, Float> greenStdevAndEntropy = calculateStdAndEntropy(greenChannel, greenAvg, greenSum);
        Pair<Float, Float> blueStdevAndEntropy = calculateStdAndEntropy(blueChannel, blueAvg, blueSum);

        float overExpoRRaw = 0;
        for (int i = 1; i < OVER_EXPOSURE_RANGE; i++) {
            overExpoRRaw += (float) redChannel.get(redChannel.rows() - i, 0)[0];
        }

        // The percentage of the channel's counts that fall in its top 15 bins.
        float overExpoRPrcnt = overExpoRRaw / redSum * 100;

        float overExpoGRaw = 0;
        for (int i = 1; i < OVER_EXPOSURE_RANGE; i++) {
            overExpoGRaw += (float) greenChannel.get(greenChannel.rows() - i, 0)[0];
        }
        float overExpoGPrcnt = overExpoGRaw / greenSum * 100;

        float overExpoBRaw = 0;
        for (int i = 1; i < OVER_EXPOSURE_RANGE; i++) {
            overExpoBRaw += (float) blueChannel.get(blueChannel.rows() - i, 0)[0];
        }

        // The mean is flipped against 255, so a mean of 100 becomes 155 and darker channels give
        // larger values.
        redDC = 255 - redAvg;
        greenDC = 255 - greenAvg;
        blueDC = 255 - blueAvg;

        sDeviationR = redStdevAndEntropy.first;
        entropyR = redStdevAndEntropy.second;
        overExpoR = overExpoRPrcnt;

        sDeviationG = greenStdevAndEntropy.first;
        entropyG = greenStdevAndEntropy.second;
        overExpoG = overExpoGPrcnt;

        sDeviationB = blueStdevAndEntropy.first;
        entropyB = blueStdevAndEntropy.second;
        overExpoB = overExpoBRaw / blueSum * 100;

        isValid = true;
    }

    /**
     * Only the green fields are set here.
     */
    private void calculateDCResultOneChannel(Mat hist) {
        // Without a histogram the result is invalid
        if (hist == null) {
            isValid = false;
            return;
        }

        List<Mat> histList = new ArrayList<>();
        Core.split(hist, histList);

        float greenIntensity = 0,
                greenAvg;

        // The single channel sits at index 0 and is stored as green.
        Mat greenChannel = histList.get(0);

        // Total count of the channel's histogram
        float greenSum = (float) Core.sumElems(greenChannel).val[0];

        for (int t = 0; t< greenChannel.rows(); t++) {

            // Counts are turned into shares first, so the running sum is already the mean and no
            // division follows.
            float green_value = (float) greenChannel.get(t, 0)[0] / greenSum;
            greenIntensity += green_value * t;
        }
        greenAvg = greenIntensity;

        Pair<Float, Float> greenStdevAndEntropy = calculateStdAndEntropy(greenChannel, greenAvg, greenSum);
        // Over-exposure here counts only the top bin, not the top 15 used by the three-channel
        // path.
        float overExpoGPrcnt = (float) greenChannel.get(greenChannel.rows()-1, 0)[0] / greenSum * 100.0f;

        greenDC = 255 - greenAvg;

        sDeviationG = greenStdevAndEntropy.first;
        entropyG = greenStdevAndEntropy.second;
        overExpoG = overExpoGPrcnt;

        isValid = true;
    }

    /**
     * Each bin's share of sumElem serves as its probability. The spread is returned as standard
     * deviation divided by channelAvg. Entropy uses natural logs, skips empty bins and then gets
     * log(128 / channelAvg) added: that term is 0 for a mean of 128 and about 0.69 for a mean of
     * 64.
     */
    private Pair<Float, Float> calculateStdAndEntropy(Mat hist, float channelAvg, float sumElem) {

        float variance = 0;
        float entropy = 0;

        for (int r = 0; r < hist.rows(); r++) {
            float share = (float) hist.get(r, 0)[0] / sumElem;
            variance += Math.pow(r - channelAvg, 2) * share;
            if (share != 0.0f) {
                entropy -= share * Math.log(share);
            }
        }

        double channelSD = Math.sqrt(variance);
        float sDeviation = (float) (channelSD / channelAvg);
        entropy = entropy + (float) Math.log(128.0f/channelAvg);

        return new Pair<>(sDeviation, entropy);
    }

    /**
     * @return float the DC red value
     */
    @Override
    public float getRedDC() {
        return redDC;
    }

    /**
     * @return float the DC blue value
     */
    @Override
    public float getBlueDC() {
        return blueDC;
    }

    /**
     * @return float the DC green value
     */
    @Override
    public float getGreenDC() {
        return greenDC;
    }

    /**
     * @return float the the sDeviation value
     */
    @Override
    public float getDeviationB() {
        return sDeviationB;
    }

    /**
     * @return float the the sDeviationG value
     */
    @Override
    public float getDeviationG() {
        return sDeviationG;
    }

    /**
     * @return float the the sDeviationR value
     */
    @Override
    public float getDeviationR() {
        return sDeviationR;
    }

    /**
     * @return float the brightness value
     */
    @Override
    public float getBrightness() {
        // The mean green intensity, as the star rating reads it; the one-channel path sets only green.
        return 255 - greenDC;
    }

    @Override
    public float getEntropyB() {
        return entropyB;
    }

    @Override
    public float getEntropyG() {
        return entropyG;
    }

    @Override
    public float getEntropyR() {
        return entropyR;
    }

    @Override
    public float getOverExpoB() {
        return overExpoB;
    }

    @Override
    public float getOverExpoG() {
        return overExpoG;
    }

    @Override
    public float getOverExpoR() {
        return overExpoR;
    }

    @Override
    public boolean isValid() {
        return isValid;
    }

    @Override
    public String toString() {
        return "DCResult{" +
                "redDC=" + redDC +
                ", greenDC=" + greenDC +
                ", blueDC=" + blueDC +
                ", sDeviationR=" + sDeviationR +
                ", sDeviationB=" + sDeviationB +
                ", sDeviationG=" + sDeviationG +
                ", entropyR=" + entropyR +
                ", entropyG=" + entropyG +
                ", entropyB=" + entropyB +
                ", overExpoR=" + overExpoR +
                ", overExpoG=" + overExpoG +
                ", overExpoB=" + overExpoB +
                '}';
    }

    /**
     * Reads indices 6 to 17, so the list needs at least 18 entries; entries 0 to 5 are ignored.
     * Each group of three runs blue, green, red: deviations 6 to 8, entropies 9 to 11, DC 12 to 14
     * and over-exposure 15 to 17. isValid is set without checking the values.
     */
    public DCResultImpl(List<Float> hist) {
        isValid = true;
        redDC = hist.get(14);
        greenDC = hist.get(13);
        blueDC = hist.get(12);
        sDeviationR = hist.get(8);
        entropyR = hist.get(11);
        overExpoR = hist.get(17);
        sDeviationG = hist.get(7);
        entropyG = hist.get(10);
        overExpoG = hist.get(16);
        sDeviationB = hist.get(6);
        entropyB = hist.get(9);
        overExpoB = hist.get(15);
    }

    /**
     * Package-private. It takes precomputed values grouped red, green, blue, each as DC,
     * deviation, entropy and over-exposure.
     */
    DCResultImpl(float redDC, float greenDC, float blueDC, float sDeviationR, float entropyR, float overExpoR,
                        float sDeviationG, float entropyG, float overExpoG, float sDeviationB, float entropyB, float overExpoB) {
        this.redDC = redDC;
        this.greenDC = greenDC;
        this.blueDC = blueDC;
        this.sDeviationR = sDeviationR;
        this.entropyR = entropyR;
        this.overExpoR = overExpoR;
        this.sDeviationG = sDeviationG;
        this.entropyG = entropyG;
        this.overExpoG = overExpoG;
        this.sDeviationB = sDeviationB;
        this.entropyB = entropyB;
        this.overExpoB = overExpoB;
        isValid = true;
    }
}
