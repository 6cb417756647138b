/* Stand-in for WebLogic Server's weblogic.invocation.ComponentInvocationContext (host API, not part of this project). */
package weblogic.invocation;

/**
 * Which partition (and so which tenant) the work running on a thread belongs to.
 */
public interface ComponentInvocationContext {

    String getPartitionName();

    /** True for the domain's own (global) runtime, the partition "DOMAIN". */
    boolean isGlobalRuntime();
}
