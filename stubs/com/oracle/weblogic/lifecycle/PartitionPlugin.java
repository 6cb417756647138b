/* Stand-in for the WebLogic lifecycle manager's com.oracle.weblogic.lifecycle.PartitionPlugin (host API, not part of this project). */
package com.oracle.weblogic.lifecycle;

import java.util.ArrayList;
import java.util.List;

import org.jvnet.hk2.annotations.Contract;

/**
 * Acts on the partitions of one runtime type. Implementations are HK2 services named by the
 * runtime type (e.g. {@code @Service(name = "wls")}).
 */
@Contract
public abstract class PartitionPlugin {

    public abstract LifecyclePartition create(String partitionName, LifecycleContext ctx,
                                              LifecycleRuntime runtime) throws LifecycleException;

    public abstract void delete(String partitionName, LifecycleContext ctx,
                                LifecycleRuntime runtime) throws LifecycleException;

    public abstract LifecyclePartition update(String partitionName, LifecycleContext ctx,
                                              LifecycleRuntime runtime) throws LifecycleException;

    public abstract LifecyclePartition migrate(String partitionName, String phase, LifecycleContext ctx,
                                               LifecycleRuntime runtime) throws LifecycleException;

    public abstract void associate(LifecycleContext ctx, LifecyclePartition partition1,
                                   LifecyclePartition partition2, LifecycleRuntime runtime) throws LifecycleException;

    public abstract void dissociate(LifecycleContext ctx, LifecyclePartition partition1,
                                    LifecyclePartition partition2, LifecycleRuntime runtime) throws LifecycleException;

    public abstract List<LifecycleTask> start(String partitionName, String phase, LifecycleContext ctx,
                                              LifecycleRuntime runtime) throws LifecycleException;

    public abstract List<LifecycleTask> quiesce(String partitionName, String phase, LifecycleContext ctx,
                                                LifecycleRuntime runtime) throws LifecycleException;

    /**
     * Restarts a partition. Unless a plug-in knows better, this quiesces the partition and then
     * starts it, and returns the tasks of both steps.
     */
    public List<LifecycleTask> restart(String partitionName, String phase, LifecycleContext ctx,
                                       LifecycleRuntime runtime) throws LifecycleException {
        List<LifecycleTask> tasks = new ArrayList<>();
        List<LifecycleTask> quiesceTasks = quiesce(partitionName, phase, ctx, runtime);
        if (quiesceTasks != null) {
            tasks.addAll(quiesceTasks);
        }
        List<LifecycleTask> startTasks = start(partitionName, phase, ctx, runtime);
        if (startTasks != null) {
            tasks.addAll(startTasks);
        }
        return tasks;
    }
}
