package ai.dordevik.anurasdk.core;

import ai.dordevik.anurasdk.core.result.MeasurementResults;
import ai.dordevik.anurasdk.core.states.MeasurementState;
import ai.dordevik.anurasdk.error.AnuraError;
import ai.dordevik.anurasdk.utils.DCResult;
import ai.dordevik.dfx.ChunkPayload;
import ai.dordevik.dfx.ConstraintResult;

import androidx.lifecycle.LiveData;

import java.util.Map;

/**
 * Callbacks of the measurement pipeline. All methods have empty default implementations.
 */
public interface MeasurementPipelineListener {

    /**
     * Light parameters callback.
     *
     * @param result               The result of the current measurement.
     * @param iso                  The camera's ISO.
     * @param maxIso               The upper end of the camera's ISO range.
     * @param exposureDuration     The camera's exposure duration.
     * @param exposureCompensation The camera's auto-exposure compensation.
     * @param qualityRating        The frame's optical quality rating.
     */
    default void onMeasurementLightParam(DCResult result, int iso, int maxIso, long exposureDuration, int exposureCompensation, float qualityRating) {
    }

    /**
     * Face detection callback.
     *
     * @param isDetected Indicates whether the face is detected.
     */
    default void onMeasurementFaceDetected(boolean isDetected) {
    }

    /**
     * Histogram callback.
     *
     * @param regionCenters x, y pairs of the face regions' centres.
     * @param histograms The face regions' histograms, one after another.
     */
    default void onHistogramReceived(float[] regionCenters, float[] histograms) {
    }

    /**
     * Camera frame rate callback.
     *
     * @param frameRate The frame rate.
     */
    default void onCameraFrameRate(float frameRate) {
    }

    /**
     * FaceTracker frame rate callback.
     *
     * @param frameRate The frame rate.
     */
    default void onFaceTrackerFrameRate(float frameRate) {
    }

    /**
     * Constraints callback.
     *
     * @param isSatisfied     Indicates whether the constraints for a measurement are fulfilled.
     * @param constraintState The overall constraint status. See {@link ConstraintResult.ConstraintStatus}.
     * @param constraintMap   A map of the constraint names and their states.
     */
    default void onMeasurementConstraint(boolean isSatisfied, ConstraintResult.ConstraintStatus constraintState, Map<String, ConstraintResult.ConstraintStatus> constraintMap) {
    }

    /**
     * Finish Analyzing callback.
     */
    default void onMeasurementFinishAnalyzing() {
    }

    /**
     * This function is deprecated since 2.4.0. Use
     * {@link #onMeasurementPartialResult(ChunkPayload, MeasurementResults)} instead.
     *
     * @param chunkPayload   The payload of the measurement.
     * @param analyzerResult contains the partial results of current measurement.
     */
    @Deprecated(since = "2.4.0", forRemoval = true)
    default void onMeasurementPartialResult(ChunkPayload chunkPayload, AnalyzerResult2 analyzerResult) {
    }

    /**
     * This function is deprecated since 2.4.0. Use
     * {@link #onMeasurementPartialResult(ChunkPayload, MeasurementResults)} instead.
     *
     * @param chunkPayload   The payload of the measurement.
     * @param analyzerResult contains the partial results of current measurement.
     */
    @Deprecated(since = "2.4.0", forRemoval = true)
    default void onMeasurementPartialResult(ChunkPayload chunkPayload, AnalyzerResult analyzerResult) {
    }

    /**
     * Partial result callback.
     *
     * @param chunkPayload   The payload of the measurement.
     * @param analyzerResult contains current partial result of current measurement.
     */
    default void onMeasurementPartialResult(ChunkPayload chunkPayload, MeasurementResults analyzerResult) {
    }

    /**
     * This function is deprecated since 2.4.0. Use
     * {@link #onMeasurementDone(ChunkPayload, MeasurementResults)} instead.
     *
     * @param chunkPayload   The payload of the measurement.
     * @param analyzerResult contains the results of current measurement.
     */
    @Deprecated(since = "2.4.0", forRemoval = true)
    default void onMeasurementDone(ChunkPayload chunkPayload, AnalyzerResult2 analyzerResult) {
    }

    /**
     * This function is deprecated since 2.4.0. Use
     * {@link #onMeasurementDone(ChunkPayload, MeasurementResults)} instead.
     *
     * @param chunkPayload   The payload of the measurement.
     * @param analyzerResult contains the results of current measurement.
     */
    @Deprecated(since = "2.4.0", forRemoval = true)
    default void onMeasurementDone(ChunkPayload chunkPayload, AnalyzerResult analyzerResult) {
    }

    /**
     * Measurement done callback.
     *
     * @param chunkPayload   The payload of the measurement.
     * @param analyzerResult contains the results of current measurement.
     */
    default void onMeasurementDone(ChunkPayload chunkPayload, MeasurementResults analyzerResult) {
    }

    /**
     * Measurement started callback.
     */
    default void onMeasurementStarted() {
    }

    /**
     * Measurement created callback.
     *
     * @param measurementId The identifier for the measurement that created.
     */
    default void onMeasurementCreated(String measurementId) {
    }

    /**
     * Network connection callback.
     *
     * @param isAvailable Indicates whether the network is available.
     */
    default void onNetworkChange(boolean isAvailable) {
    }

    /**
     * Prepared callback.
     */
    default void onMeasurementPrepared() {
    }

    /**
     * Measurement stopped callback.
     */
    default void onMeasurementStopped() {
    }

    /**
     * Error callback.
     *
     * @param error The {@link AnuraError}.
     */
    default void onMeasurementError(AnuraError error) {
    }

    /**
     * Measurement Progress callback.
     *
     * @param currentValue The current measurement progress.
     * @param percent      The progress value of the measurement.
     */
    default void onMeasurementProgress(float currentValue, float percent) {
    }

    /**
     * Preparing callback.
     *
     * @param preparingResult the preparing result. See {@link ai.dordevik.anurasdk.utils.DCResult}.
     */
    default void onMeasurementPreparing(DCResult preparingResult) {
    }

    /**
     * State live data callback.
     *
     * @param measurementState measurement state of the measurement.
     */
    default void onMeasurementStateLiveData(LiveData<MeasurementState> measurementState) {
    }

    /**
     * @deprecated since 2.4.0
     */
    @Deprecated(since = "2.4.0", forRemoval = true)
    default void onAnuraMeasurement() {
    }

}
