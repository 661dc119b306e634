/*
 * Checks how sessions travel through a ConvergePipe and its sources. The pipe's process always
 * returns OK, and one PreprocessPipeImpl source feeds it. A session started on the pipe activates
 * the connected source. After the source disconnects, the pipe is inactive, and a new session
 * leaves the source inactive.
 */
package ai.dordevik.anurasdk.core.internal;

import static org.junit.Assert.assertEquals;

import ai.dordevik.anurasdk.config.Configuration;
import ai.dordevik.anurasdk.core.AnuraVideoFrame;
import ai.dordevik.anurasdk.core.Core;
import ai.dordevik.anurasdk.core.VideoFormat;
import ai.dordevik.anurasdk.core.internal.states.VideoSessionState;
import ai.dordevik.anurasdk.error.AnuraError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A pipe fed by several sources: sessions reach the connected sources, and a disconnected one leaves. */
@RunWith(RobolectricTestRunner.class)
public class ConvergePipeTest {

    @Test
    public void aDisconnectedSourceLeavesThePipeAndItsSessions() {
        Core core = Core.createAnuraCore(RuntimeEnvironment.getApplication());
        VideoFormat format = new VideoFormat(VideoFormat.ColorFormat.RGBA, 30, 480, 640);
        ConvergePipe pipe = new ConvergePipe("Converge", core, format) {
            @Override
            protected AnuraError process(AnuraVideoFrame frame) {
                return AnuraError.Core.OK;
            }

            @Override
            public Configuration getConfiguration() {
                return null;
            }
        };
        PreprocessPipeImpl source = new PreprocessPipeImpl("Source", core, format);
        source.connect(pipe);
        // The session is started on the pipe, not on the source, so a source that becomes active
        // shows that sessionStarted reaches sources connected upstream.
        pipe.sessionStarted("sink");
        assertEquals(VideoSessionState.SESSION_ACTIVE, source.getState());

        source.disconnect(pipe);
        // With its only source gone, the pipe ends its own session as well.
        assertEquals(VideoSessionState.SESSION_INACTIVE, pipe.getState());
        // a later session no longer reaches the source
        pipe.sessionStarted("sink");
        assertEquals(VideoSessionState.SESSION_INACTIVE, source.getState());
    }
}
