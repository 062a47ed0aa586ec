/*
 * A Runnable posted on a main-looper Handler reads the clock on each run and turns the time into a
 * TOTP counter value. It reports any change of that value and the milliseconds until the next
 * value starts, then reposts itself after the period. startAndNotifyListener runs the first tick
 * directly, and stop ends the chain for good.
 */
package com.miverex.wso2.totp;

import android.os.Handler;
import android.os.Looper;

/**
 * Tells its listener, on the main thread, the time left in the current TOTP step every period,
 * and when the counter value changes (also on the first tick).
 */
public class TotpCountdownTask {
    private final TotpCounter counter;
    private final TotpClock clock;
    private final long remainingTimeNotificationPeriod;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts at Long.MIN_VALUE so the first computed value always differs and the listener hears
     * of it.
     */
    private long lastSeenCounterValue = Long.MIN_VALUE;
    private boolean stopped;
    private Listener listener;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (stopped) {
                return;
            }
            long now = clock.currentTimeMillis();
            long value = counter.getValueAtTime(Utilities.millisToSeconds(now));
            if (value != lastSeenCounterValue) {
                lastSeenCounterValue = value;
                if (listener != null) {
                    listener.onTotpCounterValueChanged();
                }
            }
            if (listener != null) {
                // The start of the next counter value, converted to milliseconds, minus now gives
                // the time left in this step.
                listener.onTotpCountdown(
                        Utilities.secondsToMillis(counter.getValueStartTime(value + 1)) - now);
            }
            // Checked again because a listener callback may have called stop during this tick.
            if (!stopped) {
                handler.postDelayed(this, remainingTimeNotificationPeriod);
            }
        }
    };

    public interface Listener {
        void onTotpCountdown(long millisRemaining);

        void onTotpCounterValueChanged();
    }

    public TotpCountdownTask(TotpCounter counter, TotpClock clock,
            long remainingTimeNotificationPeriodMillis) {
        this.counter = counter;
        this.clock = clock;
        remainingTimeNotificationPeriod = remainingTimeNotificationPeriodMillis;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Notifies the listener right away, then every period until stop. */
    public void startAndNotifyListener() {
        // This first tick runs on the calling thread; later ones run on the main thread.
        tick.run();
    }

    public void stop() {
        // stopped is never reset, so a stopped task cannot be started again.
        stopped = true;
        handler.removeCallbacks(tick);
    }
}
