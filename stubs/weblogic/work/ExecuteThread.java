/* Stand-in for WebLogic Server's weblogic.work.ExecuteThread (host API, not part of this project). */
package weblogic.work;

import weblogic.kernel.WLSThread;

/**
 * A server thread that runs the work of one work manager.
 */
public class ExecuteThread extends WLSThread {

    private final SelfTuningWorkManagerImpl workManager;

    ExecuteThread(Runnable target, String name, SelfTuningWorkManagerImpl workManager) {
        super(target, name);
        this.workManager = workManager;
        setDaemon(true);
    }

    /** The work manager whose work this thread runs. */
    public SelfTuningWorkManagerImpl getWorkManager() {
        return workManager;
    }
}
