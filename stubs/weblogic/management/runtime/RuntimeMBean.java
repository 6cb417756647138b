/* Stand-in for WebLogic Server's weblogic.management.runtime.RuntimeMBean (host API, not part of this project): the base of every runtime bean. */
package weblogic.management.runtime;

/**
 * A named bean of the server's runtime tree.
 */
public interface RuntimeMBean {

    String getName();
}
