/* Stand-in for WebLogic Server's partition runtime (host, not part of this project): a partition's state on the
   running server; starting and halting it runs RCM's partition hooks, as WebLogic's partition lifecycle does. */
package weblogic.management.internal;

import com.oracle.weblogic.rcm.framework.core.RCMInitializationService;

import weblogic.management.PartitionLifeCycleException;
import weblogic.management.runtime.PartitionRuntimeMBean;
import weblogic.management.runtime.ResourceManagerRuntimeMBean;

/**
 * A partition on the stand-in server. Its applications are stopped before the partition's services are.
 */
public final class PartitionRuntime implements PartitionRuntimeMBean {

    private final String name;
    private final Runnable stopApplications;
    private volatile State state = State.SHUTDOWN;
    private volatile ResourceManagerRuntimeMBean resourceManagerRuntime;

    /** @param stopApplications run on halt, before the partition's services stop: ends its applications' work */
    public PartitionRuntime(String name, Runnable stopApplications) {
        this.name = name;
        this.stopApplications = stopApplications;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public State getInternalState() {
        return state;
    }

    /** Configuration changes take effect at once here, none waits for a restart. */
    @Override
    public boolean isRestartRequired() {
        return false;
    }

    @Override
    public ResourceManagerRuntimeMBean getResourceManagerRuntime() {
        return resourceManagerRuntime;
    }

    @Override
    public void setResourceManagerRuntime(ResourceManagerRuntimeMBean resourceManagerRuntime) {
        this.resourceManagerRuntime = resourceManagerRuntime;
    }

    /** Boots the partition: RCM's partition-start hook, then RUNNING. */
    public synchronized void start() throws PartitionLifeCycleException {
        if (state != State.SHUTDOWN) {
            throw new PartitionLifeCycleException("Partition " + name + " is " + state + ", not SHUTDOWN");
        }
        state = State.BOOTING;
        try {
            RCMInitializationService.getInstance().partitionStart(name, false);
        } catch (RuntimeException e) {
            state = State.SHUTDOWN;
            throw new PartitionLifeCycleException("Partition " + name + " failed to start", e);
        }
        state = State.RUNNING;
        System.out.println("<Partition> " + name + " is RUNNING");
    }

    /** Stops the partition at once: its applications, then RCM's partition-stop hook, then SHUTDOWN. */
    @Override
    public synchronized void halt() throws PartitionLifeCycleException {
        if (state == State.SHUTDOWN) {
            throw new PartitionLifeCycleException("Partition " + name + " is already SHUTDOWN");
        }
        state = State.SHUTTING_DOWN;
        try {
            stopApplications.run();
            RCMInitializationService.getInstance().partitionStop(name);
        } catch (RuntimeException e) {
            throw new PartitionLifeCycleException("Partition " + name + " failed to halt", e);
        } finally {
            state = State.SHUTDOWN;
        }
        System.out.println("<Partition> " + name + " is SHUTDOWN");
    }
}
