/* Stand-in for WebLogic Server's weblogic.management.runtime.FairShareConstraintRuntimeMBean (host API, not part of this project). */
package weblogic.management.runtime;

/**
 * The runtime of a fair-share constraint: whether it currently slows the partition down.
 */
public interface FairShareConstraintRuntimeMBean extends RuntimeMBean {

    boolean isActivated();
}
