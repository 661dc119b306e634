package ai.dordevik.anurasdk.core;

import ai.dordevik.anurasdk.config.CameraConfiguration;
import ai.dordevik.anurasdk.config.Configuration;
import ai.dordevik.anurasdk.core.entity.MeasurementQuestionnaire;
import ai.dordevik.anurasdk.core.internal.MeasurementPipelineImpl;
import ai.dordevik.anurasdk.error.AnuraError;
import ai.dordevik.anurasdk.face.FaceTrackerAdapter;
import ai.dordevik.anurasdk.render.Render;

import android.net.Uri;

import java.util.Map;

/**
 * The `MeasurementPipeline` class represents a pipeline for taking measurements. Use one of the
 * `createMeasurementPipeline` methods to get a `MeasurementPipeline` object.
 * <p>
 * <ul>
 *     <li> Implement the {@link MeasurementPipelineListener} to receive the events of the measurement,
 *     including its partial and final results. </li>
 *     <li> Call {@link #prepare}, then {@link #startMeasurement} to start a measurement. </li>
 *     <li> Call {@link #stopMeasurement} to stop a measurement. </li>
 *     <li> Call {@link #unprepare} when the pipeline is no longer in use. </li>
 * </ul>
 */
public interface MeasurementPipeline extends AutoCloseable {

    /**
     * Sets the pipeline configuration.
     *
     * @param configuration Measurement pipeline configuration that to be set.
     */
    void setConfiguration(Configuration configuration);

    /**
     * @param listener The listener to receive the event callback.
     */
    void setListener(MeasurementPipelineListener listener);

    /**
     * Set the current screen size information.
     *
     * @param screenWidth   the width of the whole screen area.
     * @param screenHeight  the height of the whole screen area.
     * @param previewWidth  the width of the preview.
     * @param previewHeight the height of the preview.
     */
    void setScreenSize(int screenWidth, int screenHeight, int previewWidth, int previewHeight);

    /**
     * Set the video file used as the video input.
     *
     * @param file The {@link Uri} of the video file.
     */
    void setVideoFilePath(Uri file);

    /**
     * Checks whether the measurement should be cancelled.
     *
     * @param currentScore  Current measurement progress
     * @param frames        Number of frames of the measurement
     * @return true if the measurement should be cancelled.
     */
    boolean shouldCancelMeasurement(double currentScore, int frames);

    /**
     * Prepare for the measurements
     *
     * @param allocate  true to allocate resource immediately.
     * @return AnuraError.Core.OK if the measurement pipeline is prepared, otherwise an error code.
     */
    AnuraError prepare(boolean allocate);

    /**
     * Prepare for the measurements
     *
     * @return AnuraError.Core.OK if the measurement pipeline is prepared, otherwise an error code.
     */
    AnuraError prepare();

    /**
     * Unprepare to deallocate the measurement unit
     *
     * @return AnuraError.Core.OK if the measurement pipeline is unprepared, otherwise an error code.
     */
    AnuraError unprepare();

    /**
     * Starts a measurement.
     *
     * @param measurementQuestionnaire The subject questionnaire answers.
     * @param subjectId                An id of the subject for the measurement.
     * @param notes                    Notes for the measurement.
     * @return AnuraError.Core.OK if the measurement is started, otherwise an error code.
     */
    AnuraError startMeasurement(MeasurementQuestionnaire measurementQuestionnaire, String subjectId, String notes);

    /**
     * Starts a measurement.
     *
     * @param measurementQuestionnaire The subject questionnaire answers.
     * @param subjectId                An id of the subject for the measurement.
     * @param notes                    Notes for the measurement.
     * @param pairID                   A pairID used to associate measurements together
     * @return AnuraError.Core.OK if the measurement is started, otherwise an error code.
     */
    AnuraError startMeasurement(MeasurementQuestionnaire measurementQuestionnaire, String subjectId, String notes, String pairID);

    /**
     * @deprecated Deprecated since 2.4.3.
     *
     * Starts a measurement.
     *
     * @param subjectAnswers The subject questionnaire answers as a map.
     * @param subjectId      An id of the subject for the measurement.
     * @param notes          Notes for the measurement.
     * @return AnuraError.Core.OK if the measurement is started, otherwise an error code.
     */
    @Deprecated(since = "2.4.3", forRemoval = true)
    AnuraError startMeasurement(Map<String, String> subjectAnswers, String subjectId, String notes);

    /**
     * @deprecated Deprecated since 2.4.3.
     *
     * Starts a measurement.
     *
     * @param subjectAnswers The subject questionnaire answers as a map.
     * @param subjectId      An id of the subject for the measurement.
     * @param notes          Notes for the measurement.
     * @param pairID         A pairID used to associate measurements together
     * @return AnuraError.Core.OK if the measurement is started, otherwise an error code.
     */
    @Deprecated(since = "2.4.3", forRemoval = true)
    AnuraError startMeasurement(Map<String, String> subjectAnswers, String subjectId, String notes, String pairID);

    /**
     * Stops the measurement process. {@link ai.dordevik.anurasdk.core.MeasurementPipelineListener#onMeasurementStopped()}
     * reports the stopped event.
     *
     * @return AnuraError.Core.OK if the measurement is stopped, otherwise an error code.
     */
    AnuraError stopMeasurement();

    /**
     * @param render  An instance of the render object.
     */
    void updateRender(Render render);

    /**
     * Create camera configuration, helper method to create a camera configuration that selects
     * the camera by its <key>CAMERA_ID</key>.
     *
     * @param core    The core whose context is used.
     * @param cameraId The camera id to be set, or null.
     * @return CameraConfiguration object that holds the selected camera.
     * @deprecated since 2.4.3
     */
    @Deprecated(since = "2.4.3", forRemoval = true)
    static CameraConfiguration buildCameraConfig(Core core, String cameraId) {
        // The value is pasted into the JSON text without escaping, so a quote or backslash in it
        // yields malformed JSON. A null value skips the JSON entirely and passes null, leaving the
        // choice of camera to CameraConfiguration.
        final String config = (cameraId != null)
                ? "{\n" + "   \"CameraAdapter\": {\n" + "    \"CAMERA_ID\": \"" + cameraId + "\"\n" + "    } \n" + "} \n"
                : null;
        // The configuration is built against the core's context, so the core must not be null here
        // even when the camera id is.
        return new CameraConfiguration(core.getContext(), config);
    }

    /**
     * Create MeasurementPipeline object to set up the measurement process.
     *
     * @param core            The object representing an AI engine session.
     * @param measurementDuration Duration of the measurement.
     * @param videoFormat     Pipeline video format.
     * @param params          Measurement parameters.
     * @param defaultRender   Default display surface.
     * @param cameraId        Camera id used for creating the CameraConfiguration object.
     *                        See {@link #buildCameraConfig(Core, String)}.
     * @param adapter         Face tracker adapter used for the measurement process.
     * @param listener        Listen to the measurement event callbacks.
     * @return `MeasurementPipeline` object.
     * @deprecated since 2.4.3
     */
    @Deprecated(since = "2.4.3", forRemoval = true)
    static MeasurementPipeline createMeasurementPipeline(Core core,
                                                         int measurementDuration,
                                                         VideoFormat videoFormat,
                                                         String params,
                                                         Render defaultRender,
                                                         String cameraId,
                                                         FaceTrackerAdapter adapter,
                                                         MeasurementPipelineListener listener) {
        // This overload only turns the camera id into a CameraConfiguration and then behaves
        // exactly like the CameraConfiguration overload below, so both deprecated paths build the
        // same implementation.
        return new MeasurementPipelineImpl(core, measurementDuration, videoFormat, params, defaultRender, MeasurementPipeline.buildCameraConfig(core, cameraId), adapter,listener);
    }

    /**
     * Create MeasurementPipeline object to set up the measurement process.
     *
     * @param core            The object representing an AI engine session.
     * @param measurementDuration Duration of the measurement.
     * @param videoFormat     Pipeline video format.
     * @param params          Measurement parameters.
     * @param defaultRender   Default display surface.
     * @param config          Camera configuration.
     * @param adapter         Face tracker adapter used for the measurement process.
     * @param listener        Listen to the measurement event callbacks.
     * @return `MeasurementPipeline` object.
     * @deprecated since 2.4.3
     */
    @Deprecated(since = "2.4.3", forRemoval = true)
    static MeasurementPipeline createMeasurementPipeline(Core core,
                                                         int measurementDuration,
                                                         VideoFormat videoFormat,
                                                         String params,
                                                         Render defaultRender,
                                                         CameraConfiguration config,
                                                         FaceTrackerAdapter adapter,
                                                         MeasurementPipelineListener listener) {
        // The given configuration is handed over as is, and a null configuration is not replaced
        // by a default here.
        return new MeasurementPipelineImpl(core, measurementDuration, videoFormat, params, defaultRender, config, adapter, listener);
    }

    /**
     * Create MeasurementPipeline object to set up the measurement process.
     *
     * @param core            The object representing an AI engine session.
     * @param measurementDuration Duration of the measurement.
     * @param videoFormat     Pipeline video format.
     * @param params          Measurement parameters.
     * @param defaultRender   Default display surface.
     * @param injectedItems   A map of type string key and Configuration value.
     * @param adapter         Face tracker adapter used for the measurement process.
     * @param listener        Listen to the measurement event callbacks.
     * @return `MeasurementPipeline` object.
     */
    static MeasurementPipeline createMeasurementPipeline(Core core,
                                                         int measurementDuration,
                                                         VideoFormat videoFormat,
                                                         String params,
                                                         Render defaultRender,
                                                         Map<String, Configuration> injectedItems,
                                                         FaceTrackerAdapter adapter,
                                                         MeasurementPipelineListener listener) {

        // Unlike the deprecated overloads, this path takes any set of named configurations rather
        // than a camera configuration only. The map keys are interpreted by the implementation and
        // not checked here.
        return new MeasurementPipelineImpl(core, measurementDuration, videoFormat, params, defaultRender, injectedItems, adapter, listener);
    }

    /**
     * Create MeasurementPipeline object to set up the measurement process.
     *
     * @param core               The object representing an AI engine session.
     * @param measurementDuration Duration of the measurement.
     * @param videoFormat        Pipeline video format.
     * @param templateKey        Measurement parameters as bytes.
     * @param defaultRender      Default display surface.
     * @param injectedItems      A map of type string key and Configuration value.
     * @param faceTrackerAdapter Face tracker adapter used for the measurement process.
     * @param listener           Listen to the measurement event callbacks.
     * @return `MeasurementPipeline` object.
     */
    static MeasurementPipeline createMeasurementPipeline(Core core,
                                                         int measurementDuration,
                                                         VideoFormat videoFormat,
                                                         byte[] templateKey,
                                                         Render defaultRender,
                                                         Map<String, Configuration> injectedItems,
                                                         FaceTrackerAdapter faceTrackerAdapter,
                                                         MeasurementPipelineListener listener) {
        // This overload passes measurement parameters as raw bytes instead of a string; otherwise
        // its arguments match the map-based overload above. The array is passed by reference, so
        // changes made to it after this call may be seen by the pipeline.
        return new MeasurementPipelineImpl(core, measurementDuration, videoFormat, templateKey, defaultRender, injectedItems, faceTrackerAdapter, listener);
    }
}
