/*
 * Checks the values DCResultImpl derives from a 256-bin histogram: each channel's DC as 255 minus
 * its mean bin, red over-exposure, brightness and validity. Three-channel histograms are read as
 * blue, green and red. A one-channel histogram with the flag true gives green DC and brightness. A
 * null histogram is invalid with either flag.
 */
package ai.dordevik.anurasdk.utils.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DCResultImplTest {

    @BeforeClass
    public static void loadOpenCv() {
        System.loadLibrary("opencv_java4");
    }

    @Test
    public void threeChannelHistogramGivesInverseMeanPerChannel() {
        // Rows are bins 0 to 255, each holding three float channel counts.
        Mat hist = new Mat(256, 1, CvType.CV_32FC3);
        hist.setTo(new org.opencv.core.Scalar(0, 0, 0));
        hist.put(100, 0, 10, 0, 0);   // blue: all at 100
        hist.put(200, 0, 0, 10, 0);   // green: all at 200
        hist.put(50, 0, 0, 0, 10);    // red: all at 50
        hist.put(250, 0, 10, 10, 10); // each channel: the same count again at 250 (over-exposed)

        // Means: blue (100 and 250) gives 175 and DC 80, green (200 and 250) gives 225 and DC 30,
        // red (50 and 250) gives 150 and DC 105.
        DCResultImpl result = new DCResultImpl(hist, false);

        assertTrue(result.isValid());
        assertEquals(255 - 175f, result.getBlueDC(), 0.01f);
        assertEquals(255 - 225f, result.getGreenDC(), 0.01f);
        assertEquals(255 - 150f, result.getRedDC(), 0.01f);
        // Red has 10 of its 20 counts at bin 250, and the expected value is 50.
        assertEquals(50f, result.getOverExpoR(), 0.01f);
        // The expected brightness of 225 equals the green channel's mean.
        assertEquals(225f, result.getBrightness(), 0.01f);
    }

    @Test
    public void fullyBrightPixelsCountInTheMean() {
        Mat hist = new Mat(256, 1, CvType.CV_32FC3);
        hist.setTo(new org.opencv.core.Scalar(0, 0, 0));
        hist.put(100, 0, 10, 10, 10);
        // Bin 255 counts in the mean: (100 + 255) / 2 = 177.5 for each channel, so DC is 77.5.
        hist.put(255, 0, 10, 10, 10); // half of each channel fully bright

        DCResultImpl result = new DCResultImpl(hist, false);

        assertEquals(255 - 177.5f, result.getBlueDC(), 0.01f);
        assertEquals(255 - 177.5f, result.getGreenDC(), 0.01f);
        assertEquals(255 - 177.5f, result.getRedDC(), 0.01f);
        assertEquals(177.5f, result.getBrightness(), 0.01f);
    }

    @Test
    public void oneChannelHistogramIsValid() {
        Mat hist = new Mat(256, 1, CvType.CV_32FC1);
        hist.setTo(new org.opencv.core.Scalar(0));
        hist.put(120, 0, 10);
        hist.put(140, 0, 10);

        // With the flag true the histogram is read as one channel: the mean of 120 and 140 is 130,
        // giving a DC of 125, reported as green.
        DCResultImpl result = new DCResultImpl(hist, true);

        assertTrue(result.isValid());
        assertEquals(255 - 130f, result.getGreenDC(), 0.01f);
        assertEquals(130f, result.getBrightness(), 0.01f);
    }

    @Test
    public void missingHistogramIsInvalid() {
        // With no histogram, the result is invalid whether the flag is false or true.
        assertFalse(new DCResultImpl(null, false).isValid());
        assertFalse(new DCResultImpl(null, true).isValid());
    }
}
