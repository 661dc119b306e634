/*
 * Tests how AnuraCore handles its handler threads around close(), and the limit of its buffer
 * frame pool. A core whose handlers were never requested must close without trouble. Handlers
 * requested after close() must run on live threads, with the worker handler on the worker thread's
 * looper, and close() may then be called again. The second test draws frames for one format until
 * the pool returns null.
 */
package ai.dordevik.anurasdk.core.internal;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ai.dordevik.anurasdk.core.VideoFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The core's handler threads across close(), and its buffer frame pool. */
@RunWith(RobolectricTestRunner.class)
public class AnuraCoreTest {

    @Test
    public void closeWithoutHandlersAndHandlersAfterCloseUseLiveThreads() {
        new AnuraCore(RuntimeEnvironment.getApplication()).close();

        AnuraCore core = new AnuraCore(RuntimeEnvironment.getApplication());
        // Both handlers are requested before the first close(), so the assertions below check
        // handlers obtained again after their threads were shut down.
        core.getWorkerHandler();
        core.getDfxHandler();
        core.close();
        assertSame(core.getWorkerThread().getLooper(), core.getWorkerHandler().getLooper());
        assertTrue(core.getDfxHandler().getLooper().getThread().isAlive());
        core.close();
    }

    @Test
    public void anExhaustedBufferPoolGivesNoFrame() {
        AnuraCore core = new AnuraCore(RuntimeEnvironment.getApplication());
        VideoFormat format = new VideoFormat(VideoFormat.ColorFormat.RGBA, 30, 480, 640);
        // No frame is released, so 45 requests for a 480x640 RGBA format succeed and the 46th
        // returns null: the pool holds 45 frames for this format.
        for (int i = 0; i < 45; i++) {
            assertNotNull(core.requestBufferFrame(format));
        }
        assertNull(core.requestBufferFrame(format));
        core.close();
    }
}
