/*
 * Checks that HistogramOverlay grows its per-region drawing data as the histogram map it is given
 * grows from zero to one to three regions. The overlay is built with 1080, 1920 and 1.0, and its
 * image size is set to 480 by 640. Before each update, one centre per region is stored in
 * regionCenters, and then one flat 256-bin histogram per region is passed.
 */
package ai.dordevik.anurasdk.output.opengl;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistogramOverlayTest {

    @BeforeClass
    public static void loadOpenCv() {
        System.loadLibrary("opencv_java4");
    }

    @Test
    public void histogramsGrowWithTheMap() {
        HistogramOverlay overlay = new HistogramOverlay(1080, 1920, 1.0);
        // The image size is set on the fields directly, before the first update.
        overlay.imageWidth = 480;
        overlay.imageHeight = 640;
        overlay.updateHistograms(histograms(overlay, 0));
        overlay.updateHistograms(histograms(overlay, 1));
        // Going from one region straight to three checks growth by more than one region at a time.
        overlay.updateHistograms(histograms(overlay, 3));
        assertEquals(3, overlay.histogramVertices.size());
        assertEquals(3, overlay.regionOutlines.size());
        // Three regions give 12 line vertex values.
        assertEquals(12, overlay.lineVertices.length);
    }

    /** count regions, each with a centre and a flat 256-bin histogram. */
    private static Map<Pair<String, String>, Mat> histograms(HistogramOverlay overlay, int count) {
        Map<Pair<String, String>, Mat> histograms = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            Pair<String, String> key = new Pair<>("face", "region" + i);
            // The centre goes into regionCenters under the same key as the histogram, before that
            // histogram is passed; x differs per region.
            overlay.regionCenters.put(key, new Point(100 + i, 200));
            // 256 rows of 1.0 in one float channel make a flat histogram.
            histograms.put(key, new Mat(256, 1, CvType.CV_32F, new org.opencv.core.Scalar(1)));
        }
        return histograms;
    }
}
