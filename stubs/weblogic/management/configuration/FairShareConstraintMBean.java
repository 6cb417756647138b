/* Stand-in for WebLogic Server's weblogic.management.configuration.FairShareConstraintMBean (host API, not part of this project). */
package weblogic.management.configuration;

/**
 * The share of a resource a partition gets relative to the other partitions.
 */
public interface FairShareConstraintMBean extends ConfigurationMBean {

    int getValue();
}
