package ai.dordevik.anurasdk.core.internal.listeners;

/**
 * Session callbacks for modules that receive frames; both have empty defaults, so implementers
 * override only what they need.
 */
public interface InputListener {

    /**
     * Method is called when the session has started for Session backed module.
     *
     * @param invokerInfo The source that triggered this module callback.
     */
    default void sessionStarted(String invokerInfo) {
    }

    /**
     * Method is called when the session has stopped being active.
     *
     * @param invokerInfo The source that triggered this module callback.
     * @param forced      whether the session was forced to stop.
     */
    default void sessionStopped(String invokerInfo, boolean forced) {
    }
}
