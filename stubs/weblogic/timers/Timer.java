/* Stand-in for WebLogic Server's weblogic.timers.Timer (host API, not part of this project). */
package weblogic.timers;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A scheduled timer of a {@link TimerManager}.
 */
public final class Timer {

    private final TimerListener listener;
    private final AtomicBoolean expiring = new AtomicBoolean();
    private volatile ScheduledFuture<?> future;
    private volatile boolean cancelled;

    Timer(TimerListener listener) {
        this.listener = listener;
    }

    public TimerListener getListener() {
        return listener;
    }

    /** Stops further expirations; false if the timer was cancelled already. */
    public boolean cancel() {
        if (cancelled) {
            return false;
        }
        cancelled = true;
        if (future != null) {
            future.cancel(false);
        }
        return true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    void setFuture(ScheduledFuture<?> future) {
        this.future = future;
        if (cancelled) {
            future.cancel(false);
        }
    }

    /** Starts an expiration unless the previous one is still running. */
    boolean startExpiring() {
        return !cancelled && expiring.compareAndSet(false, true);
    }

    void expired() {
        expiring.set(false);
    }
}
