/* Stand-in for WebLogic Server's weblogic.management.configuration.ResourceGroupMBean (host API, not part of this project). */
package weblogic.management.configuration;

/**
 * A resource group of a partition.
 */
public interface ResourceGroupMBean extends ConfigurationMBean {

    /** The targets the group is effectively deployed to (its own, or the partition's defaults). */
    TargetMBean[] findEffectiveTargets();
}
