/*
 * Callback for frame rate events from pipes made by VideoPipe.createVideoSignalAnalysisPipe.
 */
package ai.dordevik.anurasdk.core;

public interface VideoSignalAnalysisListener {
    /**
     * This is the only abstract method, so a lambda can implement the listener.
     */
    void onFrameRateEvent(long timestamp, float frameRate, long currentFrame);
}
