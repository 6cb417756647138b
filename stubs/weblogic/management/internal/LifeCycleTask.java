/* Stand-in for WebLogic Server's partition, resource group and activation tasks (host, not part of this project):
   a task that has done its work by the time it is handed out. */
package weblogic.management.internal;

import java.util.concurrent.atomic.AtomicInteger;

import weblogic.management.mbeanservers.edit.ActivationTaskMBean;
import weblogic.management.runtime.PartitionLifeCycleTaskRuntimeMBean;
import weblogic.management.runtime.ResourceGroupLifeCycleTaskRuntimeMBean;
import weblogic.management.runtime.TaskRuntimeMBean;

/**
 * A task whose work runs as it is created: its status is then "TASK COMPLETED", or "FAILED" with its error; its
 * progress "success" or "failed" (as {@link TaskRuntime}'s). A finished task has nothing to cancel.
 */
abstract class LifeCycleTask implements TaskRuntimeMBean {

    private static final AtomicInteger COUNT = new AtomicInteger();

    /** What a task does. */
    interface Work {
        void run() throws Exception;
    }

    private final String name;
    private final Exception error;

    LifeCycleTask(String operation, Work work) {
        name = "_" + COUNT.incrementAndGet() + "_" + operation;
        Exception failure = null;
        try {
            work.run();
        } catch (Exception e) {
            failure = e;
        }
        error = failure;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getStatus() {
        return error == null ? "TASK COMPLETED" : "FAILED";
    }

    @Override
    public String getProgress() {
        return error == null ? "success" : "failed";
    }

    @Override
    public Exception getError() {
        return error;
    }

    @Override
    public TaskRuntimeMBean[] getSubTasks() {
        return new TaskRuntimeMBean[0];
    }

    @Override
    public void cancel() {
        // done already
    }

    /** The activation of an edit. */
    static final class Activation extends LifeCycleTask implements ActivationTaskMBean {
        Activation(Work work) {
            super("activate", work);
        }
    }

    /** A life-cycle operation of a partition. */
    static final class Partition extends LifeCycleTask implements PartitionLifeCycleTaskRuntimeMBean {
        private final String partition;

        Partition(String operation, String partition, Work work) {
            super(operation, work);
            this.partition = partition;
        }

        @Override
        public String getPartitionName() {
            return partition;
        }
    }

    /** A life-cycle operation of a resource group. */
    static final class ResourceGroup extends LifeCycleTask implements ResourceGroupLifeCycleTaskRuntimeMBean {
        private final String resourceGroup;

        ResourceGroup(String operation, String resourceGroup, Work work) {
            super(operation, work);
            this.resourceGroup = resourceGroup;
        }

        @Override
        public String getResourceGroupName() {
            return resourceGroup;
        }
    }
}
