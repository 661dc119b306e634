/*
 * Base for stages that sit between a source and later consumers: each frame from the upstream
 * source is passed straight on through notifyFrameAvailable. It remembers one upstream source,
 * which outputConnected sets and outputDisconnected clears, also marking the pipe inactive. When a
 * session starts or stops on this pipe, the superclass first updates the pipe's own state. The
 * event is then forwarded upstream under the pipe's own name, so a chain of pipes carries start
 * and stop back to the first source.
 */
package ai.dordevik.anurasdk.core.internal;

import ai.dordevik.anurasdk.core.AnuraVideoFrame;
import ai.dordevik.anurasdk.core.Core;
import ai.dordevik.anurasdk.core.VideoFormat;
import ai.dordevik.anurasdk.core.VideoPipe;
import ai.dordevik.anurasdk.core.internal.listeners.OutputListener;
import ai.dordevik.anurasdk.core.internal.states.VideoSessionState;
import ai.dordevik.anurasdk.error.AnuraRuntimeError;
import ai.dordevik.anurasdk.utils.AnuLogUtil;

/**
 * Abstract implementation of {@link VideoPipe}.
 */
public abstract class VideoPipeImpl extends VideoSourceImpl implements VideoPipe, OutputListener {
    private static final String TAG = VideoPipeImpl.class.getSimpleName();

    private VideoSourceImpl connectedSource;

    protected VideoPipeImpl(String name, Core core, VideoFormat videoFormat) {
        super(name, core, videoFormat);
    }

    VideoSourceImpl getConnectedSource() {
        return connectedSource;
    }

    @Override
    public void onFrameReceived(AnuraVideoFrame frame) {
        notifyFrameAvailable(frame);
    }

    @Override
    public void outputConnected(VideoSourceImpl source) {
        AnuLogUtil.d(TAG, "Pipe: " + getName() + " is connected to source");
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
        state = VideoSessionState.SESSION_INACTIVE;

        AnuLogUtil.d(TAG, "Pipe: " + getName() + " is disconnected from source: " + sourceName);
    }

    @Override
    public void sessionStarted(String remoteName) {
        super.sessionStarted(remoteName);
        // With no upstream source, the event stops at this pipe.
        if (connectedSource != null) {
            connectedSource.sessionStarted(getName());
        }
    }

    @Override
    public void sessionStopped(String remoteName, boolean forced) {
        super.sessionStopped(remoteName, forced);
        if (connectedSource != null) {
            connectedSource.sessionStopped(getName(), forced);
        }
    }
}
