/*
 * Counts down once per second on a java.util.Timer, ticking from durationSecs down to 0 before
 * calling onCountdownEnd; start restarts from the full duration, and cancel stops and notifies the
 * listener.
 */
package ai.dordevik.anurasdk.utils;

import java.util.Timer;
import java.util.TimerTask;

public class DefaultCountdown implements Countdown {
    private int durationSecs;
    private int countdown;
    private Timer timer;
    private Countdown.Listener listener;

    /**
     * Volatile because the timer thread reads it while stop may run on another thread; it is set
     * before the timer is cancelled, so a queued run returns early.
     */
    volatile boolean stopped;

    public DefaultCountdown(int durationSecs, Countdown.Listener listener) {
        this.durationSecs = durationSecs;
        this.countdown = durationSecs;
        this.listener = listener;
        this.stopped = true;
    }

    @Override
    public void cancel() {
        stop();
        this.listener.onCountdownCancel();
    }

    @Override
    public void start() {
        stop();
        this.countdown = this.durationSecs;
        this.stopped = false;

        this.timer = new Timer();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (stopped) {
                    return;
                }

                synchronized (this) {
                    if (listener != null) {
                        listener.onCountdownTick(countdown);
                    }
                }

                // With durationSecs 3 the listener sees 3, 2, 1, 0, then the decrement to -1 ends
                // the countdown.
                if (--countdown < 0) {
                    stop();
                    synchronized (this) {
                        if (listener != null) {
                            listener.onCountdownEnd();
                        }
                    }
                }
            }
        };

        this.timer.scheduleAtFixedRate(timerTask, 0, 1000);
    }

    @Override
    public void stop() {
        stopped = true;
        if (this.timer != null) {
            this.timer.cancel();
            this.timer.purge();
            this.timer = null;
        }
    }
}
