/* Stand-in for WebLogic Server's weblogic.management.configuration.RCMResourceFairShareMBean (host API, not part of this project). */
package weblogic.management.configuration;

/**
 * A resource that may also be shared fairly between partitions.
 */
public interface RCMResourceFairShareMBean extends RCMResourceMBean {

    /** The fair-share constraint, or null. */
    FairShareConstraintMBean getFairShareConstraint();
}
