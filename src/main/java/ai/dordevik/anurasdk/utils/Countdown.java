/*
 * Contract for a restartable countdown that reports each tick, a cancel and the end to a Listener.
 */
package ai.dordevik.anurasdk.utils;

public interface Countdown {
    void start();
    void stop();
    void cancel();

    interface Listener {

        void onCountdownTick(final int countdown);

        void onCountdownCancel();

        void onCountdownEnd();
    }
}
