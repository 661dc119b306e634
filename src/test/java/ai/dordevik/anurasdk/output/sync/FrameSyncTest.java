/*
 * Checks that FrameSync matches a published tag with a requested tag that is equal to it but a
 * separate Integer object.
 */
package ai.dordevik.anurasdk.output.sync;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FrameSyncTest {

    @Test(timeout = 5000)
    public void publishedTagMatchesAnEqualRequestedTag() {
        FrameSync sync = new FrameSync();
        // Integer.valueOf caches only -128 to 127, so the two 1000s are distinct objects; the 5 s
        // timeout ends a wait that never finishes.
        sync.published = Integer.valueOf(1000);
        assertTrue(sync.awaitCompletion(Integer.valueOf(1000)));
    }
}
