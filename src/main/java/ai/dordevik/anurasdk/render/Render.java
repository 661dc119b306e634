package ai.dordevik.anurasdk.render;

import ai.dordevik.anurasdk.core.AnuraVideoFrame;
import ai.dordevik.anurasdk.core.VideoFormat;
import ai.dordevik.anurasdk.output.opengl.HistogramRenderer;

import android.util.Pair;

import java.util.List;
import java.util.Map;

import org.opencv.core.Mat;
import org.opencv.core.Point;

/**
 * Interface for video renderer.
 */
public interface Render extends AutoCloseable {

    /**
     * Set update frame listener.
     * @param updateFrameListener listener.
     */
    void setUpdateFrameListener(UpdateFrameListener updateFrameListener);

    /**
     * Render the current frame.
     */
    void render();

    /**
     * New image data for the renderer.
     * @param frame Video frame.
     */
    void updateFrame(AnuraVideoFrame frame);

    /**
     * New feature regions for the renderer.
     * @param regions Face feature regions with <(ROI Type, Tracking ID), list of Points>
     */
    void updateRegions(Map<Pair<String, String>,  List<Point>> regions);

    /**
     * New feature regions center for the renderer.
     * @param centers Face feature region centers.
     */
    void updateRegionCenter(Map<Pair<String, String>, Point> centers);

    /**
     * New histograms for the renderer.
     * @param histograms RGB histogram, <(ROI Type, Tracking ID), Histogram MAT>.
     */
    void updateHistograms(Map<Pair<String, String>,  Mat> histograms);

    /**
     * Show face points.
     *
     * @param shown Indicate whether face points should show.
     */
    void showFacePoints(boolean shown);

    /**
     * Show face frame.
     *
     * @param shown Indicate whether image frame should show.
     */
    void showImageFrame(boolean shown);

    /**
     * Show face feature regions.
     *
     * @param shown Show the feature regions.
     */
    void showFeatureRegion(boolean shown);

    /**
     * Show histograms.
     *
     * @param shown Show the histograms.
     */
    void showHistograms(boolean shown);

    /**
     * Show the line from the region to the histogram.
     *
     * @param shown Indicate whether show this line.
     */
    void showLineFromRegionToHist(boolean shown);

    /**
     * Change the color of histogram for openGL only.
     *
     * @param r   Red.
     * @param g   Green.
     * @param b   Blue.
     * @param a   Alpha.
     */
    void setHistogramsColor(int r, int g, int b, int a);

    @Override
    void close();

    /**
     * Notified after a renderer takes in a new frame, so a view can schedule a redraw.
     */
    interface UpdateFrameListener {

        /**
         * On update frame.
         *
         * @param frame Video frame.
         *
         */
        void onUpdateFrame(AnuraVideoFrame frame);
    }

    /**
     * Creates a new video renderer for frames of the passed-in video format.
     */
    static Render createGL20Render(final VideoFormat videoFormat) {
        return new HistogramRenderer(videoFormat);
    }

    /**
     * Creates a new video renderer for frames of the passed-in video format.
     */
    static Render createGL20Render(final VideoFormat videoFormat, final boolean smallSize) {
        return new HistogramRenderer(videoFormat, smallSize);
    }
}
