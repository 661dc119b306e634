package ai.dordevik.anurasdk.core.internal.listeners;

import ai.dordevik.anurasdk.core.AnuraVideoFrame;
import ai.dordevik.anurasdk.core.internal.VideoSourceImpl;

/**
 * Callbacks a module receives from a source it is connected to. All of them default to doing
 * nothing.
 */
public interface OutputListener {

    /**
     * Method is called when the module has been connected to a source.
     *
     * @param videoSource connected video source.
     */
    default void outputConnected(VideoSourceImpl videoSource) {
    }

    /**
     * Method is called when the module has been disconnected from a source.
     *
     * @param videoSourceName Source name.
     */
    default void outputDisconnected(String videoSourceName) {
    }

    /**
     * When a frame is received into this Module.
     *
     * @param frame received frame in VideoSource the model is connected to.
     */
    default void onFrameReceived(AnuraVideoFrame frame) {
    }

}
