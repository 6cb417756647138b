/* Stand-in for WebLogic Server's weblogic.management.runtime.ResourceRuntimeMBean (host API, not part of this project). */
package weblogic.management.runtime;

/**
 * The runtime of a metered resource of a partition: its usage, trigger runtimes and fair-share runtime.
 */
public interface ResourceRuntimeMBean extends RuntimeMBean {

    String getResourceType();

    long getUsage();

    TriggerRuntimeMBean[] getTriggerRuntimes();

    TriggerRuntimeMBean lookupTriggerRuntime(String name);

    void addTriggerRuntime(TriggerRuntimeMBean triggerRuntime);

    void removeTriggerRuntime(TriggerRuntimeMBean triggerRuntime);

    FairShareConstraintRuntimeMBean getFairShareConstraintRuntime();

    void setFairShareConstraintRuntime(FairShareConstraintRuntimeMBean fairShareConstraintRuntime);
}
