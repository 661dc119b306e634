/*
 * Measures the incoming frame rate as frames pass through, stamps it on each frame, reports it to
 * the listener and then forwards the frame downstream.
 */
package ai.dordevik.anurasdk.core.internal;

import ai.dordevik.anurasdk.config.Configuration;
import ai.dordevik.anurasdk.core.AnuraVideoFrame;
import ai.dordevik.anurasdk.core.Core;
import ai.dordevik.anurasdk.core.VideoFormat;
import ai.dordevik.anurasdk.core.VideoSignalAnalysisListener;

import java.io.IOException;

public class VideoSignalAnalysisPipe extends VideoPipeImpl {
    private static final String TAG = "VideoSignalAnalysisPipe";

    private VideoSignalAnalysisListener listener;
    /**
     * -1 marks that no frame has been seen yet; the first frame's timestamp becomes the reference
     * for every later rate.
     */
    private long firstFrameTimestamp = -1;
    private long frameNumber = 0;

    public VideoSignalAnalysisPipe(String name, Core core, VideoFormat videoFormat, VideoSignalAnalysisListener listener) {
        super(name, core, videoFormat);
        this.listener = listener;
    }

    @Override
    public void close() throws IOException {
        super.close();
    }

    @Override
    public void onFrameReceived(AnuraVideoFrame frame) {
        frameNumber++;
        long currentFrameTimestamp = frame.getTimestamp();

        if(firstFrameTimestamp < 0){
            firstFrameTimestamp = currentFrameTimestamp;
        }

        // Skipped for the first frame and for any frame sharing its timestamp, where the duration
        // would be zero; such frames pass on with no rate set and no listener call.
        if(firstFrameTimestamp != currentFrameTimestamp) {
            long durationNs = currentFrameTimestamp - firstFrameTimestamp;
            // Average rate since the first frame, with timestamps in nanoseconds: 30 intervals after
            // the first frame over 1e9 ns gives 30 fps.
            float framesPerSec = 1000000000.0f * (frameNumber - 1) / durationNs;
            frame.setFrameRate(framesPerSec);
            listener.onFrameRateEvent(frameNumber, framesPerSec, currentFrameTimestamp);
        }

        // The frame is forwarded whether or not a rate was computed.
        super.onFrameReceived(frame);
    }

    @Override
    public Configuration getConfiguration() {
        return null;
    }
}
