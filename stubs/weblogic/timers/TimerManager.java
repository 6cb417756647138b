/* Stand-in for WebLogic Server's weblogic.timers.TimerManager (host API, not part of this project): schedules timers on a real scheduled executor; listeners run on the manager's work manager, in the component invocation context current when the manager was created. */
package weblogic.timers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import weblogic.invocation.ComponentInvocationContext;
import weblogic.invocation.ComponentInvocationContextManager;
import weblogic.work.SelfTuningWorkManagerImpl;

/**
 * A named set of timers.
 */
public final class TimerManager {

    private static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "TimerManager-scheduler");
        t.setDaemon(true);
        return t;
    });

    private final String name;
    private final SelfTuningWorkManagerImpl workManager;
    private final ComponentInvocationContext context;
    private final List<Timer> timers = new CopyOnWriteArrayList<>();
    private volatile boolean stopped;

    TimerManager(String name, SelfTuningWorkManagerImpl workManager) {
        this.name = name;
        this.workManager = workManager;
        this.context = ComponentInvocationContextManager.getInstance().getCurrentComponentInvocationContext();
    }

    /**
     * Calls {@code listener} after {@code delay} ms, then every {@code period} ms (once only if period is 0).
     */
    public Timer schedule(TimerListener listener, long delay, long period) {
        if (stopped) {
            throw new IllegalStateException("TimerManager " + name + " is stopped");
        }
        Timer timer = new Timer(listener);
        Runnable expire = () -> {
            if (timer.startExpiring()) {
                workManager.schedule(() -> {
                    try {
                        listener.timerExpired(timer);
                    } finally {
                        timer.expired();
                    }
                }, context);
            }
        };
        timer.setFuture(period > 0
                ? SCHEDULER.scheduleAtFixedRate(expire, delay, period, TimeUnit.MILLISECONDS)
                : SCHEDULER.schedule(expire, delay, TimeUnit.MILLISECONDS));
        timers.add(timer);
        timers.removeIf(Timer::isCancelled);
        return timer;
    }

    /** Cancels all timers; no more can be scheduled. */
    public void stop() {
        stopped = true;
        for (Timer timer : timers) {
            timer.cancel();
        }
        timers.clear();
    }
}
