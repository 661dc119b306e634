package ai.dordevik.anurasdk.face;

import ai.dordevik.dfx.Face;

import java.util.Map;

/**
 * Receives tracker results; onAnuraApp defaults to a no-op so implementers may ignore it.
 */
public interface FaceTrackerAdapterListener {

    /**
     * Callback function invoked with the number of faces found in a frame
     *
     * @param faceCount Number of faces found
     */
    void onFaceDetected(int faceCount);

    /**
     * Callback function which will be invoked when points have been tracked
     *
     * @param faces : Tracked faces
     */
    void onFacePointsTracked(Map<String, Face> faces);

    /**
     * Empty default keeps existing listeners compiling when they do not override this hook.
     */
    default void onAnuraApp() {

    }
}
