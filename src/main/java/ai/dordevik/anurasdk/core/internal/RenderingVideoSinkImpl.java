package ai.dordevik.anurasdk.core.internal;

import ai.dordevik.anurasdk.config.Configuration;
import ai.dordevik.anurasdk.config.RenderingVideoSinkConfig;
import ai.dordevik.anurasdk.core.AnuraVideoFrame;
import ai.dordevik.anurasdk.core.Core;
import ai.dordevik.anurasdk.core.FaceTrackerPipeListener;
import ai.dordevik.anurasdk.core.RenderingVideoSink;
import ai.dordevik.anurasdk.core.RenderingVideoSinkListener;
import ai.dordevik.anurasdk.core.VideoFormat;
import ai.dordevik.anurasdk.core.internal.states.VideoSessionState;
import ai.dordevik.anurasdk.error.AnuraError;
import ai.dordevik.anurasdk.render.Render;
import ai.dordevik.anurasdk.utils.AnuLogUtil;
import ai.dordevik.anurasdk.utils.internal.ColorHistogramUtils;
import ai.dordevik.dfx.Face;
import ai.dordevik.dfx.PosePoint;
import ai.dordevik.dfx.extras.DFXRegions;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Point3;

/**
 * A Rendering Sink Implementation
 *
 * <p>
 *  Renders frames to the {@link Render} instances. Region centers and histogram data can be
 *  occasionally calculated and passed on to the {@link RenderingVideoSinkListener}.
 * </p>
 *
 */
public class RenderingVideoSinkImpl extends VideoSinkImpl implements
        RenderingVideoSink,
        DfxPipeListenerInternal,
        FaceTrackerPipeListener {
    private static final String TAG = RenderingVideoSinkImpl.class.getSimpleName();

    /**
     * handleDfxExtras recomputes regions and histograms only when the frame number is not a
     * multiple of this value, so with 2 only odd frames do the work; the listener still gets the
     * last cached data on every frame.
     */
    private static final int HANDLE_DFX_EXTRAS_CADENCE = 2;

    private HandlerThread renderThread;
    private Handler renderHandler;

    // Configuration and parameters
    private RenderingVideoSinkConfig configuration;
    private List<String> regionFilter;
    private List<String> histogramFilter;
    private String regionFace;
    private String histogramFace;

    private DFXRegions dfxRegions;

    // Region Data
    private Map<Pair<String, String>, List<Point>> regions;
    private Map<Pair<String, String>, Point> regionCenters;
    private Map<Pair<String, String>, Mat> histograms;
    private float[] histogramArr;
    private float[] tempHistogramBuffer;
    private float[] regionCenterArr;
    private Map<String, Point3> cachedFacePoints;

    // Composition base
    private Map<Render, RenderingVideoSinkListener> renders;

    public RenderingVideoSinkImpl(String name, Core core, VideoFormat format, Render render) {
       this(name, core, format, null, render);
    }

    public RenderingVideoSinkImpl(String name, Core core, VideoFormat format, String configId, Render render) {
        this(name, core, format, configId, render, null);
    }

    public RenderingVideoSinkImpl(String name, Core core, VideoFormat format, String configId, Render render, RenderingVideoSinkListener renderingVideoSinkListener) {
        this(name,
                core,
                format,
                new RenderingVideoSinkConfig(core.getContext(), configId),
                new HashMap<Render, RenderingVideoSinkListener>());
        this.renders.put(render, renderingVideoSinkListener);
    }

    public RenderingVideoSinkImpl(String name, Core core, VideoFormat format, Render render, RenderingVideoSinkListener renderingVideoSinkListener, RenderingVideoSinkConfig renderingVideoSinkConfig) {
        this(name, core, format, renderingVideoSinkConfig, new HashMap<Render, RenderingVideoSinkListener>());
        this.renders.put(render, renderingVideoSinkListener);
    }

    public RenderingVideoSinkImpl(String name, Core core, VideoFormat format, RenderingVideoSinkConfig configuration, Map<Render, RenderingVideoSinkListener> renderMap) {
        super(name, core, format);

        renderThread = new HandlerThread("Render Sink", 1);
        renderThread.start();
        renderHandler = new Handler(renderThread.getLooper());

        this.renders = new HashMap<>();
        this.configuration = configuration;
        this.regions = new LinkedHashMap<>();
        this.regionCenters = new LinkedHashMap<>();
        this.histograms = new LinkedHashMap<>();
        this.regionFilter = new ArrayList<>();
        this.histogramFilter = new ArrayList<>();
        this.cachedFacePoints = new HashMap<>();

        this.renders.putAll(renderMap);

        handleStartUpConfiguration();
    }

    /**
     * Get the points we need to calculate histograms from the
     * faces attached to the frame.
     * If the configured face is missing or has no points, the
     * cache of face points is cleared.
     */
    private void getFacePointsFromFrame(AnuraVideoFrame frame) {
        Map<String, Face> faces = frame.getFaces();
        // An absent or unmatched histogramFace gives null here, which clears the cache below.
        Face face = faces.get(this.histogramFace);
        if (face == null || face.posePoints.isEmpty())
        {
            // If there were no faces, or the face index for which we should compute histograms is invalid,
            // then clear the cached face points array
            this.cachedFacePoints.clear();
        } else {
            // Points are merged into the cache rather than replacing it, so pose points missing
            // from this frame keep their previous position.
            for (Map.Entry<String, PosePoint> pair : face.posePoints.entrySet()) {
                Point3 point = pair.getValue().point;
                this.cachedFacePoints.put(pair.getKey(), point);
            }
        }
    }

    /**
     * Get a pair of X and Y coordinates describing where this region lies on the face
     */
    private Point getRegionCenter(List<Point> region) {
        double sumX = 0;
        double sumY = 0;
        for (Point point : region) {
            sumX += point.x;
            sumY += point.y;
        }
        // An empty region gives NaN here; callers only pass non-empty polygons.
        double avgX = sumX / region.size();
        double avgY = sumY / region.size();
        return new Point(avgX, avgY);
    }

    /**
     * Update {@link DFXRegions}'s region and histogram data for the current frame
     *
     * <p>
     *  Determines if there's enough data for us pass back to the {@link RenderingVideoSinkListener}
     *  if so, we verify that it should be sent by checking against the {@link RenderingVideoSinkConfig}.
     *  We check the cadence based on some value on the frame to assure that we do not process every frame.
     * <p/>
     */
    private AnuraError handleDfxExtras(AnuraVideoFrame frame) {
        // Must have faces
        if (frame.getFaces().isEmpty()) {
            return AnuraError.Core.OK;
        }

        // Instantiate if it hasn't been done already
        if (this.dfxRegions == null) {
            dfxRegions = new DFXRegions();
        }

        if (histogramArr == null) {
            // 128 floats hold four histograms of 32 bins each; histogram key number n is copied at
            // offset n * 32, and the array grows below when more histograms are collected.
            histogramArr = new float[128];
        }

        if (regionCenterArr == null) {
            // Room for four region centers as x,y pairs; it grows below for more region keys.
            regionCenterArr = new float[4 * 2];
        }

        // Get the points we need for the histograms
        this.getFacePointsFromFrame(frame);

        // Recompute region data only on odd frame numbers
        if(frame.getFrameNumber() % HANDLE_DFX_EXTRAS_CADENCE != 0){
            // Collect histogram-relevant region data
            List<String> histogramFilterKeys = histogramFilter.contains("*")
                    ? dfxRegions.getRegionNames()
                    : histogramFilter;
            for (String key : histogramFilterKeys) {
                if (key.equals("21")
                        || key.equals("23")) {
                    continue; // These regions are excluded from the histograms
                }
                if (dfxRegions != null) {
                    Mat histogram = dfxRegions.getRegionHistogram(
                            key,
                            frame.getCvImage(),
                            this.cachedFacePoints);
                    if (histogram != null) {
                        // Keys are paired with histogramFace so the same region name on different
                        // faces stays separate; the LinkedHashMap keeps insertion order, which
                        // sets each histogram's slot in histogramArr.
                        this.histograms.put(new Pair<>(this.histogramFace, key), histogram);
                    }
                }
            }

            // Collect non-histogram relevant regions
            List<String> regionFilterKeys = regionFilter.contains("*")
                    ? dfxRegions.getRegionNames()
                    : regionFilter;
            for (String key : regionFilterKeys) {
                if (dfxRegions == null) {
                    continue;
                }

                if (key.equals("18")) {
                    continue;
                }

                // Regions not marked for rendering are skipped before computing their polygon.
                if (!dfxRegions.getDFXRenderPolygon(key)) {
                    continue;
                }

                List<Point> region = dfxRegions.getRegionPolygon(key, this.cachedFacePoints);
                if (!region.isEmpty()) {
                    this.regions.put(new Pair<>(this.regionFace, key), region);
                    this.regionCenters.put(new Pair<>(this.regionFace, key), getRegionCenter(region));
                }
            }
        }

        // Copy the cached region centers into the flat array
        int i = 0;
        // Index i advances even when a center is missing, so each filter key keeps a fixed slot
        // and a missing center leaves that slot's old values. "*" stands for every region name.
        List<String> regionCenterKeys = regionFilter.contains("*") ? dfxRegions.getRegionNames() : regionFilter;
        if (regionCenterArr.length < regionCenterKeys.size() * 2) {
            regionCenterArr = Arrays.copyOf(regionCenterArr, regionCenterKeys.size() * 2);
        }
        for (String regionCenterKey : regionCenterKeys) {
            Point regionCenter = regionCenters.get(new Pair<>(this.regionFace, regionCenterKey));
            if (regionCenter != null) {
                this.regionCenterArr[i * 2] = (float) regionCenter.x;
                this.regionCenterArr[i * 2 + 1] = (float) regionCenter.y;
                this.regionCenters.put(
                        new Pair<>(this.regionFace, regionCenterKey),
                        regionCenter);
            }
            i++;
        }

        // Inform the listeners of the new data
        if (shouldUpdateHistograms()) {
            int offset = 0;
            if (histogramArr.length < histograms.size() * 32) {
                histogramArr = Arrays.copyOf(histogramArr, histograms.size() * 32);
            }
            for(Pair<String, String> keyPair : histograms.keySet()){
                Mat image = histograms.get(keyPair);
                if (image != null) {
                    tempHistogramBuffer = ColorHistogramUtils.normalizeBin(image);
                    // Each normalized histogram must hold at least 32 bins or the copy throws.
                    System.arraycopy(tempHistogramBuffer, 0, histogramArr, offset * 32, 32);
                }
                offset++;
            }
            for (final RenderingVideoSinkListener renderingSinkListener : renders.values())
            {
                if (renderingSinkListener == null) {
                    continue;
                }
                // The same arrays are handed to every listener and are overwritten on later
                // frames, so a listener that keeps them sees changing values.
                renderingSinkListener.onHistogramReceived(this.regionCenterArr, this.histogramArr);
            }
        }

        return AnuraError.Core.OK;
    }

    /**
     * Handles the startup configurations for the Rendering Sink
     *
     * @return AnuraError
     */
    private AnuraError handleStartUpConfiguration(){

        AnuLogUtil.d(TAG, "handleStartUpConfiguration");

        // Regions
        this.regionFace = this.configuration.getStartupParameter(RenderingVideoSinkConfig.StartupKey.REGION_FACE);
        this.regionFilter.addAll(parseFilter(this.configuration.getStartupParameter(RenderingVideoSinkConfig.StartupKey.REGION_FILTER)));

        // Histograms
        this.histogramFace = this.configuration.getStartupParameter(RenderingVideoSinkConfig.StartupKey.HISTOGRAM_FACE);
        this.histogramFilter.addAll(parseFilter(this.configuration.getStartupParameter(RenderingVideoSinkConfig.StartupKey.HISTOGRAM_FILTER)));

        return AnuraError.Core.OK;
    }

    private List<String> parseFilter(String filter)
    {
        List<String> result = new ArrayList<>();
        // A "#"-separated list, so "1#5#7" gives three keys; an empty string yields one empty key,
        // and a null parameter throws here.
        String[] keys = filter.split("#");
        if (keys.length > 0) {
            result.addAll(Arrays.asList(keys));
        }
        return result;
    }

    private boolean shouldUpdateHistograms()
    {
        return this.configuration.getRuntimeParameterBoolean(RenderingVideoSinkConfig.RuntimeKey.UPDATE_HISTOGRAM);
    }

    @Override
    public void close() {
        super.close();
        // Stop and clean up render thread first, so no render task uses what is cleared below
        try {
            // Pending frame tasks are dropped before the thread quits; the frames they retained
            // are not released.
            renderHandler.removeCallbacksAndMessages(null);
            renderHandler = null;
            if (renderThread != null) {
                renderThread.quitSafely();
                // join waits for any task already running to finish.
                renderThread.join();
                renderThread = null;
            }
        } catch (Exception e) {
            // renderThread can be null by now, in which case this log line throws.
            AnuLogUtil.e(TAG, "Thread: " + renderThread.getName() + "on error: " + e.getMessage(), e);
        }

        // Renders are closed here, so this sink owns every render passed in, including those in a
        // shared map.
        for(Render render : renders.keySet()) {
            render.close();
        }

        renders.clear();
        cachedFacePoints.clear();
        regionCenters.clear();
        regions.clear();
        for(Mat histogram : histograms.values()){
            histogram.release();
        }
        histograms.clear();

        if(dfxRegions != null){
            dfxRegions.close();
            dfxRegions = null;
        }

        configuration = null;
    }

    @Override
    public Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public void onFrameReceived(AnuraVideoFrame frame) {
        // Frames arriving while inactive are neither retained nor rendered.
        if (state != VideoSessionState.SESSION_ACTIVE) {
            return;
        }
        // Retained so the pool does not recycle the frame before the render thread has used it;
        // the matching release runs at the end of the posted task.
        frame.retain();

        renderHandler.post ( () -> {
                    // Update the image data
                    if (configuration.getRuntimeParameterBoolean(RenderingVideoSinkConfig.RuntimeKey.UPDATE_IMAGE)) {
                        for (Render render : renders.keySet()) {
                            render.updateFrame(frame);
                        }
                    }

                    // Handle Histograms if required
                    if (shouldUpdateHistograms()) {
                        handleDfxExtras(frame);
                    }

                    frame.release();
                }
        );

        // This runs on the calling thread, right after posting and before the render task
        // finishes; the retain above keeps this frame out of the recycle.
        core.flushUnusedFrames();
    }

}
