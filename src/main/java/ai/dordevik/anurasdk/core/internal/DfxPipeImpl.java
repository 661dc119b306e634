/*
 * Runs camera frames through a DFX collector and hands the results to listeners. Each frame
 * becomes a DFX Frame carrying its image, timestamps, gyro readings and faces, then goes through
 * defineRegions, checkConstraints and extractChannels. Frames are processed on the looper of the
 * handler passed to the constructor, or synchronously on the caller's thread when that handler is
 * null. Constraint, quality and chunk results are posted to a separate listener thread, so the
 * collector is used from both threads. Starting, stopping and reconfiguring the collection are
 * queued on the frame thread so they stay in order with frames, and closing goes through both
 * threads so queued work finishes first.
 */
package ai.dordevik.anurasdk.core.internal;

import ai.dordevik.anurasdk.config.DfxPipeConfiguration;
import ai.dordevik.anurasdk.core.AnuraVideoFrame;
import ai.dordevik.anurasdk.core.Core;
import ai.dordevik.anurasdk.core.DfxPipe;
import ai.dordevik.anurasdk.core.DfxPipeListener;
import ai.dordevik.anurasdk.core.VideoFormat;
import ai.dordevik.anurasdk.core.entity.MeasurementQuestionnaire;
import ai.dordevik.anurasdk.core.internal.states.VideoSessionState;
import ai.dordevik.anurasdk.error.AnuraError;
import ai.dordevik.anurasdk.utils.AnuLogUtil;
import ai.dordevik.anurasdk.utils.DCResult;
import ai.dordevik.anurasdk.utils.internal.DCResultImpl;
import ai.dordevik.dfx.ChunkData;
import ai.dordevik.dfx.ChunkPayload;
import ai.dordevik.dfx.Collector;
import ai.dordevik.dfx.ConstraintResult;
import ai.dordevik.dfx.DFXFactory;
import ai.dordevik.dfx.Face;
import ai.dordevik.dfx.FaceAttribute;
import ai.dordevik.dfx.Frame;
import ai.dordevik.dfx.VideoFrame;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.opencv.core.Mat;
import org.opencv.core.Point;

/**
 * Implements Handler.Callback so that messages sent through dfxHandler, which is built with this
 * as its callback, reach handleMessage; the Runnables posted in onFrameReceived run directly and
 * do not pass through it.
 */
public class DfxPipeImpl extends VideoPipeImpl implements DfxPipe, Handler.Callback {

    private static final String TAG = "DfxPipeImpl";
    /**
     *  Constant to process video frame
     */
    private static final int MSG_PROCESS = 0;
    /**
     *  Dfx Configurations
     */
    private final DfxPipeConfiguration configuration;
    /**
     * Dfx collector state
     */
    private Collector.CollectorState collectorState;
    /**
     *  DFX collector instance
     */
    private Collector collector;
    /**
     *  DFX collector maker
     */
    private final DFXFactory dfxFactory;
    /**
     *  Video frame process handler, if it is null, frames are processed synchronously
     */
    private Handler dfxHandler;
    /**
     * Started in the constructor even for synchronous pipes, because listener results are always
     * posted to it; closeInternal ends it with quitSafely.
     */
    private HandlerThread dfxListenerHandlerThread;
    /**
     * Every constraint, frame, quality and chunk callback that process posts runs on this
     * handler's thread, one at a time in the order posted.
     */
    private Handler dfxListenerHandler;
    /**
     * Fans each callback out to every registered internal listener, including the wrappers built
     * in the constructor.
     */
    private DfxPipeListenerModel listenerModel;
    /**
     * Concurrent queue that handleProcess drains one frame per MSG_PROCESS message.
     */
    private Queue<AnuraVideoFrame> frameBuffer;

    /**
     * Constructor: create local collector, set video format and listeners
     *
     * @param name                 pipe name
     * @param core                 Anura core reference
     * @param videoFormat          video format
     * @param dfxFactory           factory used to create the collector
     * @param configPath           configuration path
     * @param handler              video frame callback thread handler, if it is null, frames are processed synchronously
     * @param dfxPipeListeners     data collection follow-up process listeners
     */
    public DfxPipeImpl(String name,
                Core core,
                VideoFormat videoFormat,
                DFXFactory dfxFactory,
                String configPath, Handler handler,
                DfxPipeListener... dfxPipeListeners) {
        super(name, core, videoFormat);
        this.dfxFactory = dfxFactory;
        // Runtime values such as constraint flags, inter-pupil distances and chunk settings are
        // read from this configuration in initialize, updateRuntimeConfig and the start and stop
        // methods.
        configuration = new DfxPipeConfiguration(core.getContext(), configPath);
        listenerModel = new DfxPipeListenerModel();
        frameBuffer = new ConcurrentLinkedQueue<>();
        // When no handler is given, dfxHandler stays null, and that null is what selects
        // synchronous processing in onFrameReceived and runOnDfxThread.
        if (handler != null) {
            // Shares the given handler's looper but uses this class as its callback, so work
            // posted here runs on that thread in posting order.
            this.dfxHandler = new Handler(handler.getLooper(), this);
        }
        this.dfxListenerHandlerThread = new HandlerThread("Anura_DFX_Listener_Handler", 12);
        this.dfxListenerHandlerThread.start();
        this.dfxListenerHandler = new Handler(dfxListenerHandlerThread.getLooper());
        // Null listeners are skipped; every other listener ends up in listenerModel exactly once.
        for (DfxPipeListener listener : dfxPipeListeners) {
            if (listener == null) continue;
            if (!(listener instanceof DfxPipeListenerInternal)) {
                // Adapter that forwards every callback to the public listener except onDfxFrame,
                // which it drops, so only internal listeners receive raw DFX frames.
                DfxPipeListenerInternal internalListener = new DfxPipeListenerInternal() {
                    @Override
                    public void onRegionsToDraw(List<List<Point>> regions) {
                        listener.onRegionsToDraw(regions);
                    }

                    @Override
                    public void onDCValuesReceived(DCResult dcValues) {
                        listener.onDCValuesReceived(dcValues);
                    }

                    @Override
                    public void onConstraintReceived(ConstraintResult.ConstraintStatus overallConstraint, Map<String, ConstraintResult.ConstraintStatus> finerConstraint) {
                        listener.onConstraintReceived(overallConstraint, finerConstraint);
                    }

                    @Override
                    public void onHistogramReceived(List<Point> histogramProperties, float[] histogram) {
                        listener.onHistogramReceived(histogramProperties, histogram);
                    }

                    @Override
                    public void onChunkPayloadReceived(ChunkPayload chunkPayload, Collector collector) {
                        listener.onChunkPayloadReceived(chunkPayload, collector);
                    }

                    @Override
                    public void onQualityMetrics(int qualityRating, List<Float> qualityMetrics, DCResult dcResult) {
                        listener.onQualityMetrics(qualityRating, qualityMetrics, dcResult);
                    }

                    @Override
                    public void onDfxFrame(Frame frame, Collector collector){

                    }
                };

                listenerModel.addListener(internalListener);
            } else {
                listenerModel.addListener((DfxPipeListenerInternal) listener);
            }

        }
        // A collector that cannot be created or configured makes construction fail, so a
        // constructed pipe always starts with a configured collector.
        if (initialize() != AnuraError.Core.OK) {
            throw new IllegalStateException("DFX collector can not be initialized!");
        }


    }

    private void closeInternal() {
        // The collector is closed on the listener thread, by way of the frame thread. Frame tasks
        // already queued, and the listener tasks they post, therefore run before it is closed; the
        // listener thread then ends.
        runOnDfxThread(() -> dfxListenerHandler.post(() -> {
            // Clearing the field makes later start, stop and config calls fail with ERROR instead
            // of using a closed collector.
            if (collector != null) {
                collector.close();
                collector = null;
            }
            // quitSafely lets messages already due on the listener thread run before its looper
            // stops.
            dfxListenerHandlerThread.quitSafely();
        }));
    }

    /**
     * Runs the task on the frame handler thread, or at once when frames are processed synchronously
     * or that thread has already ended.
     */
    private void runOnDfxThread(Runnable task) {
        // post returns false once the looper is quitting; running the task inline in that case
        // keeps close from skipping the collector shutdown.
        if (dfxHandler == null || !dfxHandler.post(task)) {
            task.run();
        }
    }

    /**
     * Writes the questionnaire's health answers to the collector as attributes of the given face;
     * an answer left null is not sent, so the collector keeps whatever it had.
     */
    private void collectMedicalHistory(MeasurementQuestionnaire measurementQuestionnaire, String faceId) {
        if (measurementQuestionnaire.getSmoking() != null) {
            collector.setFaceAttribute(faceId, FaceAttribute.DFX_SMOKER, measurementQuestionnaire.getSmoking());
        }

        if (measurementQuestionnaire.getBloodPressureMedication() != null) {
            collector.setFaceAttribute(faceId, FaceAttribute.DFX_BLOOD_PRESSURE_MEDICATION, measurementQuestionnaire.getBloodPressureMedication());
        }

        if (measurementQuestionnaire.getDiabetes() != null) {
            // The null check is on getDiabetes, but the value sent is getDiabetesFaceValue.
            collector.setFaceAttribute(faceId, FaceAttribute.DFX_DIABETES, measurementQuestionnaire.getDiabetesFaceValue());
        }
    }

    /**
     * Writes age, height, weight and sex to the collector for the given face id, skipping each
     * field that is null.
     */
    private void collectUserProfile(MeasurementQuestionnaire measurementQuestionnaire, String faceId) {

        if (measurementQuestionnaire.getAge() != null) {
            collector.setFaceAttribute(faceId, FaceAttribute.DFX_AGE_YEARS, measurementQuestionnaire.getAge());
        }

        if (measurementQuestionnaire.getHeightInCm() != null) {
            collector.setFaceAttribute(faceId, FaceAttribute.DFX_HEIGHT_CM, measurementQuestionnaire.getHeightInCm());
        }

        if (measurementQuestionnaire.getWeightInKg() != null) {
            collector.setFaceAttribute(faceId, FaceAttribute.DFX_WEIGHT_KG, measurementQuestionnaire.getWeightInKg());
        }

        if (measurementQuestionnaire.getSexAssignedAtBirth() != null) {
            // As with diabetes, the null check uses the raw field and the collector gets the
            // FaceValue form.
            collector.setFaceAttribute(faceId, FaceAttribute.DFX_SEX_ASSIGNED_AT_BIRTH, measurementQuestionnaire.getSexAssignedAtBirthFaceValue());
        }
    }

    /**
     * Convert configuration key to DFX collector key
     *
     * @param runtimeKey configuration runtime key
     * @return DFX collector key
     */
    private String convertToDfxKey(DfxPipeConfiguration.RuntimeKey runtimeKey) {
        // Maps each key to the name the collector expects, e.g. MAX_FACE_MOVEMENT_MM becomes
        // "maxMovement_mm"; MODE and the two chunk keys have no such name and give null, and
        // handleRuntimeConfiguration handles them before any conversion.
        switch (runtimeKey) {
            case BOX_CENTER_X_PCT: {
                return "boxCenterX_pct";
            }
            case BOX_CENTER_Y_PCT: {
                return "boxCenterY_pct";
            }
            case BOX_WIDTH_PCT: {
                return "boxWidth_pct";
            }
            case BOX_HEIGHT_PCT: {
                return "boxHeight_pct";
            }
            case MINIMUM_FRAME_RATE: {
                return "minimumFps";
            }
            case DARK_THRESHOLD: {
                return "threshDark";
            }
            case BRIGHT_THRESHOLD: {
                return "threshBright";
            }
            case BACK_LIGHT_THRESHOLD: {
                return "backLightThresh";
            }
            case BACK_LIGHT_SEARCH_FACTOR: {
                return "backLightSearchMult";
            }
            case BACK_LIGHT_MAX_PIXELS_PCT: {
                return "backLightMaxPixels_pct";
            }
            case MAX_FACE_ROTATE_LR_DEG: {
                return "maxFaceRotLR_deg";
            }
            case MAX_FACE_ROTATE_UD_DEG: {
                return "maxFaceRotUD_deg";
            }
            case MIN_INTER_PUPIL_DIST_PX: {
                return "minInterPupilDist_px";
            }
            case MAX_INTER_PUPIL_DIST_PX: {
                return "maxInterPupilDist_px";
            }
            case MAX_FACE_MOVEMENT_MM: {
                return "maxMovement_mm";
            }
            case FACE_MOVEMENT_WINDOW_MS: {
                return "movementWindow_ms";
            }
            case MAX_EYEBROW_MOVEMENT_MM: {
                return "maxEyebrowMovement_mm";
            }
            case CAMERA_ROTATE_CHUNK_THRESHOLD: {
                return "cameraRot_chunkThresh";
            }
            case CAMERA_ROTATE_WINDOW_THRESHOLD: {
                return "cameraRot_windowThresh";
            }
            case CHECK_MINIMUM_FRAME_RATE: {
                return "checkMinFps";
            }
            case CHECK_FACE_CENTERED: {
                return "checkCentered";
            }
            case CHECK_FACE_DISTANCE: {
                return "checkDistance";
            }
            case CHECK_MAX_FACE_DISTANCE: {
                return "checkMaxDistance";
            }
            case CHECK_FACE_DIRECTION: {
                return "checkFaceDirection";
            }
            case CHECK_LIGHTING: {
                return "checkLighting";
            }
            case CHECK_FACE_MOVEMENT: {
                return "checkMovement";
            }
            case CHECK_BACK_LIGHT: {
                return "checkBackLight";
            }
            case CHECK_CAMERA_MOVEMENT: {
                return "checkCameraMovement";
            }
            case CHECK_EYEBROW_MOVEMENT: {
                return "checkEyebrowMovement";
            }
            case MODE:
            case TOTAL_NUMBER_CHUNKS:
            case DURATION_PER_CHUNK:
            default: {
                return null;
            }
        }
    }

    /**
     * Turns the collector's last error message into a constraint failure for listeners: a message
     * containing "Chunk contained insufficient frames" is reported under "LowFps", and any other
     * under "Error", with an overall status of Error.
     */
    private void getLastErrorMessageAndInformListeners() {
        String error = collector.getLastErrorMessage();
        AnuLogUtil.e(TAG, "Error defining regions: " + error);
        HashMap<String, ConstraintResult.ConstraintStatus> faceConstraints = new HashMap<>();
        if (error.contains("Chunk contained insufficient frames")) {
            faceConstraints.put("LowFps", ConstraintResult.ConstraintStatus.Error);
        } else {
            faceConstraints.put("Error", ConstraintResult.ConstraintStatus.Error);
        }
        // Unlike the other listener callbacks, this one runs on the calling frame thread and is
        // not posted to the listener thread.
        listenerModel.onConstraintReceived(ConstraintResult.ConstraintStatus.Error, faceConstraints);
    }

    /**
     * Checks the frame against the collector's enabled constraints and posts the overall status
     * and the per-constraint map to the listener thread; it always returns OK, so failed
     * constraints never stop a frame from reaching extractChannels.
     */
    private AnuraError handleCheckConstraints(Frame frame) {
        final ConstraintResult constraintResult = collector.checkConstraints(frame);
        dfxListenerHandler.post(() -> listenerModel.onConstraintReceived(constraintResult.status, constraintResult.constraints));
        return AnuraError.Core.OK;
    }

    /**
     * Fetch the collector's chunk data and pass its payload to listeners
     *
     * @return Anura Error Status
     */
    private AnuraError handleChunkData() {
        // Runs on the listener thread, from the task that process posts when a chunk is ready or
        // the collection is completed.
        ChunkData chunkData = collector.getChunkData();
        // A missing chunk is logged and treated as success, so listeners simply receive no payload
        // for it.
        if (chunkData == null) {
            AnuLogUtil.w(TAG, "DFX collector get chunk data returns null!");
            return AnuraError.Core.OK;
        }

        final ChunkPayload chunkPayload = chunkData.getChunkPayload();
        // Listeners get the payload along with the live collector.
        listenerModel.onChunkPayloadReceived(chunkPayload, collector);

        return AnuraError.Core.OK;
    }

    /**
     * Builds the collector's Frame from the camera frame: picks the image and channel order by
     * color format, copies the timestamp and frame number, and adds device attributes and faces;
     * returns null when the collector cannot create the frame.
     */
    private Frame handleFrameCreation(AnuraVideoFrameImpl frame) {
        VideoFrame videoFrame = new VideoFrame();

        if (frame.getVideoFormat().getColorFormat() == VideoFormat.ColorFormat.INFRARED) {
            videoFrame.channelOrder = VideoFrame.ChannelOrder.Infrared;
            List<Mat> matList = new ArrayList<>();
            // For pure infrared input the image is split into channels and only the second one,
            // index 1, is passed on, so the image needs at least two channels.
            org.opencv.core.Core.split(frame.getCvImage(), matList);
            videoFrame.image = matList.get(1);

        } else if (frame.getVideoFormat().getColorFormat() == VideoFormat.ColorFormat.BGR_INFRARED) {
            videoFrame.channelOrder = VideoFrame.ChannelOrder.BGR_Infrared;
            videoFrame.image = frame.getCvImage();
        } else {
            videoFrame.channelOrder = mapColorFormatToChannelOrder(frame.getVideoFormat().getColorFormat());
            videoFrame.image = frame.getCvImage();
        }

        videoFrame.timestamp_ns = frame.getTimestamp();
        videoFrame.number = frame.getFrameNumber();

        Frame dfxFrame;

        // An exception from createFrame is logged and turned into null, which process reports as
        // ERROR.
        try {
            dfxFrame = collector.createFrame(videoFrame);
        } catch (Exception e) {
            AnuLogUtil.e(TAG, "Error creating Frame", e);
            return null;
        }

        if (dfxFrame == null) {

            return null;
        }

        if (videoFrame.channelOrder == VideoFrame.ChannelOrder.BGR_Infrared) {
            // Only combined BGR and infrared frames carry the infrared timestamp, divided by one
            // million before it is stored: 2_500_000_000 becomes 2500.
            dfxFrame.setDeviceAttribute("ir_timestamp", frame.getIrTimestamp() / 1_000_000L);
        }

        // The rotation list must hold at least three values, read as x, y and z.
        List<Float> rotationXYZ = frame.getRotationXYZ();
        dfxFrame.setDeviceAttribute("gyro:x", rotationXYZ.get(0));
        dfxFrame.setDeviceAttribute("gyro:y", rotationXYZ.get(1));
        dfxFrame.setDeviceAttribute("gyro:z", rotationXYZ.get(2));

        // Infrared frames get only the infrared faces, combined frames get the infrared faces
        // followed by the color faces, and every other format gets the color faces only.
        if (frame.getVideoFormat().getColorFormat() == VideoFormat.ColorFormat.INFRARED) {
            for (Map.Entry<String, Face> entry : frame.getIrFaces().entrySet()) {
                dfxFrame.addFace(entry.getValue());
            }
        } else if (frame.getVideoFormat().getColorFormat() == VideoFormat.ColorFormat.BGR_INFRARED) {
            for (Map.Entry<String, Face> entry : frame.getIrFaces().entrySet()) {
                dfxFrame.addFace(entry.getValue());
            }
            for (Map.Entry<String, Face> entry : frame.getFaces().entrySet()) {
                dfxFrame.addFace(entry.getValue());
            }
        } else {
            for (Map.Entry<String, Face> entry : frame.getFaces().entrySet()) {
                dfxFrame.addFace(entry.getValue());
            }
        }

        return dfxFrame;
    }

    /**
     * Handles one MSG_PROCESS message: takes the next buffered frame, processes it if the session
     * is active, and recycles it through core. Sending the next message after each frame lets
     * other work on the same looper run between frames. The loop stops when the buffer is empty or
     * a frame fails to process.
     */
    private void handleProcess() {
        if (frameBuffer.isEmpty()) return;
        AnuraVideoFrame frame = frameBuffer.poll();
        // Frames taken while the session is not active are recycled without being processed, and
        // the loop goes on.
        if (getState() == VideoSessionState.SESSION_ACTIVE) {
            if (process(frame) != AnuraError.Core.OK) {
                //if error preventing next frame
                AnuLogUtil.w(TAG, "Process frame on error, no more frame passed through");
                core.recycleBufferFrame(frame);
                return;
            }
        }
        core.recycleBufferFrame(frame);
        dfxHandler.sendEmptyMessage(MSG_PROCESS);
    }

    /**
     * Handle runtime configurations, then set them to collector
     */
    private void handleRuntimeConfiguration() {
        // A copy of the keys, taken under the map's lock: other threads add parameters meanwhile.
        for (String configName : new ArrayList<>(configuration.getRuntimeConfigs().keySet())) {
            DfxPipeConfiguration.RuntimeKey runtimeKey = configuration.nullableRuntimeValueOf(configName);
            // The collector is checked on every pass because this can run after closeInternal has
            // cleared it.
            if (runtimeKey == null || collector == null) {
                continue;
            }

            if (runtimeKey == DfxPipeConfiguration.RuntimeKey.MODE) {
                continue;
            }

            if (runtimeKey == DfxPipeConfiguration.RuntimeKey.TOTAL_NUMBER_CHUNKS) {
                setNumberOfChunks(configName, runtimeKey);
                continue;
            }

            if (runtimeKey == DfxPipeConfiguration.RuntimeKey.DURATION_PER_CHUNK) {
                setDurationPerChunk(configName, runtimeKey);
                continue;
            }

            if (isMeasurementConstraint(runtimeKey)) {
                setMeasurementConstraints(configName, runtimeKey);
                continue;
            }

            if (isOnOffConstraintConfig(runtimeKey)) {
                setConstraintsConfigFlag(configName, runtimeKey);
                continue;
            }

            String value = configuration.getRuntimeParameterString(runtimeKey);
            boolean success = collector.setConstraintsConfig(convertToDfxKey(runtimeKey), value);
            if (!success) {
                AnuLogUtil.w(TAG, "collector set constraints failed: " + runtimeKey);
                continue;
            }
            AnuLogUtil.d(TAG, "collector set " + configName + " with value: " + value);
        }
    }

    /**
     * Collector start up configuration; fails only if neither startup constraint can be set.
     */
    private AnuraError handleStartUpConfiguration() {
        AnuLogUtil.d(TAG, "handleStartUpConfiguration");

        if (!collector.setConstraintsConfig("chunkMovementThresh_pct", "25") &&
                !collector.setConstraintsConfig("chunkDuration_s", "30")
        ) {
            AnuLogUtil.e(TAG, "DFX collector set startup constraint on error!");
            return AnuraError.Core.ERROR;
        }
        return AnuraError.Core.OK;
    }

    /**
     * Initialize dfx collector
     *
     * @return Anura Error Status
     */
    private AnuraError initialize() {
        // Creates the collector and prepares it for frames: resets it, sets the target FPS from
        // the video format, applies the startup and runtime constraints, and records its state.
        // Any step that fails returns ERROR and the constructor throws.
        collector = dfxFactory.createCollector();
        // A non-empty last error message on either the factory or the new collector counts as
        // failure even when a collector was returned.
        if (collector == null ||
                !dfxFactory.getLastErrorMessage().isEmpty()
                || !collector.getLastErrorMessage().isEmpty()
        ) {
            AnuLogUtil.e(TAG, "DFX factory can NOT create collector, factory error: " + dfxFactory.getLastErrorMessage()
                    + " collector error: " + (collector == null ? "" : collector.getLastErrorMessage()));
            return AnuraError.Core.ERROR;
        }

        collector.resetCollection();
        if (!collector.setTargetFPS(getFormat().getFrequency())) {
            AnuLogUtil.e(TAG, "DFX collector can NOT set fps to: " + getFormat().getFrequency());
            return AnuraError.Core.ERROR;
        }

        AnuraError error = handleStartUpConfiguration();
        if (AnuraError.Core.OK != error) {
            return AnuraError.Core.ERROR;
        }

        // Failures while applying runtime parameters are only logged and do not fail
        // initialization.
        handleRuntimeConfiguration();
        collectorState = collector.getState();
        return AnuraError.Core.OK;
    }

    /**
     * Check if the runtime key is for measurement constraints
     *
     * @param runtimeKey configuration runtime key
     * @return true or false about measurement constraint keys
     */
    private boolean isMeasurementConstraint(DfxPipeConfiguration.RuntimeKey runtimeKey) {
        // These checks are switched with enableConstraint and disableConstraint; the on-off checks
        // below are instead sent through setConstraintsConfig as "1" or "0".
        return runtimeKey == DfxPipeConfiguration.RuntimeKey.CHECK_FACE_CENTERED
                || runtimeKey == DfxPipeConfiguration.RuntimeKey.CHECK_FACE_DISTANCE
                || runtimeKey == DfxPipeConfiguration.RuntimeKey.CHECK_MAX_FACE_DISTANCE
                || runtimeKey == DfxPipeConfiguration.RuntimeKey.CHECK_FACE_DIRECTION
                || runtimeKey == DfxPipeConfiguration.RuntimeKey.CHECK_FACE_MOVEMENT;
    }

    private boolean isOnOffConstraintConfig(DfxPipeConfiguration.RuntimeKey runtimeKey) {
        return runtimeKey == DfxPipeConfiguration.RuntimeKey.CHECK_MINIMUM_FRAME_RATE
                || runtimeKey == DfxPipeConfiguration.RuntimeKey.CHECK_LIGHTING
                || runtimeKey == DfxPipeConfiguration.RuntimeKey.CHECK_BACK_LIGHT
                || runtimeKey == DfxPipeConfiguration.RuntimeKey.CHECK_CAMERA_MOVEMENT
                || runtimeKey == DfxPipeConfiguration.RuntimeKey.CHECK_EYEBROW_MOVEMENT;
    }

    /**
     * Infrared formats never reach here because handleFrameCreation handles them first; RGBA, RGB
     * and BGR map one to one, and every other format becomes BGRA.
     */
    private VideoFrame.ChannelOrder mapColorFormatToChannelOrder(VideoFormat.ColorFormat colorFormat) {
        if (colorFormat == VideoFormat.ColorFormat.RGBA) {
            return VideoFrame.ChannelOrder.RGBA;
        }
        if (colorFormat == VideoFormat.ColorFormat.RGB) {
            return VideoFrame.ChannelOrder.RGB;
        }
        if (colorFormat == VideoFormat.ColorFormat.BGR) {
            return VideoFrame.ChannelOrder.BGR;
        }

        return VideoFrame.ChannelOrder.BGRA;
    }

    /**
     * Adjusts the enabled checks for the measurement itself: face movement limited to 10, the
     * centering check disabled, and the pupil-distance range widened by 15 percent on each side
     * using the configured values. For example, a minimum of 100 and a maximum of 200 become 85.0
     * and 230.0. Starting from the configured values keeps repeated calls from compounding.
     */
    private void modifyConstraintsForMeasurementStart() {
        if (getConfiguration().getRuntimeParameterBoolean(DfxPipeConfiguration.RuntimeKey.CHECK_FACE_MOVEMENT)) {
            collector.setConstraintsConfig(convertToDfxKey(DfxPipeConfiguration.RuntimeKey.MAX_FACE_MOVEMENT_MM), String.valueOf(10f));
        }

        if (getConfiguration().getRuntimeParameterBoolean(DfxPipeConfiguration.RuntimeKey.CHECK_FACE_CENTERED)) {
            collector.disableConstraint(convertToDfxKey(DfxPipeConfiguration.RuntimeKey.CHECK_FACE_CENTERED));
        }

        if (getConfiguration().getRuntimeParameterBoolean(DfxPipeConfiguration.RuntimeKey.CHECK_FACE_DISTANCE)) {
            // Double.parseDouble throws if the configured value is not numeric.
            double originalPixel = Double.parseDouble(getConfiguration().getRuntimeParameterString(DfxPipeConfiguration.RuntimeKey.MIN_INTER_PUPIL_DIST_PX));
            collector.setConstraintsConfig(convertToDfxKey(DfxPipeConfiguration.RuntimeKey.MIN_INTER_PUPIL_DIST_PX),
                    String.valueOf(originalPixel - originalPixel * 0.15));
        }

        if (getConfiguration().getRuntimeParameterBoolean(DfxPipeConfiguration.RuntimeKey.CHECK_MAX_FACE_DISTANCE)) {
            double originalPixel = Double.parseDouble(getConfiguration().getRuntimeParameterString(DfxPipeConfiguration.RuntimeKey.MAX_INTER_PUPIL_DIST_PX));
            collector.setConstraintsConfig(convertToDfxKey(DfxPipeConfiguration.RuntimeKey.MAX_INTER_PUPIL_DIST_PX),
                    String.valueOf(originalPixel + originalPixel * 0.15));
        }
    }

    /**
     * Process video frame by collector
     *
     * @param frame video frame
     * @return Anura Error Status
     */
    private AnuraError process(AnuraVideoFrame frame) {
        // The cast requires frames created as AnuraVideoFrameImpl. Every return path calls
        // frame.release() exactly once, which balances the retain in onFrameReceived.
        AnuraVideoFrameImpl frameImpl = (AnuraVideoFrameImpl) frame;
        // Once the collector has failed or completed, frames are dropped quietly with OK until a
        // reset refreshes the state.
        if (collectorState == Collector.CollectorState.Error || collectorState == Collector.CollectorState.Completed) {
            frame.release();
            return AnuraError.Core.OK;
        }


        if ((null == frame.getCvImage()) || frame.getCvImage().empty()) {
            AnuLogUtil.w(TAG, "frame.getCvImage() == null || frame.getCvImage().empty()");
            frame.release();
            return AnuraError.Core.OK;
        }

        // Frames with no faces of either kind are skipped without error, so the collector only
        // sees frames with faces.
        if (frame.getFaces().isEmpty() && frame.getIrFaces().isEmpty()) {
            frame.release();
            return AnuraError.Core.OK;
        }
        Frame dfxFrame = handleFrameCreation(frameImpl);
        if (dfxFrame == null) {
            AnuLogUtil.e(TAG, "DFX collector can not create frame");
            frame.release();
            return AnuraError.Core.ERROR;
        }

        AnuraError error;
        // The three stages run in order and each runs only if the one before it succeeded;
        // collectorState holds the result of the last stage that ran.
        collectorState = collector.defineRegions(dfxFrame);
        if (collectorState == Collector.CollectorState.Error) {
            AnuLogUtil.e(TAG, "DFX collector defines regions on error!");
            error = AnuraError.Core.ERROR;
        } else {
            error = handleCheckConstraints(dfxFrame);
            if (error != AnuraError.Core.OK) {
                AnuLogUtil.e(TAG, "DFX collector check constraints on error!");
            } else {
                collectorState = collector.extractChannels(dfxFrame);
                if (collectorState == Collector.CollectorState.Error) {
                    AnuLogUtil.e(TAG, "DFX collector extracts channels on error!");
                    error = AnuraError.Core.ERROR;
                }
            }
        }

        // The DFX frame is attached and the quality values are read even when a stage failed, so
        // listeners still get the frame and its metrics.
        frameImpl.setDfxFrame(dfxFrame);
        List<Float> qualityMetrics = dfxFrame.getOpticalQualityMetrics();
        int qualityRating = dfxFrame.getOpticalQualityRating().rating;
        frame.release();

        // Frame and quality callbacks are posted before the chunk task, so on the listener thread
        // they always run first for this frame.
        dfxListenerHandler.post(() -> {
            listenerModel.onDfxFrame(dfxFrame, collector);
            DCResult dcResult = new DCResultImpl(qualityMetrics);
            listenerModel.onQualityMetrics(qualityRating, qualityMetrics, dcResult);
        });

        final AnuraError finalError = error;
        // The state is taken when the task is posted, as a later frame may change it first.
        final Collector.CollectorState finalState = collectorState;
        // Timed from when the task is posted, so the logged time also includes how long the task
        // waited in the listener queue.
        final long startTime = System.currentTimeMillis();
        dfxListenerHandler.post(() -> {
            // Chunk data is fetched only when every stage succeeded and the last state was
            // ChunkReady or Completed.
            if (finalError == AnuraError.Core.OK && (finalState == Collector.CollectorState.ChunkReady || finalState == Collector.CollectorState.Completed)) {
                handleChunkData();
                long endTime = System.currentTimeMillis();
                AnuLogUtil.d(TAG, "DFX get chunk data time: " + (endTime - startTime));
            }
        });
        return error;

    }

    /**
     * Undoes modifyConstraintsForMeasurementStart: face movement goes back to 30, centering is
     * re-enabled, and both pupil distances are set back to their configured values.
     */
    private void resetConstraintsForPreMeasurement() {
        if (getConfiguration().getRuntimeParameterBoolean(DfxPipeConfiguration.RuntimeKey.CHECK_FACE_MOVEMENT)) {
            collector.setConstraintsConfig(convertToDfxKey(DfxPipeConfiguration.RuntimeKey.MAX_FACE_MOVEMENT_MM), String.valueOf(30f));
        }

        if (getConfiguration().getRuntimeParameterBoolean(DfxPipeConfiguration.RuntimeKey.CHECK_FACE_CENTERED)) {
            collector.enableConstraint(convertToDfxKey(DfxPipeConfiguration.RuntimeKey.CHECK_FACE_CENTERED));
        }

        if (getConfiguration().getRuntimeParameterBoolean(DfxPipeConfiguration.RuntimeKey.CHECK_FACE_DISTANCE)) {
            double originalPixel = Double.parseDouble(getConfiguration().getRuntimeParameterString(DfxPipeConfiguration.RuntimeKey.MIN_INTER_PUPIL_DIST_PX));
            collector.setConstraintsConfig(convertToDfxKey(DfxPipeConfiguration.RuntimeKey.MIN_INTER_PUPIL_DIST_PX), String.valueOf(originalPixel));
        }

        if (getConfiguration().getRuntimeParameterBoolean(DfxPipeConfiguration.RuntimeKey.CHECK_MAX_FACE_DISTANCE)) {
            double originalPixel = Double.parseDouble(getConfiguration().getRuntimeParameterString(DfxPipeConfiguration.RuntimeKey.MAX_INTER_PUPIL_DIST_PX));
            collector.setConstraintsConfig(convertToDfxKey(DfxPipeConfiguration.RuntimeKey.MAX_INTER_PUPIL_DIST_PX), String.valueOf(originalPixel));
        }
    }

    /**
     * Sends an on-off check to the collector as "1" when the configured boolean is true and "0"
     * otherwise.
     */
    private void setConstraintsConfigFlag(String configName, DfxPipeConfiguration.RuntimeKey runtimeKey) {
        boolean value = configuration.getRuntimeParameterBoolean(runtimeKey);
        boolean success = collector.setConstraintsConfig(convertToDfxKey(runtimeKey), value ? "1" : "0");
        if (!success) {
            AnuLogUtil.w(TAG, "collector set constraints failed: " + runtimeKey);
            return;
        }
        AnuLogUtil.d(TAG, "collector set " + configName + " with value: " + value);
    }

    /**
     * Passes the configured chunk length in seconds to the collector's dedicated setter; a
     * rejected value is logged and skipped.
     */
    private void setDurationPerChunk(String configName, DfxPipeConfiguration.RuntimeKey runtimeKey) {
        float durationPerChunk = configuration.getRuntimeParameterFloat(runtimeKey);
        boolean success = collector.setChunkDurationSeconds(durationPerChunk);
        if (!success) {
            AnuLogUtil.w(TAG, "collector set chunk duration failed");
            return;
        }
        AnuLogUtil.d(TAG, "collector set " + configName + " with value: " + durationPerChunk);
    }

    /**
     * Turns a measurement check on or off in the collector to match its configured boolean,
     * logging a warning when the collector refuses.
     */
    private void setMeasurementConstraints(String configName, DfxPipeConfiguration.RuntimeKey runtimeKey) {
        boolean value = configuration.getRuntimeParameterBoolean(runtimeKey);
        if (value) {
            boolean success = collector.enableConstraint(convertToDfxKey(runtimeKey));
            if (!success) {
                AnuLogUtil.w(TAG, "collector enable constraints failed: " + runtimeKey);
                return;
            }
            AnuLogUtil.d(TAG, "collector set " + configName + " with value: " + value);

        } else {
            boolean success = collector.disableConstraint(convertToDfxKey(runtimeKey));
            if (!success) {
                AnuLogUtil.w(TAG, "collector disable constraints failed: " + runtimeKey);
                return;
            }
            AnuLogUtil.d(TAG, "collector set " + configName + " with value: " + value);
        }
    }

    /**
     * Passes the configured chunk count to the collector as a long; a rejected value is logged and
     * skipped.
     */
    private void setNumberOfChunks(String configName, DfxPipeConfiguration.RuntimeKey runtimeKey) {
        long numberOfChunks = configuration.getRuntimeParameterLong(runtimeKey);
        boolean success = collector.setNumberChunks(numberOfChunks);
        if (!success) {
            AnuLogUtil.w(TAG, "collector set number chunks failed");
            return;
        }
        AnuLogUtil.d(TAG, "collector set " + configName + " with value: " + numberOfChunks);
    }

    @Override
    public void close() throws IOException {
        // The base class is closed first; the collector is then closed only after the frame and
        // listener queues have drained.
        super.close();
        closeInternal();
    }

    /**
     * Handle non-UI thread messages.
     *
     * @param msg the message to be handled
     * @return true if the message is handled, otherwise false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Only MSG_PROCESS is handled; returning false for anything else lets the Handler deal
        // with the message itself.
        switch (msg.what) {
            case (MSG_PROCESS): {
                handleProcess();
                return true;
            }
        }
        return false;
    }

    /**
     * Frame available, process video frame in the dfx handler or synchronously if there is none
     *
     * @param frame video frames
     */
    @Override
    public void onFrameReceived(AnuraVideoFrame frame) {
        // Handler mode: frames that arrive while the session is inactive are dropped and not
        // passed on to the base class.
        if (dfxHandler != null) {
           if (getState() != VideoSessionState.SESSION_ACTIVE) {
               return;
           }

            // The extra reference keeps the frame alive until the posted task runs; that task then
            // releases it through process or directly.
            frame.retain();

            dfxHandler.post(() -> {
                // The session state is checked again because it can change before the posted task
                // runs.
                if (getState() == VideoSessionState.SESSION_ACTIVE) {
                    AnuraError error = process(frame);
                    if (error != AnuraError.Core.OK) {
                        // A processing error is reported to listeners from the frame thread and
                        // does not stop later frames.
                        getLastErrorMessageAndInformListeners();
                    }
                } else {
                    frame.release();
                }
            });


        } else {
            if (getState() == VideoSessionState.SESSION_ACTIVE) {
                // In synchronous mode a processing error keeps the frame from being passed on to
                // the base class.
                if (process(frame) != AnuraError.Core.OK) {
                    return;
                }
            }
        }

        // In handler mode this runs right after posting, before the frame has been processed.
        super.onFrameReceived(frame);
    }

    @Override
    public void sessionStarted(String invokerInfo) {
        // Each new session starts from a reset collector, and its state is refreshed so process
        // accepts frames again after a Completed or Error state.
        collector.resetCollection();
        collectorState = collector.getState();
        super.sessionStarted(invokerInfo);
    }

    @Override
    public void sessionStopped(String invokerInfo, boolean forced) {
        super.sessionStopped(invokerInfo, forced);
    }

    @Override
    public AnuraError startCollect(Map<String, String> payload) {
        if (collector == null) {
            AnuLogUtil.e(TAG, "Can not start collecting without collector");
            return AnuraError.Core.ERROR;
        }
        // Properties, constraint changes and startCollection run on the frame handler thread, in
        // order with frame processing (at once without a handler). With a handler, the method
        // returns OK before any of that work has run.
        runOnDfxThread(() -> {

            // Payload entries become collector properties before startCollection is called, so
            // they are in place when the collection starts.
            for (Map.Entry<String, String> entry : payload.entrySet()) {
                AnuLogUtil.d(TAG, "Payload properties: " + entry.getKey() + "-" + entry.getValue());
                collector.setProperty(entry.getKey(), entry.getValue());
            }
            modifyConstraintsForMeasurementStart();

            // The state returned here decides whether process keeps passing frames to the
            // collector.
            collectorState = collector.startCollection();
        });
        return AnuraError.Core.OK;
    }

    @Override
    public AnuraError startCollect(MeasurementQuestionnaire measurementQuestionnaire) {
        if (collector == null) {
            AnuLogUtil.e(TAG, "Can not start collecting without collector");
            return AnuraError.Core.ERROR;
        }
        AnuLogUtil.d(TAG, "measurementQuestionnaire=" + measurementQuestionnaire);
        runOnDfxThread(() -> {
            // The profile and health answers are both stored against face id "1".
            collectUserProfile(measurementQuestionnaire, "1");
            collectMedicalHistory(measurementQuestionnaire, "1");

            // Optional properties are sent the same way as the payload in the other overload, and
            // are skipped when there are none.
            if (measurementQuestionnaire.getOptionalProperties() != null) {
                Map<String, String> payload = measurementQuestionnaire.getOptionalProperties();
                for (Map.Entry<String, String> entry : payload.entrySet()) {
                    AnuLogUtil.d(TAG, "Payload properties: " + entry.getKey() + "-" + entry.getValue());
                    collector.setProperty(entry.getKey(), entry.getValue());
                }
            }
            modifyConstraintsForMeasurementStart();

            collectorState = collector.startCollection();
        });
        return AnuraError.Core.OK;
    }

    @Override
    public AnuraError stopCollect() {
        if (collector == null) {
            AnuLogUtil.e(TAG, "Can not stop collecting collector may be closed");
            return AnuraError.Core.ERROR;
        }
        runOnDfxThread(() -> {
            // Stopping, resetting and reading the state happen together on the frame thread, so no
            // frame runs in between with the old state.
            collector.stopCollection();
            collector.resetCollection(); // rewind the states to initial ones
            collectorState = collector.getState(); // and make sure the collector is ready

            // Restores the pre-measurement checks so framing feedback uses the normal limits
            // again.
            resetConstraintsForPreMeasurement();
            AnuLogUtil.e(TAG, "Dfx collector state reset: " + collectorState.name());
        });
        return AnuraError.Core.OK;
    }

    /**
     * Apply runtime configuration to collector
     *
     * @return Anura Error Status
     */
    @Override
    public AnuraError updateRuntimeConfig() {
        if (collector == null) {
            AnuLogUtil.e(TAG, "Can not set constraints without collector");
            return AnuraError.Core.ERROR;
        }

        // The configuration is re-applied on the frame handler thread (at once without a handler).
        // With a handler, the returned OK only means the work was queued.
        runOnDfxThread(this::handleRuntimeConfiguration);
        return AnuraError.Core.OK;
    }

    /**
     * Get configuration of this pipe
     *
     * @return this pipe configuration
     */
    @Override
    public DfxPipeConfiguration getConfiguration() {
        // The same configuration instance is used by this pipe, so its values take effect at the
        // next updateRuntimeConfig or at collection start and stop.
        return configuration;
    }


}
