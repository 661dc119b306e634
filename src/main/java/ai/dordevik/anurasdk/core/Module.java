package ai.dordevik.anurasdk.core;

import ai.dordevik.anurasdk.config.Configuration;

/**
 * `Module` interface represents modules that could be chained together to form a video processing pipeline.
 * <p>
 * * `name`: a string that identifies the module.
 * * `format`: a `VideoFormat` instance that identifies the video format of the module.
 * * `configuration`: a `Configuration` instance that contains the configuration of the module.
 */
public interface Module extends AutoCloseable {
    /**
     * @return Name of the module
     */
    String getName();

    /**
     * @return Format of the module
     */
    VideoFormat getFormat();

    /**
     * @return Configuration that associated with this module
     */
    Configuration getConfiguration();
}
