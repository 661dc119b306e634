package ai.dordevik.anurasdk.core;

import ai.dordevik.anurasdk.config.RenderingVideoSinkConfig;
import ai.dordevik.anurasdk.core.internal.RenderingVideoSinkImpl;
import ai.dordevik.anurasdk.render.Render;

import java.util.Map;

/**
 * The `RenderingVideoSink` class represents a video sink that renders the video data with a `Render`.
 */
public interface RenderingVideoSink extends VideoSink, DfxPipeListener {
    /**
     * Creates a RenderingVideoSink with the required name, format and render
     * <pre>{@code
     * RenderingVideoSink videoSinkPreproc = RenderingVideoSink.createRenderingVideoSink("SinkPreprocess", core, new VideoFormat(RGB, 30, height, width), render);
     * }</pre>
     *
     * @param pipelineName Name of the module
     * @param core         Core instance that will be used for the module
     * @param format       Sink video format
     * @param defaultRender An instance of `Render` used to render video
     * @return `RenderingVideoSink` instance.
     */
    static RenderingVideoSink createRenderingVideoSink(String pipelineName, Core core, VideoFormat format, Render defaultRender) {
        // This form has no listener and no explicit configuration; the implementation chooses the
        // defaults.
        return new RenderingVideoSinkImpl(pipelineName, core, format, defaultRender);
    }

    /**
     * Creates a RenderingVideoSink with the required name, format, render and listener
     * <pre>{@code
     * RenderingVideoSink videoSinkPreproc = RenderingVideoSink.createRenderingVideoSink("SinkPreprocess", core, new VideoFormat(RGB, 30, height, width), render, renderSinkListener);
     * }</pre>
     *
     * @param pipelineName Name of the module
     * @param core         Core instance that will be used for the module
     * @param format       Sink video format
     * @param renderer     An instance of `Render` used to render video
     * @param listener     An instance of `RenderingVideoSinkListener` used to receive callbacks from the `RenderingVideoSink`
     * @return `RenderingVideoSink` instance.
     */
    static RenderingVideoSink createRenderingVideoSink(String pipelineName, Core core, VideoFormat format, Render renderer, RenderingVideoSinkListener listener) {
        // The null fills the slot that holds the default render in the four-argument form, so only
        // the renderer passed here is used. Argument order differs between constructors, so keep
        // each overload matched to its own constructor.
        return new RenderingVideoSinkImpl(pipelineName, core, format, null, renderer, listener);
    }

    /**
     * Creates a RenderingVideoSink with the required name, format, render, configuration
     * and listener
     * <pre>{@code
     * RenderingVideoSink videoSinkPreproc = RenderingVideoSink.createRenderingVideoSink("SinkPreprocess", core, new VideoFormat(RGB, 30, height, width), render, configuration, renderSinkListener);
     * }</pre>
     *
     * @param pipelineName Name of the module
     * @param core         Core instance that will be used for the module
     * @param format       Sink video format
     * @param renderer     An instance of `Render` used to render video
     * @param configuration A `RenderingVideoSinkConfig` instance that contains the configuration of the module.
     * @param listener     An instance of `RenderingVideoSinkListener` used to receive callbacks from
     *                     the `RenderingVideoSink`.
     * @return  `RenderingVideoSink` instance.
     */
    static RenderingVideoSink createRenderingVideoSink(String pipelineName, Core core,
                                                       VideoFormat format,
                                                       Render renderer,
                                                       RenderingVideoSinkConfig configuration,
                                                       RenderingVideoSinkListener listener) {
        // Configuration comes last in this constructor call even though it comes before the
        // listener in this method's parameters. Do not reorder these arguments to match the
        // signature.
        return new RenderingVideoSinkImpl(pipelineName, core, format, renderer, listener, configuration);
    }

    /**
     * Creates a {@link RenderingVideoSink} with listeners attached to render instances
     *
     * @param pipelineName Name of the module
     * @param core         Core instance that will be used for the module
     * @param format       Sink video format
     * @param renderSinkListenerMap A map of listeners attached to a render instance
     * @return `RenderingVideoSink` instance.
     */
    static RenderingVideoSink createRenderingVideoSink(String pipelineName, Core core,
                                                       VideoFormat format,
                                                       Map<Render, RenderingVideoSinkListener> renderSinkListenerMap) {
        // The null again fills the default render slot; each render in the map is paired with the
        // listener that receives that render's callbacks.
        return new RenderingVideoSinkImpl(pipelineName, core, format, null, renderSinkListenerMap);
    }



}
