/*
 * Base for video sources that keep a set of connected modules keyed by name and pass frames out to
 * them. Every connect goes through one private check that rejects duplicate names, modules that
 * are not OutputListeners, and unsupported formats; a module that passes is registered and then
 * told it is connected. Session callbacks from InputListener set the state that
 * notifyFrameAvailable reads. Frames reach modules only while the session is active and at least
 * one module is connected; otherwise they go back to the core for recycling. Subclasses feed
 * frames in by calling notifyFrameAvailable.
 */
package ai.dordevik.anurasdk.core.internal;

import ai.dordevik.anurasdk.core.AnuraVideoFrame;
import ai.dordevik.anurasdk.core.Core;
import ai.dordevik.anurasdk.core.VideoFormat;
import ai.dordevik.anurasdk.core.VideoPipe;
import ai.dordevik.anurasdk.core.VideoSink;
import ai.dordevik.anurasdk.core.VideoSource;
import ai.dordevik.anurasdk.core.internal.listeners.InputListener;
import ai.dordevik.anurasdk.core.internal.listeners.OutputListener;
import ai.dordevik.anurasdk.core.internal.states.VideoSessionState;
import ai.dordevik.anurasdk.error.AnuraError;
import ai.dordevik.anurasdk.utils.AnuLogUtil;

import android.os.Handler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class VideoSourceImpl implements VideoSource, InputListener {
    private final static String TAG = VideoSourceImpl.class.getSimpleName();
    /**
     * Keyed by module name, so two modules with the same name cannot both be connected to one
     * source.
     */
    private final Map<String, OutputListener> connectedModules;
    private String name;
    protected VideoFormat format;
    protected Core core;
    /**
     * Null until the first session callback, and notifyFrameAvailable treats null as inactive.
     */
    protected VideoSessionState state;
    protected Handler handler;

    protected VideoSourceImpl(String name, Core core, VideoFormat format) {
        this.name = name;
        this.format = format;
        this.core = core;
        // Worker handler taken from the core; close empties its queue.
        this.handler = core.getWorkerHandler();
        this.connectedModules = new HashMap<>();
    }

    @Override
    public void close() throws IOException {
        this.core = null;
        // With a null token, Android removes every pending callback and message on this handler,
        // including any queued by other users of the same core handler.
        this.handler.removeCallbacksAndMessages(null);
    }

    private AnuraError connectInternal(ai.dordevik.anurasdk.core.Module model) {
        // Checks run in this order: duplicate name, OutputListener type, then format. The module
        // is stored and notified only if all three pass, and each failure returns ERROR.
        if (connectedModules.containsKey(model.getName())) {
            AnuLogUtil.e(TAG, "The module with name: " + model.getName() + " is already " + "connected");
            return AnuraError.Core.ERROR;
        } else if (!(model instanceof OutputListener)) {
            return AnuraError.Core.ERROR;
        }
        if (!isFormatSupported(model.getFormat())) {
            AnuLogUtil.e(TAG, "The module " + model.getName() + " being connected is not in " + "good format");
            return AnuraError.Core.ERROR;
        }
        // Stored before notifying, so the module is already registered when its outputConnected
        // callback runs.
        connectedModules.put(model.getName(), (OutputListener) model);
        notifyConnected((OutputListener) model);
        return AnuraError.Core.OK;
    }

    private AnuraError disconnectInternal(ai.dordevik.anurasdk.core.Module model) {
        if (!connectedModules.containsKey(model.getName())) {
            AnuLogUtil.e(TAG, "The module with name: " + model.getName() + " has not been " + "connected");
            return AnuraError.Core.ERROR;
        }
        // Any disconnect marks the whole source inactive, even if other modules stay connected, so
        // frames are recycled rather than forwarded until sessionStarted runs again.
        state = VideoSessionState.SESSION_INACTIVE;
        // The map's remove returns the stored listener, and that is the instance that gets
        // notified.
        notifyDisconnected(connectedModules.remove(model.getName()));
        return AnuraError.Core.OK;
    }

    @Override
    public AnuraError connect(VideoSink sink) {
        return connectInternal(sink);
    }

    @Override
    public AnuraError connect(VideoPipe pipe) {
        return connectInternal(pipe);
    }

    @Override
    public AnuraError disconnect(ai.dordevik.anurasdk.core.Module model) {
        return disconnectInternal(model);
    }

    @Override
    public VideoFormat getFormat() {
        return format;
    }

    @Override
    public String getName() {
        return name;
    }

    VideoSessionState getState() {
        return state;
    }

    /**
     * INFRARED, BGRA and BGR_INFRARED sources match by colour alone and ignore frequency; for
     * example, a BGRA source accepts a BGR_INFRARED or BGRA module but rejects INFRARED. Any other
     * source colour needs both equal colour and equal frequency.
     */
    protected boolean isFormatSupported(VideoFormat compareFormat) {
        if (format.getColorFormat() == VideoFormat.ColorFormat.INFRARED) {
            return compareFormat.getColorFormat() == VideoFormat.ColorFormat.INFRARED ||
                    compareFormat.getColorFormat() == VideoFormat.ColorFormat.BGR_INFRARED;
        }

        if (format.getColorFormat() == VideoFormat.ColorFormat.BGRA) {
            return compareFormat.getColorFormat() == VideoFormat.ColorFormat.BGR_INFRARED ||
                    compareFormat.getColorFormat() == VideoFormat.ColorFormat.BGRA;
        }

        if (format.getColorFormat() == VideoFormat.ColorFormat.BGR_INFRARED) {
            return compareFormat.getColorFormat() == VideoFormat.ColorFormat.INFRARED ||
                    compareFormat.getColorFormat() == VideoFormat.ColorFormat.BGRA ||
                    compareFormat.getColorFormat() == VideoFormat.ColorFormat.BGR_INFRARED;
        }

        return (format.getColorFormat() == compareFormat.getColorFormat()) &&
                (format.getFrequency() == compareFormat.getFrequency());
    }

    protected void notifyConnected(OutputListener outputListener) {
        outputListener.outputConnected(this);
    }

    protected void notifyDisconnected(OutputListener outputListener) {
        outputListener.outputDisconnected(getName());
    }

    protected void notifyFrameAvailable(AnuraVideoFrame frame) {
        // The same frame object goes to every module in map order and is not recycled here; it is
        // recycled only on the inactive or no-module path.
        if (state == VideoSessionState.SESSION_ACTIVE && !connectedModules.isEmpty()) {
            for (OutputListener outputListener : connectedModules.values()) {
                outputListener.onFrameReceived(frame);
            }
        } else {
            core.recycleFrame(frame);
        }
    }

    @Override
    public void sessionStarted(String invokerInfo) {
        AnuLogUtil.d(TAG, this.getName() + " session started invoked by: " + invokerInfo);
        this.state = VideoSessionState.SESSION_ACTIVE;
    }

    @Override
    public void sessionStopped(String invokerInfo, boolean forced) {
        AnuLogUtil.d(TAG, "Session of " + this.name + " stopped invoked by: " + invokerInfo);
        this.state = VideoSessionState.SESSION_INACTIVE;
    }
}
