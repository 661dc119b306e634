package ai.dordevik.anurasdk.core;

import ai.dordevik.anurasdk.core.internal.FaceTrackerPipeImpl;
import ai.dordevik.anurasdk.core.internal.PreprocessPipeImpl;
import ai.dordevik.anurasdk.core.internal.VideoSignalAnalysisPipe;
import ai.dordevik.anurasdk.face.FaceTrackerAdapter;

/**
 * The `VideoPipe` class represents a video source that can be connected after another source and
 * provides video data to other `VideoPipe` or `VideoSink` objects.
 * <p>
 * Example:
 * <pre>{@code
 * VideoPipe faceTrackerPipe = VideoPipe.createFaceTrackerPipe("faceTracker", core, videoFormatTracker, faceTrackerAdapter);
 * }</pre>
 */
public interface VideoPipe extends VideoSource {

    /**
     * `createFaceTrackerPipe` creates a face tracker `VideoPipe`.
     *
     * @param name          name of the pipe
     * @param core          `Core` instance that will be used for the pipe
     * @param videoFormat   `VideoFormat` of the pipe
     * @param adapter       `FaceTrackerAdapter` used by the pipe
     * @return `VideoPipe`
     */
    static VideoPipe createFaceTrackerPipe(String name, Core core, VideoFormat videoFormat, FaceTrackerAdapter adapter) {
        // No listeners are attached here; use the varargs overload to register them.
        return new FaceTrackerPipeImpl(name, core, videoFormat, adapter);
    }

    /**
     * `createFaceTrackerPipe` creates a face tracker `VideoPipe` with listeners.
     *
     * @param name          name of the pipe
     * @param core          `Core` instance that will be used for the pipe
     * @param videoFormat   `VideoFormat` of the pipe
     * @param adapter       `FaceTrackerAdapter` used by the pipe
     * @param listener      An array of FaceTrackerPipeListeners
     * @return `VideoPipe`
     */
    static VideoPipe createFaceTrackerPipe(String name, Core core, VideoFormat videoFormat, FaceTrackerAdapter adapter, FaceTrackerPipeListener... listener) {
        // The listener array is passed on as given, and an empty varargs call passes a zero-length
        // array, not null.
        return new FaceTrackerPipeImpl(name, core, videoFormat, adapter, listener);
    }

    /**
     * `createPreprocessPipe` creates a preprocessing `VideoPipe`.
     *
     * @param name          name of the pipe
     * @param core          `Core` instance that will be used for the pipe
     * @param videoFormat   `VideoFormat` of the pipe
     * @return `VideoPipe`
     */
    static VideoPipe createPreprocessPipe(String name, Core core, VideoFormat videoFormat) {
        // Only a name, core and format are taken; this pipe accepts no adapter and no listener.
        return new PreprocessPipeImpl(name, core, videoFormat);
    }

    /**
     * `createVideoSignalAnalysisPipe` creates a `VideoPipe` that reports frame rate events to the listener.
     *
     * @param name          name of the pipe
     * @param core          `Core` instance that will be used for the pipe
     * @param videoFormat   `VideoFormat` of the pipe
     * @param listener      Listener of the frame rate events
     * @return `VideoPipe`
     */
    static VideoPipe createVideoSignalAnalysisPipe(String name, Core core, VideoFormat videoFormat, VideoSignalAnalysisListener listener) {
        // Frame rate events from this pipe go only to the listener given here, with no way to add
        // more.
        return new VideoSignalAnalysisPipe(name, core, videoFormat, listener);
    }

    /**
     * Reset Pipe state to default
     */
    default void resetState() {
    }
}
