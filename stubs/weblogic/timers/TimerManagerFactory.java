/* Stand-in for WebLogic Server's weblogic.timers.TimerManagerFactory (host API, not part of this project). */
package weblogic.timers;

import weblogic.work.WorkManagerFactory;

/**
 * Creates timer managers.
 */
public final class TimerManagerFactory {

    private static final TimerManagerFactory INSTANCE = new TimerManagerFactory();

    private TimerManagerFactory() {
    }

    public static TimerManagerFactory getTimerManagerFactory() {
        return INSTANCE;
    }

    /**
     * A new timer manager whose listeners run on the work manager named {@code workManagerName}, in the component
     * invocation context current now.
     */
    public TimerManager getTimerManager(String name, String workManagerName) {
        return new TimerManager(name, WorkManagerFactory.getInstance().find(workManagerName));
    }
}
