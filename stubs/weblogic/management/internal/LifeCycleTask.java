/* Stand-in for WebLogic Server's partition, resource group and activation tasks (host, not part of this project):
   a task that has done its work by the time it is handed out. */
package weblogic.management.internal;

import weblogic.management.mbeanservers.edit.ActivationTaskMBean;
import weblogic.management.runtime.PartitionLifeCycleTaskRuntimeMBean;
import weblogic.management.runtime.ResourceGroupLifeCycleTaskRuntimeMBean;

/**
 * A task whose work runs as it is created: its status is then "TASK COMPLETED", or "FAILED" with its error; its
 * progress "success" or "failed" (as every {@link TaskRuntime}'s). A finished task has nothing to cancel.
 */
abstract class LifeCycleTask extends TaskRuntime {

    /** What a task does. */
    interface Work {
        void run() throws Exception;
    }

    LifeCycleTask(String operation, Work work) {
        super(operation);
        try {
            run(task -> work.run()).join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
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
