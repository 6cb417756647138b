/* Stand-in for WebLogic Server's weblogic.work.WorkManagerFactory (host API, not part of this project). */
package weblogic.work;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the server's work managers by name, creating them on first use.
 */
public final class WorkManagerFactory {

    /** The name of the work manager that runs the server's own work. */
    public static final String SYSTEM = "weblogic.kernel.System";

    private static final WorkManagerFactory INSTANCE = new WorkManagerFactory();

    private final Map<String, SelfTuningWorkManagerImpl> workManagers = new ConcurrentHashMap<>();

    private WorkManagerFactory() {
    }

    public static WorkManagerFactory getInstance() {
        return INSTANCE;
    }

    public SelfTuningWorkManagerImpl find(String name) {
        return workManagers.computeIfAbsent(name, SelfTuningWorkManagerImpl::new);
    }

    public SelfTuningWorkManagerImpl getSystem() {
        return find(SYSTEM);
    }
}
