/*
 * Base for consumers at the end of a chain: it tracks one connected source and the sink's own
 * session state, and start and stop drive that state. startInternal succeeds only when a source is
 * connected, the sink is inactive and the source is not yet active. It then marks the sink active
 * and calls sessionStarted on the source with the sink's name. stopInternal needs the mirror
 * conditions and calls sessionStopped. Each failed check logs and returns AnuraError.Core.ERROR
 * without changing state.
 */
package ai.dordevik.anurasdk.core.internal;

import ai.dordevik.anurasdk.core.Core;
import ai.dordevik.anurasdk.core.VideoFormat;
import ai.dordevik.anurasdk.core.VideoSink;
import ai.dordevik.anurasdk.core.internal.listeners.OutputListener;
import ai.dordevik.anurasdk.core.internal.states.VideoSessionState;
import ai.dordevik.anurasdk.error.AnuraError;
import ai.dordevik.anurasdk.error.AnuraRuntimeError;
import ai.dordevik.anurasdk.utils.AnuLogUtil;

import android.os.Handler;

/**
 * Abstract implementation of {@link VideoSink}
 */
public abstract class VideoSinkImpl implements VideoSink, OutputListener {
    private static final String TAG = VideoSinkImpl.class.getSimpleName();

    private String name;
    private VideoFormat format;
    protected Core core;
    /**
     * Taken from the core's worker handler at construction.
     */
    protected Handler handler;

    protected VideoSourceImpl connectedSource;
    protected VideoSessionState state;

    protected VideoSinkImpl(String name, Core core, VideoFormat format) {
        this.name = name;
        this.core = core;
        this.format = format;
        this.handler = core.getWorkerHandler();
        state = VideoSessionState.SESSION_INACTIVE;
    }

    @Override
    public void close() {
        // Only a session that is not inactive is stopped, so closing an idle sink skips the stop
        // checks and their error logs.
        if(state != VideoSessionState.SESSION_INACTIVE){
            stopInternal();
        }
    }

    VideoSourceImpl getConnectedSource(){
        return connectedSource;
    }

    @Override
    public VideoFormat getFormat() {
        return format;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void outputConnected(VideoSourceImpl source) {
        AnuLogUtil.d(TAG, "Sink: " + getName() + " is connected to source");
        connectedSource = source;
    }

    @Override
    public void outputDisconnected(String sourceName) {
        // Only the remembered source may disconnect; any other name throws instead of dropping the
        // link.
        if(!connectedSource.getName().equals(sourceName)) {
            throw new AnuraRuntimeError("It is a programming error, impossible to reach here!");
        }

        connectedSource = null;
        // Disconnecting ends the session locally without calling back into the source.
        state = VideoSessionState.SESSION_INACTIVE;

        AnuLogUtil.d(TAG, "Sink: " + getName() + " is disconnected from source");
    }

    @Override
    public AnuraError start() {
        return startInternal();
    }

    protected AnuraError startInternal() {
        if(connectedSource == null){
            AnuLogUtil.e(TAG, "Sink: " + getName() + " can not be started because no module is connected");
            return AnuraError.Core.ERROR;
        }

        if(state == VideoSessionState.SESSION_ACTIVE){
            AnuLogUtil.e(TAG, "Sink: " + getName() + " can not be started while in active");
            return AnuraError.Core.ERROR;
        }

        // A source that is already active rejects this start, so only one session runs on it at a
        // time.
        if(connectedSource.getState() == VideoSessionState.SESSION_ACTIVE){
            AnuLogUtil.e(TAG, "Connected source: " + connectedSource.getName() + " can not be started while in active");
            return AnuraError.Core.ERROR;
        }

        // State is set before the source is notified, so frames the source sends in response
        // already pass a subclass's active check, such as the one in onFrameReceived.
        state = VideoSessionState.SESSION_ACTIVE;
        connectedSource.sessionStarted(name);

        return AnuraError.Core.OK;
    }

    @Override
    public AnuraError stop() {
        return stopInternal();
    }

    protected AnuraError stopInternal() {
        if(connectedSource == null){
            AnuLogUtil.e(TAG, "Sink: " + getName() + " can not be stopped because no module is connected");
            return AnuraError.Core.ERROR;
        }

        if(state == VideoSessionState.SESSION_INACTIVE){
            AnuLogUtil.e(TAG, "Sink: " + getName() + " can not be stopped while in inactive");
            return AnuraError.Core.ERROR;
        }

        // An already inactive source is not told to stop a second time; the sink then stays
        // active.
        if(connectedSource.getState() == VideoSessionState.SESSION_INACTIVE){
            AnuLogUtil.e(TAG, "Connected source: " + connectedSource.getName() + " can not be stopped while in inactive");
            return AnuraError.Core.ERROR;
        }

        // The sink goes inactive before the source is told, so frames arriving during the stop are
        // already ignored by subclasses that check state.
        state = VideoSessionState.SESSION_INACTIVE;
        // forced is false here, so the source is told the session stopped without being forced.
        connectedSource.sessionStopped(name, false);
        return AnuraError.Core.OK;
    }
}
