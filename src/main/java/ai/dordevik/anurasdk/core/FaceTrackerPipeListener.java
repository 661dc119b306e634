/*
 * Callbacks from a face tracker for detected faces, no faces, liveness and errors, all with empty
 * defaults.
 */
package ai.dordevik.anurasdk.core;

import ai.dordevik.anurasdk.error.AnuraError;

import java.util.List;
import java.util.Map;

/**
 * The interface used for Listeners of FaceTrackerPipe messages.
 */
public interface FaceTrackerPipeListener {
    enum LivenessState {
        BLINK,
        SMILE,
        BROW
    };

    default void onFaceDetected(List<String> faceIds) {
    }

    default void onNoFaceDetected() {
    }

    /**
     * Maps each string key to the list of LivenessState values reported for it.
     */
    default void onLiveness(Map<String, List<LivenessState>> livenessMap) {
    }

    default void onAnuraApp() {
    }

    default void onFaceTrackerError(AnuraError error) {
    }
}
