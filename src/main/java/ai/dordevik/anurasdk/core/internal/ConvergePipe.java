/*
 * Base for pipes fed by several sources. It tracks every connected source, passes session start
 * and stop on to each of them under its own name, and hands frames to the subclass's process only
 * while the session is active, recycling them otherwise. The pipe goes inactive once its last
 * source disconnects.
 */
package ai.dordevik.anurasdk.core.internal;

import ai.dordevik.anurasdk.core.AnuraVideoFrame;
import ai.dordevik.anurasdk.core.Core;
import ai.dordevik.anurasdk.core.VideoFormat;
import ai.dordevik.anurasdk.core.internal.states.VideoSessionState;
import ai.dordevik.anurasdk.error.AnuraError;
import ai.dordevik.anurasdk.error.AnuraRuntimeError;
import ai.dordevik.anurasdk.utils.AnuLogUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class ConvergePipe extends VideoPipeImpl {
    private static final String TAG = ConvergePipe.class.getSimpleName();
    protected List<VideoSourceImpl> connectedSources = new ArrayList<>();

    public ConvergePipe(String name, Core core, VideoFormat videoFormat) {
        super(name, core, videoFormat);
    }

    /**
     * A case-insensitive lookup that returns the stored spelling of the name, or null when no
     * source matches.
     */
    private String findVideoSource(String name) {
        for (VideoSourceImpl sourceImp: connectedSources) {
            if (sourceImp.getName().equalsIgnoreCase(name)) {
                return sourceImp.getName();
            }
        }
        return null;
    }

    @Override
    public void outputConnected(VideoSourceImpl source) {
        AnuLogUtil.d(TAG, "Pipe: " + getName() + " is connected to source");
        connectedSources.add(source);
    }

    @Override
    public void outputDisconnected(String name) {
        // An unknown name throws; otherwise the stored spelling is used for an exact-match
        // removal, which drops every source with that name.
        String videoSourceName = findVideoSource(name);
        if (videoSourceName == null) {
            throw new AnuraRuntimeError("It is a programming error, impossible to reach here!");
        }

        connectedSources.removeIf(source -> source.getName().equals(videoSourceName));

        if (connectedSources.isEmpty()) {
            state = VideoSessionState.SESSION_INACTIVE;
        }

        AnuLogUtil.d(TAG, "Pipe: " + getName() + " is disconnected from source: " + name);
    }

    @Override
    public void onFrameReceived(AnuraVideoFrame frame) {
        // Frames that arrive while the pipe is inactive go back to the core; a processing error is
        // only logged and does not change the state here.
        if (state != VideoSessionState.SESSION_ACTIVE) {
            core.recycleFrame(frame);
            return;
        }
        if (getState() == VideoSessionState.SESSION_ACTIVE) {
            AnuraError error = process(frame);
            if (error != AnuraError.Core.OK) {
                AnuLogUtil.w(TAG, "Process frame on error, no more frame passed through");
            }
        }
    }

    @Override
    public void sessionStarted(String name) {
        super.sessionStarted(name);
        for (VideoSourceImpl sourceImpl : connectedSources) {
            sourceImpl.sessionStarted(getName());
        }
    }

    @Override
    public void sessionStopped(String name, boolean forced) {
        super.sessionStopped(name, forced);
        for (VideoSourceImpl sourceImpl : connectedSources) {
            sourceImpl.sessionStopped(getName(), forced);
        }
    }

    protected abstract AnuraError process(AnuraVideoFrame frame);
}
