/*
 * Acts as a single FaceTrackerPipeListener that forwards each callback, with its arguments
 * unchanged, to every listener in the inherited map, so one tracker can serve many listeners. The
 * order among listeners follows the concurrent map's iteration and is not set by registration
 * order. An exception thrown by one listener stops delivery to the listeners after it.
 */
package ai.dordevik.anurasdk.core.internal.listeners;

import ai.dordevik.anurasdk.core.FaceTrackerPipeListener;
import ai.dordevik.anurasdk.error.AnuraError;

import java.util.List;
import java.util.Map;

public class FaceTrackerPipeListenerModel extends ListenerModel<FaceTrackerPipeListener> implements
        FaceTrackerPipeListener {

    @Override
    public void onAnuraApp() {
        for (Map.Entry<FaceTrackerPipeListener, Integer> entry : listenerMap.entrySet()) {
            entry.getKey().onAnuraApp();
        }
    }

    @Override
    public void onFaceDetected(List<String> faces) {
        for (Map.Entry<FaceTrackerPipeListener, Integer> entry : listenerMap.entrySet()) {
            entry.getKey().onFaceDetected(faces);
        }
    }

    @Override
    public void onFaceTrackerError(AnuraError error) {
        for (Map.Entry<FaceTrackerPipeListener, Integer> entry : listenerMap.entrySet()) {
            entry.getKey().onFaceTrackerError(error);
        }
    }

    @Override
    public void onLiveness(Map<String, List<LivenessState>> livenessMap) {
        for (Map.Entry<FaceTrackerPipeListener, Integer> entry : listenerMap.entrySet()) {
            entry.getKey().onLiveness(livenessMap);
        }
    }

    @Override
    public void onNoFaceDetected() {
        for (Map.Entry<FaceTrackerPipeListener, Integer> entry : listenerMap.entrySet()) {
            entry.getKey().onNoFaceDetected();
        }
    }
}
