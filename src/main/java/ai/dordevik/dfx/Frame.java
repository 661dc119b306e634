/*
 * Wraps a native frame created by Collector.createFrame together with the VideoFrame it came from,
 * forwarding all queries and updates to static natives with the stored handle. A caller attaches
 * faces and markers, sets device attributes, and after the collector has processed the frame reads
 * back quality metrics, star ratings and per-face region data. Region data is reached in steps:
 * face identifiers lead to region names, which lead to polygons, int properties and histograms.
 * The native object is released once, by close or otherwise by finalize.
 */
package ai.dordevik.dfx;

import java.io.Closeable;
import java.util.ArrayList;

import org.opencv.core.Mat;
import org.opencv.core.Point;

public class Frame implements Closeable
{
    /**
     * Address of the native frame; zero after close or finalize has destroyed it.
     */
    private long handle;
    /**
     * Kept on the Java side so getVideoFrame and toString work without a native call.
     */
    private VideoFrame videoFrame;

    /**
     * Do not use directly, call {@link Collector#createFrame} instead
     */
    Frame(long handle, VideoFrame videoFrame) {
        this.handle = handle;
        this.videoFrame = videoFrame;
    }

    /**
     * The zero check makes close idempotent and keeps finalize from destroying the frame twice.
     */
    @Override
    public void close() {
        if (handle != 0) {
            dfx_frame_destroy(handle);
            handle = 0;
        }
    }

    /**
     * Frees the native frame only if close was never called.
     */
    @Override
    protected void finalize() {
        if (handle != 0) {
            dfx_frame_destroy(handle);
            handle = 0;
        }
    }

    /**
     * Prints the frame number and image size as columns by rows; frame 12 with a 640 by 480 image
     * gives "Frame: [12 640x480]".
     */
    @Override
    public String toString() {
        return "Frame: [" + videoFrame.number + " " + videoFrame.image.cols() + "x" + videoFrame.image.rows() + "]";
    }

    public VideoFrame getVideoFrame() { return videoFrame; }
    /**
     * Hands the whole Face, with its rectangle, pose points and attributes, to native code; the
     * boolean reports acceptance.
     */
    public boolean addFace(Face face) { return dfx_frame_add_face(handle, face); }
    /**
     * The two bounds reach the native as minSnr and maxMotion, the thresholds the metrics are
     * computed against.
     */
    public ArrayList<Float> getQualityMetrics(float min, float max) { return dfx_frame_get_quality_metrics(handle, min, max); }
    public ArrayList<Float> getOpticalQualityMetrics() { return dfx_frame_get_optical_quality_metrics(handle); }
    /**
     * Both ratings come back as a StarRating with an integer rating and feedback text.
     */
    public StarRating getStarRating() { return dfx_frame_get_star_rating(handle); }
    public StarRating getOpticalQualityRating() { return dfx_frame_get_optical_quality_rating(handle); }
    /**
     * Markers are plain strings attached to the native frame and read back as a list.
     */
    public boolean addMarker(String marker) { return dfx_frame_add_marker(handle, marker); }
    public ArrayList<String> getMarkers() { return dfx_frame_get_markers(handle); }
    /**
     * Lists the face and device attribute names native code asks for on this frame.
     */
    public ArrayList<String> getDesiredFaceAttributes() { return dfx_frame_get_desired_face_attributes(handle); }
    public ArrayList<String> getDesiredDeviceAttributes() { return dfx_frame_get_desired_device_attributes(handle); }
    /**
     * Device attributes are doubles keyed by name, such as those listed by
     * getDesiredDeviceAttributes.
     */
    public double getDeviceAttribute(String key) { return dfx_frame_get_device_attribute(handle, key); }
    public void setDeviceAttribute(String key, double value) { dfx_frame_set_device_attribute(handle, key, value); }
    /**
     * Entry point for region queries: each identifier returned here is the face argument for the
     * region methods below.
     */
    public ArrayList<String> getFaceIdentifiers() { return dfx_frame_get_face_identifiers(handle); }
    /**
     * Region names for one face; each name, with the same face, addresses the polygon, int
     * property and histogram queries.
     */
    public ArrayList<String> getRegionNames(String face) { return dfx_frame_get_region_names(handle, face); }
    /**
     * The outline is returned as OpenCV points.
     */
    public ArrayList<Point> getRegionPolygon(String face, String region) { return dfx_frame_get_region_polygon(handle, face, region); }
    public int getRegionIntProperty(String face, String region, String property) { return dfx_frame_get_region_int_property(handle, face, region, property); }
    /**
     * The histogram comes back as an OpenCV Mat built by native code.
     */
    public Mat getRegionHistogram(String face, String region) { return dfx_frame_get_region_histogram(handle, face, region); }

    private static native boolean dfx_frame_add_face(long frame, Face newFace);
    private static native ArrayList<Float> dfx_frame_get_quality_metrics(long frame, float minSnr, float maxMotion);
    private static native ArrayList<Float> dfx_frame_get_optical_quality_metrics(long frame);
    private static native StarRating dfx_frame_get_star_rating(long frame);
    private static native StarRating dfx_frame_get_optical_quality_rating(long frame);
    private static native boolean dfx_frame_add_marker(long frame, String marker);
    private static native void dfx_frame_destroy(long frame);
    private static native ArrayList<String> dfx_frame_get_markers(long frame);
    private static native ArrayList<String> dfx_frame_get_desired_face_attributes(long frame);
    private static native ArrayList<String> dfx_frame_get_desired_device_attributes(long frame);
    private static native double dfx_frame_get_device_attribute(long frame, String key);
    private static native void dfx_frame_set_device_attribute(long frame, String key, double value);
    private static native ArrayList<String> dfx_frame_get_face_identifiers(long frame);
    private static native ArrayList<String> dfx_frame_get_region_names(long frame, String face);
    private static native ArrayList<Point> dfx_frame_get_region_polygon(long frame, String face, String region);
    private static native Mat dfx_frame_get_region_histogram(long frame, String face, String region);
    private static native int dfx_frame_get_region_int_property(long frame, String face, String region, String property);
}
