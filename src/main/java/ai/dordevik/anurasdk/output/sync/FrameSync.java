package ai.dordevik.anurasdk.output.sync;

/**
 * Lets a consumer wait until a specific tag or value has been published.
 **/
public final class FrameSync {

    public final Object lock = new Object();

    public Object requested;
    public Object published;

    /**
     * Records the tag, then waits once on the lock unless an equal tag is already published.
     * Returns whether it matched after waking.
     */
    public final boolean awaitCompletion(Integer tag) {

        requested = tag; // store the requested tag

        boolean completed = false;
        synchronized (lock) {
            if (!tag.equals(published)) {
                try {
                    // An interrupt ends the wait and falls through to the final check.
                    lock.wait(0); // wait indefinitely
                } catch (InterruptedException ignored) {
                }
            }

            // compare to requested tag
            if (tag.equals(published)) {
                completed = true;
            }
        }

        return completed;
    }
}
