/*
 * Turns per-region colour histograms and region centres into OpenGL vertex arrays for an overlay
 * drawn over a video frame. The constructor fixes the scaled display size, and updateViewport must
 * see a frame first so that imageWidth and imageHeight hold the frame size, because
 * updateHistograms maps region centres through them. updateHistograms then rewrites, in place,
 * reusable float arrays per map entry for bars, centre outline and a connecting line. The public
 * layout fields histogramX, histogramY, histogramSize and regionSize are read on every call, so
 * they should be set beforehand.
 */
package ai.dordevik.anurasdk.output.opengl;

import ai.dordevik.anurasdk.core.AnuraVideoFrame;
import ai.dordevik.anurasdk.utils.AnuLogUtil;
import ai.dordevik.anurasdk.utils.ImageUtils;
import ai.dordevik.anurasdk.utils.internal.ColorHistogramUtils;

import android.util.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.opencv.core.Mat;
import org.opencv.core.Point;

public final class HistogramOverlay implements AutoCloseable {

    public static final String TAG = HistogramOverlay.class.getSimpleName();

    // frame image dimensions.
    public int imageWidth;
    public int imageHeight;

    // display dimensions.
    public final int displayWidth;
    public final int displayHeight;

    public AnuraVideoFrame frame;
    public byte[] pixelBuffer;

    /**
     * Region centres in frame-image pixels, keyed like the histogram map; a key present here makes
     * updateHistograms fill that slot's line and outline, otherwise its line is zeroed.
     */
    public final HashMap<Pair<String, String>, Point> regionCenters;

    public final CopyOnWriteArrayList<float[]> regionPoints;
    /**
     * One 128-float array per slot holds 32 bars, each as two (x, y) endpoints.
     */
    public final CopyOnWriteArrayList<float[]> histogramVertices;
    /**
     * One 60-float array per slot holds the centre point followed by 29 ring points (2 + 58
     * floats).
     */
    public final CopyOnWriteArrayList<float[]> regionOutlines;

    public final double scale;

    /**
     * Four floats per slot give the display-side start (x, y) and the region-centre end (x, y) in
     * GL units; it is reallocated only when too small, so it can be longer than four times the
     * entry count.
     */
    public float[] lineVertices;

    public float histogramX;
    public float histogramY;
    public float histogramSize;
    public float regionSize;

    /**
     * Bar pitch in viewport pixels; 2 with a 1000-pixel viewport gives 0.004 GL units per bar,
     * 0.128 for all 32.
     */
    public int spacing = 2;

    // viewport dimensions.
    public int viewportWidth;
    public int viewportHeight;
    public int viewportX;
    public int viewportY;

    /**
     * Display size is the given size scaled and truncated, e.g. 1080×1920 at 0.5 gives 540×960;
     * the viewport starts as the unscaled size, and the -1 image size makes the first
     * updateViewport with a frame report a change.
     */
    public HistogramOverlay(int width, int height, double scale) {
        this.displayWidth = (int) (width * scale);
        this.displayHeight = (int) (height * scale);
        this.viewportWidth = width;
        this.viewportHeight = height;
        this.scale = scale;
        this.imageWidth = -1;
        this.imageHeight = -1;
        this.regionCenters = new HashMap<>();
        this.regionPoints = new CopyOnWriteArrayList<>();
        this.histogramVertices = new CopyOnWriteArrayList<>();
        this.regionOutlines = new CopyOnWriteArrayList<>();
    }

    /**
     * As close will reset the pixelBuffer. Attention, it does not close
     * those method parameter which are passed to here.
     */
    @Override
    public final void close() {
        AnuLogUtil.d(TAG, "Closing opengl resources...");
        // Only the pixel buffer reference is dropped; frame, vertex lists and lineVertices are
        // left as they are.
        pixelBuffer = null;
    }

    /**
     * Convert a vertical pixel coordinate (top to bottom) to GL coordinate (bottom to top).
     *
     * @param pixel Pixel coordinate.
     * @param max   Max pixel for x or y.
     * @return Vertices in GL coordinate ([-1, 1]).
     */
    public static float toGLCoordinate(double pixel, double max) {
        // Maps 0 to 1, max/2 to 0 and max to -1; pixel 240 of 960 gives 1 - 0.5 = 0.5.
        return (float) (1 - (pixel * 2.0000) / (max));
    }

    /**
     * Update the vertices of histograms.
     */
    public final void updateHistograms(final Map<Pair<String, String>, Mat> histograms) {
        // A null map empties the bar and outline lists but leaves lineVertices untouched.
        if (histograms == null) {
            histogramVertices.clear();
            regionOutlines.clear();
            return;
        }
        // Buffers are added when a map has more entries than there are buffers, and kept when it
        // has fewer.
        if (histogramVertices.size() < histograms.size()) {
            for (int i = histogramVertices.size(); i < histograms.size(); i++) {
                float[] vertices = new float[128];
                histogramVertices.add(vertices);
            }
        }
        if (regionOutlines.size() < histograms.size()) {
            for (int i = regionOutlines.size(); i < histograms.size(); i++) {
                float[] vertices = new float[60];
                regionOutlines.add(vertices);
            }
        }
        if (lineVertices == null || lineVertices.length < histograms.size() * 4) {
            lineVertices = new float[histograms.size() * 4];
        }

        int i = 0;
        // Slot i follows the map's iteration order, and slots 4 and beyond reuse the positions of
        // slots 0 to 3.
        for (Pair<String, String> key : histograms.keySet()) {
            Mat histogram = histograms.get(key);
            float[] normalizedBin = ColorHistogramUtils.normalizeBin(histogram);

            float l = histogramX, t = histogramY;
            // The four positions form a 2×2 grid around (histogramX, histogramY): with X=100,
            // Y=200, size 40 and regionSize 20, slot 0 gets (80,160), 1 gets (110,160), 2 gets
            // (80,250) and 3 gets (110,250).
            if (i % 4 == 0) {
                l = histogramX - histogramSize / 2;
                t = histogramY - histogramSize;
            }
            if (i % 4 == 1) {
                l = histogramX + histogramSize / 4;
                t = histogramY - histogramSize;
            }
            if (i % 4 == 2) {
                l = histogramX - histogramSize / 2;
                t = histogramY + histogramSize + regionSize / 2;
            }
            if (i % 4 == 3) {
                l = histogramX + histogramSize / 4;
                t = histogramY + histogramSize + regionSize / 2;
            }

            float[] points = histogramVertices.get(i);
            // Bars are rebuilt only while viewportWidth, the divisor of barWidth, is positive;
            // otherwise the slot keeps its earlier contents.
            if (viewportWidth > 0) {
                float maxHeight = displayHeight / 10.0f;
                float barWidth = spacing * 1.0f / viewportWidth * 2.0f;
                // x pixel to GL coordinate ([-1, 1]), left to right.
                float xGL = (float) (l * 2.0 / this.displayWidth - 1.0);

                for (int j = 0; j < 32; j++) {
                    float binHeight = normalizedBin[j];

                    // Clamping to 0.01 keeps an empty bin visible as a short stub.
                    if (binHeight <= 0.01f) {
                        binHeight = 0.01f;
                    }

                    // Each bin is a vertical line from the base up to binHeight * maxHeight, in GL coordinates.
                    points[j * 4] = xGL;
                    points[j * 4 + 1] = toGLCoordinate(t, displayHeight);
                    points[j * 4 + 2] = xGL;
                    // maxHeight / displayHeight × 2 works out to 0.2, so a bin of 1.0 rises 0.2 GL
                    // units, a tenth of the display height, above its base at t.
                    points[j * 4 + 3] = toGLCoordinate(t, displayHeight) + binHeight * maxHeight / displayHeight * 2f;
                    xGL += barWidth;
                }
            }

            float regionX = l + regionSize / 2.0f;

            if (regionCenters.containsKey(key)) {
                Point center = regionCenters.get(key);

                this.lineVertices[i * 4] = (float) (regionX * 2.0 / this.displayWidth - 1.0);
                this.lineVertices[i * 4 + 1] = toGLCoordinate(t, this.displayHeight);

                // The far end is scaled by the image size, not the display size, so region centres
                // must be in frame-image pixels.
                this.lineVertices[i * 4 + 2] = (float) (center.x * 2.0 / this.imageWidth - 1.0);
                this.lineVertices[i * 4 + 3] = toGLCoordinate(center.y, this.imageHeight);

                float[] vertices = regionOutlines.get(i);
                float posX = (float) center.x;
                float posY = (float) center.y;

                float xPos = (float) (posX * 2.0 / (float) this.imageWidth - 1.0);
                float yPos = toGLCoordinate(posY, this.imageHeight);
                float radius = 0.01f;

                vertices[0] = xPos;
                vertices[1] = yPos;

                // x, y of the circle.
                int j = 2;
                // k runs from 0 to 28 in 28 steps, so the last point repeats the first at 2π and
                // closes the ring; the 0.01 radius is in GL units.
                for (int k = 0; k < 29; k++) {
                    float percent = (k / (float) 28);
                    float rad = (float) (percent * 2f * Math.PI);

                    float outerX = (float) (xPos + radius * Math.cos(rad));
                    float outerY = (float) (yPos + radius * Math.sin(rad));

                    vertices[j++] = outerX;
                    vertices[j++] = outerY;
                }
            } else {
                this.lineVertices[i * 4] = 0;
                this.lineVertices[i * 4 + 1] = 0;
                this.lineVertices[i * 4 + 2] = 0;
                this.lineVertices[i * 4 + 3] = 0;
            }
            ++i;
        }
    }

    /**
     * Returns true only when the frame's size differs from the stored image size, after storing it
     * and recomputing the viewport; no frame or an unchanged size returns false.
     */
    public final boolean updateViewport() {
        if (this.frame == null) {
            return false;
        }
        int newWidth = this.frame.getVideoFormat().getWidth();
        int newHeight = this.frame.getVideoFormat().getHeight();
        if (this.imageWidth != newWidth || this.imageHeight != newHeight) {
            this.imageWidth = newWidth;
            this.imageHeight = newHeight;

            // Any scale other than 1.0 is treated as a preview for the viewport calculation.
            boolean isPreview = scale != 1.0;
            AnuLogUtil.d(TAG, "GL display width: " + displayWidth + " display height: " + displayHeight
                    + " image width: " + newWidth + " image height: " + newHeight);

            ImageUtils.ViewPort imageViewPort = ImageUtils.getImageViewPort(this.displayWidth, this.displayHeight, newWidth, newHeight, isPreview);
            this.viewportWidth = imageViewPort.viewportWidth;
            this.viewportHeight = imageViewPort.viewportHeight;
            this.viewportX = imageViewPort.viewportX;
            this.viewportY = imageViewPort.viewportY;

            return true;
        }
        return false;
    }
}
