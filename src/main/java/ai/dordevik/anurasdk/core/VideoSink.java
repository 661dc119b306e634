package ai.dordevik.anurasdk.core;

import ai.dordevik.anurasdk.core.internal.DumpVideoSink;
import ai.dordevik.anurasdk.error.AnuraError;

/**
 * The `VideoSink` class represents a video sink connected to a `VideoSource` or `VideoPipe` consuming video provided by the source.
 */
public interface VideoSink extends Module {
    /**
     * Creates a new dump `VideoSink` with the specified `name`, `core` and `videoFormat`.
     * <pre>{@code
     * VideoSink sink = VideoSink.createDumpVideoSink("sink", core, new VideoFormat(VideoFormat.VideoCodec.RAW, VideoFormat.ColorFormat.RGB, frequency, height, width));
     * }</pre>
     *
     * @param name          Name of the sink
     * @param core          Core instance that will be used for the sink
     * @param videoFormat   `VideoFormat` of the sink
     * @return              Dump video sink
     */
    static VideoSink createDumpVideoSink(String name, Core core, VideoFormat videoFormat) {
        // This sink receives the source's video format; give it the same format as the source it
        // will be connected to.
        return new DumpVideoSink(name, core, videoFormat);
    }

    /**
     * Starts the current `VideoSink`.
     *
     * @return `AnuraError.Core.OK` if no error occurs, error code otherwise.
     */
    AnuraError start();

    /**
     * Stops the current `VideoSink`.
     *
     * @return `AnuraError.Core.OK` if no error occurs, error code otherwise.
     */
    AnuraError stop();
}
