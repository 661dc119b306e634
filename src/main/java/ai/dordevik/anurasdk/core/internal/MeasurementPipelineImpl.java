/*
 * Builds and runs a measurement pipeline in which frames flow from a camera or video-file source
 * through the preprocess pipe, the base class's signalAnalysisPipe, the face tracker pipe and
 * dfxPipe into a rendering sink. Constructors create the DFX factory and every stage except the
 * source. prepare creates the source, links the chain and starts the sink; unprepare undoes this
 * in the same order and drops the source. Face tracker callbacks move the inherited
 * measurementState, and most listener calls are posted to the inherited mainHandler. Camera
 * exposure, focus and white balance stay locked while a measurement runs.
 */
package ai.dordevik.anurasdk.core.internal;

import ai.dordevik.anurasdk.camera.CameraAdapter;
import ai.dordevik.anurasdk.config.CameraConfiguration;
import ai.dordevik.anurasdk.config.Configuration;
import ai.dordevik.anurasdk.config.DfxPipeConfiguration;
import ai.dordevik.anurasdk.config.RenderingVideoSinkConfig;
import ai.dordevik.anurasdk.core.Core;
import ai.dordevik.anurasdk.core.DfxPipe;
import ai.dordevik.anurasdk.core.FaceTrackerPipeListener;
import ai.dordevik.anurasdk.core.FileVideoSource;
import ai.dordevik.anurasdk.core.MeasurementPipelineListener;
import ai.dordevik.anurasdk.core.RenderingVideoSink;
import ai.dordevik.anurasdk.core.RenderingVideoSinkListener;
import ai.dordevik.anurasdk.core.VideoFormat;
import ai.dordevik.anurasdk.core.VideoPipe;
import ai.dordevik.anurasdk.core.VideoSource;
import ai.dordevik.anurasdk.core.VideoSourceListener;
import ai.dordevik.anurasdk.core.result.ResultParserKt;
import ai.dordevik.anurasdk.core.states.MeasurementState;
import ai.dordevik.anurasdk.error.AnuraError;
import ai.dordevik.anurasdk.error.AnuraRuntimeError;
import ai.dordevik.anurasdk.face.FaceTrackerAdapter;
import ai.dordevik.anurasdk.render.Render;
import ai.dordevik.anurasdk.utils.AnuLogUtil;
import ai.dordevik.anurasdk.utils.DCResult;
import ai.dordevik.anurasdk.utils.PerformanceUtil;
import ai.dordevik.dfx.ConstraintResult;
import ai.dordevik.dfx.DFXFactory;

import android.net.Uri;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as face tracker, rendering sink and video source listener, so the stages it creates report
 * back to this object.
 */
public class MeasurementPipelineImpl
        extends MeasurementPipelineBase
        implements FaceTrackerPipeListener, RenderingVideoSinkListener, VideoSourceListener
{
    private static final String TAG = MeasurementPipelineImpl.class.getSimpleName();

    /**
     * Set by setupCameraConfig during construction, either from the map or as a default.
     */
    private CameraConfiguration cameraConfiguration;

    private VideoPipe faceTrackerPipe;
    private VideoPipe preprocessPipe;
    private RenderingVideoSink renderingVideoSink;
    /**
     * Null until prepare builds a source, and null again after unprepare; close and unprepare
     * check for this.
     */
    private VideoSource cameraSource;
    private CameraAdapter cameraAdapter;
    /**
     * When true, prepare builds a video-file source from videoUri instead of a Camera2 camera
     * source.
     */
    private boolean isMockVideo = false;
    private Uri videoUri;

    /**
     * Kept so updateRender can build a replacement sink with the same settings.
     */
    private RenderingVideoSinkConfig renderingVideoSinkConfig;
    private DFXFactory dfxFactory;

    /**
     * Wraps the single camera configuration in a map keyed by its own id; setupCameraConfig finds
     * it only when that id is "CameraAdapter", and otherwise a default camera configuration is
     * used. The DFX factory gets a null mode.
     */
    @Deprecated(since = "2.4.3", forRemoval = true)
    public MeasurementPipelineImpl(
            Core core,
            int measurementDuration,
            VideoFormat format,
            String dfxLicense,
            Render render,
            CameraConfiguration cameraConfig,
            FaceTrackerAdapter faceTrackerAdapter,
            MeasurementPipelineListener listener)
    {
        super(core, measurementDuration, format, listener);
        Map<String, Configuration> configurationMap = new HashMap<>();
        configurationMap.put(cameraConfig.getId(), cameraConfig);
        dfxFactory = core.createDFXFactory(dfxLicense, null);
        initInternal(measurementDuration, render, configurationMap, faceTrackerAdapter);
    }

    /**
     * Takes the DFX factory mode from the map's "DfxPipe" entry, if present, and each stage's
     * settings from its fixed key in the same map.
     */
    public MeasurementPipelineImpl(
            Core core,
            int measurementDuration,
            VideoFormat format,
            String dfxLicense,
            Render render,
            Map<String, Configuration> configurationMap,
            FaceTrackerAdapter faceTrackerAdapter,
            MeasurementPipelineListener listener) {
        super(core, measurementDuration, format, listener);
        // dfxFactory has to be assigned before initInternal, because setupDfxPipe passes it to the
        // new dfxPipe.
        dfxFactory = core.createDFXFactory(dfxLicense, getDfxFactoryMode(configurationMap));
        initInternal(measurementDuration, render, configurationMap, faceTrackerAdapter);
    }

    /**
     * Byte-array licence counterpart of the first constructor, with the same key lookup rule for
     * the camera configuration.
     */
    @Deprecated(since = "2.4.3", forRemoval = true)
    public MeasurementPipelineImpl(
            Core core,
            int measurementDuration,
            VideoFormat format,
            byte[] dfxLicense,
            Render render,
            CameraConfiguration cameraConfig,
            FaceTrackerAdapter faceTrackerAdapter,
            MeasurementPipelineListener listener)
    {
        super(core, measurementDuration, format, listener);
        Map<String, Configuration> configurationMap = new HashMap<>();
        configurationMap.put(cameraConfig.getId(), cameraConfig);
        dfxFactory = core.createDFXFactory(dfxLicense, null);
        initInternal(measurementDuration, render, configurationMap, faceTrackerAdapter);
    }

    /**
     * Byte-array licence counterpart of the map-based constructor.
     */
    public MeasurementPipelineImpl(
            Core core,
            int measurementDuration,
            VideoFormat format,
            byte[] dfxLicense,
            Render render,
            Map<String, Configuration> configurationMap,
            FaceTrackerAdapter faceTrackerAdapter,
            MeasurementPipelineListener listener) {
        super(core, measurementDuration, format, listener);
        dfxFactory = core.createDFXFactory(dfxLicense, getDfxFactoryMode(configurationMap));
        initInternal(measurementDuration, render, configurationMap, faceTrackerAdapter);
    }

    /**
     * A mock adapter is still created so the exposure, focus and ISO calls elsewhere have an
     * adapter to act on. The shared format's codec is switched to MP4 before the file source that
     * reads videoUri is built.
     */
    private void createMockCameraSource()
    {
        cameraAdapter = CameraAdapter.createMockCameraAdapter(cameraConfiguration);
        format.setCodecFormat(VideoFormat.VideoCodec.MP4);
        cameraSource = FileVideoSource.createFileVideoSource("FileVideoSource", core, format, videoUri);
    }

    /**
     * Returns null when the map has no "DfxPipe" entry; otherwise that entry must be a
     * DfxPipeConfiguration whose MODE runtime parameter is a String or null, or the casts throw.
     */
    private static String getDfxFactoryMode(Map<String, Configuration> configurationMap)
    {
        String dfxFactoryMode = null;

        if (configurationMap.get("DfxPipe") != null)
        {
            DfxPipeConfiguration configuration = (DfxPipeConfiguration) configurationMap.get("DfxPipe");
            dfxFactoryMode = (String) configuration.getRuntimeParameter(DfxPipeConfiguration.RuntimeKey.MODE);
        }

        AnuLogUtil.d(TAG, "dfxFactoryMode: " + dfxFactoryMode);
        return dfxFactoryMode;
    }

    /**
     * Starts in the Off state and reads the camera settings first; the camera source itself is
     * created later by prepare. dfxPipe is built last and gets this object as its listener.
     */
    private void initInternal(int measurementDuration, Render render, Map<String, Configuration> configurationMap, FaceTrackerAdapter faceTrackerAdapter)
    {
        updateMeasurementState(MeasurementState.Off);
        setupCameraConfig(configurationMap);

        preprocessPipe = VideoPipe.createPreprocessPipe("PreprocessPipe", core, format);
        faceTrackerPipe = VideoPipe.createFaceTrackerPipe("FaceTrackerPipe", core, format, faceTrackerAdapter, this);
        setupRenderingVideoSink(render, configurationMap);
        setupDfxPipe(measurementDuration, configurationMap);
    }

    /**
     * Maps the error by searching its message for enum names: a message naming
     * CAMERA_NOT_SUPPORTED wins even if it also names FACE_TRACKER_ERROR, and any other message
     * becomes the generic ERROR.
     */
    private AnuraError mapAnuraRuntimeErrorToAnuraError(AnuraRuntimeError error) {
        AnuLogUtil.e(TAG, error);

        if (error.getMessage().contains(AnuraError.Core.CAMERA_NOT_SUPPORTED.name()))
        {
            return AnuraError.Core.CAMERA_NOT_SUPPORTED;
        }
        else if (error.getMessage().contains(AnuraError.Core.FACE_TRACKER_ERROR.name()))
        {
            return AnuraError.Core.FACE_TRACKER_ERROR;
        }
        else
        {
            return AnuraError.Core.ERROR;
        }
    }

    /**
     * Builds a fresh Camera2 adapter and camera source on every call, with this object as the
     * source listener; the state is set to Off first because no chain is connected yet.
     */
    private void reCreateCameraSource()
    {
        updateMeasurementState(MeasurementState.Off);

        cameraAdapter = CameraAdapter.createAndroidCamera2Adapter(cameraConfiguration, core, null);
        cameraSource = VideoSource.createCameraSource("CameraSource", core, format, cameraAdapter, this);
    }

    private void setupCameraConfig(Map<String, Configuration> configurationMap)
    {
        if (configurationMap.get("CameraAdapter") != null)
        {
            cameraConfiguration = (CameraConfiguration) configurationMap.get("CameraAdapter");
        }
        else
        {
            cameraConfiguration = new CameraConfiguration(core.getContext(), null);
        }
    }

    private void setupDfxPipe(int measurementDuration, Map<String, Configuration> configurationMap)
    {
        Configuration configuration;
        if (configurationMap.get("DfxPipe") != null)
        {
            configuration = (DfxPipeConfiguration) configurationMap.get("DfxPipe");
        }
        else
        {
            configuration = new DfxPipeConfiguration(core.getContext(), null);
        }

        // A missing "DfxPipe" entry yields a default configuration, and the pipe receives the
        // configuration as a JSON string.
        dfxPipe = DfxPipe.createDfxPipe("DfxPipe", core, format, dfxFactory, configuration.toJSONObject().toString(), cloudAnalyzer, this);
        // calculate chunks by fixed size and measurement duration
        dfxPipe.getConfiguration().setRuntimeParameter(DfxPipeConfiguration.RuntimeKey.TOTAL_NUMBER_CHUNKS, (long) (measurementDuration / (float) 5));
        // The chunk count set above is measurementDuration divided by 5 and truncated: 30 gives 6,
        // 32 gives 6.4 and then 6, and 4 gives 0. updateRuntimeConfig applies it to the pipe.
        dfxPipe.updateRuntimeConfig();
    }

    private void setupRenderingVideoSink(Render render, Map<String, Configuration> configurationMap)
    {
        if (configurationMap.get("RenderingVideoSink") != null)
        {
            renderingVideoSinkConfig = (RenderingVideoSinkConfig) configurationMap.get("RenderingVideoSink");
        }
        else
        {
            renderingVideoSinkConfig = new RenderingVideoSinkConfig(core.getContext(), null);
        }

        renderingVideoSink = RenderingVideoSink.createRenderingVideoSink(
                "RenderingSink",
                core,
                format,
                render,
                renderingVideoSinkConfig,
                this);
    }

    /**
     * Closes the base first, then each stage, skipping an absent source. Pending mainHandler
     * callbacks are removed so posted listener calls don't run after close. Any Throwable, checked
     * or not, is rethrown unchanged through sneakyThrow.
     */
    @Override
    public void close()
    {
        try
        {
            super.close();
            if (cameraSource != null)
            {
                cameraSource.close();
            }
            preprocessPipe.close();
            faceTrackerPipe.close();
            renderingVideoSink.close();
            mainHandler.removeCallbacksAndMessages(null);
        }
        catch (Throwable throwable)
        {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Forwarded on the calling thread, unlike the posted callbacks below.
     */
    @Override
    public void onAnuraApp()
    {
        listener.onAnuraMeasurement();
    }

    @Override
    public void onError(AnuraError.Core error)
    {
        listener.onMeasurementError(error);
    }

    /**
     * The whole decision runs on mainHandler. Locked and Analyzing ignore the face entirely. Idle
     * starts extraction, cancels the lock timer and reports a face. Every other state only reports
     * the face tracker frame rate.
     */
    @Override
    public void onFaceDetected(List<String> faces)
    {
        mainHandler.post(() -> {
            if (measurementState == MeasurementState.Locked)
            {
                return;
            }

            if (measurementState == MeasurementState.Analyzing)
            {
                return;
            }

            if (measurementState == MeasurementState.Idle)
            {
                updateMeasurementState(MeasurementState.Extracting);
                cancelStateLockTimer();
                listener.onMeasurementFaceDetected(true);
            }
            listener.onFaceTrackerFrameRate(PerformanceUtil.INSTANCE.printFpsByFrom("face tracker", 3));
        });
    }

    @Override
    public void onFaceTrackerError(AnuraError error) {
        listener.onMeasurementError(error);
    }

    @Override
    protected void onConstraintGood() {
    }

    @Override
    public void onHistogramReceived(float[] regionCenters, float[] histograms)
    {
        mainHandler.post(() -> {
            listener.onHistogramReceived(regionCenters, histograms);
        });
    }

    /**
     * The state checks run on the calling thread, and Locked, Failure, Idle and Analyzing ignore
     * face loss. In the other states a FaceNone constraint error and a face-lost event are posted,
     * and a running measurement is stopped.
     */
    @Override
    public void onNoFaceDetected()
    {
        if (measurementState == MeasurementState.Locked)
        {
            return;
        }

        if (measurementState == MeasurementState.Failure)
        {
            return;
        }

        if (measurementState == MeasurementState.Idle)
        {
            return;
        }

        if (measurementState == MeasurementState.Analyzing)
        {
            return;
        }

        Map<String, ConstraintResult.ConstraintStatus> error = new HashMap<>();
        error.put("FaceNone", ConstraintResult.ConstraintStatus.Error);

        // Captured before stopMeasurement can change measurementState, so the posted callback
        // still reports whether the face was lost mid-measurement.
        MeasurementState lastMeasurementState = measurementState;
        mainHandler.post(() -> {
            listener.onMeasurementConstraint(lastMeasurementState == MeasurementState.Measuring, ConstraintResult.ConstraintStatus.Error, error);
            listener.onMeasurementFaceDetected(false);
        });

        if (measurementState == MeasurementState.Measuring)
        {
            stopMeasurement();
        }

        // Reported directly on the calling thread, not through mainHandler.
        listener.onFaceTrackerFrameRate(PerformanceUtil.INSTANCE.printFpsByFrom("face tracker", 3));
    }

    /**
     * The camera values are read on mainHandler when the task runs. If the adapter has no ISO
     * range, the current ISO is also reported as the maximum.
     */
    @Override
    public void onQualityMetrics(int qualityRating, List<Float> qualityMetrics, DCResult result)
    {
        mainHandler.post(() -> {
            int iso = cameraAdapter.getISO();
            listener.onMeasurementLightParam(
                    result,
                    iso,
                    cameraAdapter.getISORange() != null ? cameraAdapter.getISORange().getUpper() : iso,
                    cameraAdapter.getExposureDuration(),
                    cameraAdapter.getAECompensation(),
                    qualityRating);
        });
    }

    /**
     * Without force, an existing source counts as an already prepared chain and OK is returned.
     * Otherwise a new source is built and linked in the order source, preprocess, signal analysis,
     * face tracker, dfx, sink. A failed link returns ERROR at once and leaves the earlier links in
     * place.
     */
    @Override
    public AnuraError prepare(boolean force)
    {
        if (!force && cameraSource != null)
        {
            return AnuraError.Core.OK;
        }

        if (isMockVideo)
        {
            createMockCameraSource();
        }
        else
        {
            reCreateCameraSource();
        }

        if (cameraSource.connect(preprocessPipe) != AnuraError.Core.OK)
        {
            return AnuraError.Core.ERROR;
        }

        if (preprocessPipe.connect(signalAnalysisPipe) != AnuraError.Core.OK)
        {
            return AnuraError.Core.ERROR;
        }

        if (signalAnalysisPipe.connect(faceTrackerPipe) != AnuraError.Core.OK)
        {
            return AnuraError.Core.ERROR;
        }

        if (faceTrackerPipe.connect(dfxPipe) != AnuraError.Core.OK)
        {
            return AnuraError.Core.ERROR;
        }

        if (dfxPipe.connect(renderingVideoSink) != AnuraError.Core.OK)
        {
            return AnuraError.Core.ERROR;
        }

        // Idle is set before the sink starts, and onFaceDetected only starts extraction from Idle.
        updateMeasurementState(MeasurementState.Idle);
        try {
            return renderingVideoSink.start();
        } catch (AnuraRuntimeError runtimeError) {
            /* Catch Anura runtime exception, clean up and return it as an Anura Error */
            unprepare();
            // The result of unprepare is not used; the mapped error is what the caller gets.
            return mapAnuraRuntimeErrorToAnuraError(runtimeError);
        }
    }

    /**
     * Ids are matched case-insensitively, and other ids are ignored. Camera changes go into the
     * stored configuration that the next new adapter receives, while DFX changes are pushed to the
     * existing pipe at once.
     */
    @Override
    public void setConfiguration(Configuration configuration) {
        if (configuration.getId().equalsIgnoreCase("CameraAdapter")) {
            cameraConfiguration.updateConfiguration(configuration);
        }

        if (configuration.getId().equalsIgnoreCase("DfxPipe")) {
            dfxPipe.getConfiguration().updateConfiguration(configuration);
            dfxPipe.updateRuntimeConfig();
        }
    }

    @Override
    public void setListener(MeasurementPipelineListener listener) {
        this.listener = listener;
    }

    /**
     * Only records the file. The file source is built by the next prepare that creates a source,
     * so prepare(false) with an existing source keeps the current one.
     */
    @Override
    public void setVideoFilePath(Uri videoUri) {
        this.isMockVideo = true;
        this.videoUri = videoUri;
    }

    @Override
    public boolean shouldCancelMeasurement(double heartRate, int frameRate) {
        // Delegates to the result parser, passing the chunk and measurement durations held by the
        // base class.
        return ResultParserKt.shouldCancelMeasurement(heartRate, frameRate, chunkDuration, measurementDuration);
    }

    @Override
    protected void startMeasurementInternal()
    {
        // The capture settings are locked before the base starts measuring, so frames within one
        // measurement share the same exposure, focus and white balance.
        cameraAdapter.lockExposure(true);
        cameraAdapter.lockFocus(true);
        cameraAdapter.lockWhiteBalance(true);
        super.startMeasurementInternal();
    }

    @Override
    protected void stopMeasurementInternal(long lockDurationMilliseconds, boolean onMeasurementStopped)
    {
        // Unlocks the camera and resets ISO and exposure before the base stops. The parser's
        // late-chunk low-SNR counter is zeroed so it does not carry into the next measurement.
        cameraAdapter.lockWhiteBalance(false);
        cameraAdapter.lockExposure(false);
        cameraAdapter.lockFocus(false);
        cameraAdapter.resetISOAndExposureDuration();
        ResultParserKt.setLateChunkLowSNRCount(0);
        super.stopMeasurementInternal(lockDurationMilliseconds, onMeasurementStopped);
    }

    /**
     * Stops the sink, then removes the links in the order prepare made them. The first failure
     * returns ERROR, leaving the later links connected and the source open.
     */
    @Override
    public AnuraError unprepare()
    {
        if (renderingVideoSink.stop() != AnuraError.Core.OK)
        {
            return AnuraError.Core.ERROR;
        }

        if (cameraSource != null && cameraSource.disconnect(preprocessPipe) != AnuraError.Core.OK)
        {
            return AnuraError.Core.ERROR;
        }

        if (preprocessPipe.disconnect(signalAnalysisPipe) != AnuraError.Core.OK)
        {
            return AnuraError.Core.ERROR;
        }

        if (signalAnalysisPipe.disconnect(faceTrackerPipe) != AnuraError.Core.OK)
        {
            return AnuraError.Core.ERROR;
        }

        if (faceTrackerPipe.disconnect(dfxPipe) != AnuraError.Core.OK)
        {
            return AnuraError.Core.ERROR;
        }

        if (dfxPipe.disconnect(renderingVideoSink) != AnuraError.Core.OK)
        {
            return AnuraError.Core.ERROR;
        }

        updateMeasurementState(MeasurementState.Off);
        try {
            if (cameraSource != null) {
                cameraSource.close();
            }
        } catch (Exception exception) {
            // A failure to close the source is only logged; the source is still dropped and OK is
            // returned.
            AnuLogUtil.e(TAG, "Camera source: " + cameraSource.getName() + " can NOT be closed: " + exception.getMessage());
        }
        // The closed source is dropped, so the next prepare builds and connects a new one.
        cameraSource = null;
        return AnuraError.Core.OK;
    }

    @Override
    public void updateRender(Render render)
    {
        try
        {
            // The old sink is closed and replaced by a new one. On a prepared pipeline the new sink
            // takes the old one's place after dfxPipe and is started.
            renderingVideoSink.close();
        } catch (Exception exception) {
            // A failure to close the old sink is logged and the replacement goes ahead.
            AnuLogUtil.d(TAG, "Closes rendering video sink on error");
        }
        // The result of disconnecting the old sink decides whether the new sink is linked and
        // started.
        boolean prepared = dfxPipe.disconnect(renderingVideoSink) == AnuraError.Core.OK;
        renderingVideoSink = RenderingVideoSink.createRenderingVideoSink("RenderingSink", core, format, render, renderingVideoSinkConfig, this);
        if (prepared && dfxPipe.connect(renderingVideoSink) == AnuraError.Core.OK)
        {
            renderingVideoSink.start();
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T
    {
        // T is inferred as RuntimeException at the call site, so the compiler asks for no throws
        // clause, and the erased cast lets the original throwable propagate unchanged. The
        // declared return type lets callers write throw sneakyThrow(...).
        throw (T) throwable;
    }
}
