package ai.dordevik.anurasdk.core;

import ai.dordevik.anurasdk.camera.CameraAdapter;
import ai.dordevik.anurasdk.core.internal.CameraSourceImpl;
import ai.dordevik.anurasdk.error.AnuraError;

/**
 * The `VideoSource` class is a module that represents a video source providing video data to one or more `VideoPipe`(s) or `VideoSink`(s).
 */
public interface VideoSource extends Module {
    /**
     * Create a new camera `VideoSource`.
     *
     * @param name            Name of the source
     * @param core            Core instance that will be used for the source
     * @param videoFormat     `VideoFormat` instance that this Source provides
     * @param cameraAdapter   `CameraAdapter` instance that the source will capture through
     * @param sourceListener  `VideoSourceListener` that will receive callbacks from
     *                        this instance.
     * @return `VideoSource` instance.
     */
    static VideoSource createCameraSource(String name, Core core, VideoFormat videoFormat, CameraAdapter cameraAdapter, VideoSourceListener sourceListener) {
        // The camera adapter supplies the frames and the listener receives this source's
        // callbacks; neither is checked for null here.
        return new CameraSourceImpl(name, core, videoFormat, cameraAdapter, sourceListener);
    }


    /**
     * This method connects the current `VideoSource` to the specified `VideoPipe`.
     *
     * @param pipe `VideoPipe` being attached to the source.
     * @return `AnuraError.Core.OK` if the connection succeeds, error code otherwise.
     */
    AnuraError connect(VideoPipe pipe);

    /**
     * This method connects the current `VideoSource` to the specified `VideoSink`.
     *
     * @param sink `VideoSink` being attached to the source.
     * @return `AnuraError.Core.OK` if the connection succeeds, error code otherwise.
     */
    AnuraError connect(VideoSink sink);

    /**
     * This method disconnects the current  `VideoSource` from the specified module (sink/pipe).
     *
     * @param module Module `VideoSink` or `VideoPipe` being detached from the current source.
     * @return `AnuraError.Core.OK` if the disconnection succeeds, error code otherwise.
     */
    AnuraError disconnect(Module module);
}
