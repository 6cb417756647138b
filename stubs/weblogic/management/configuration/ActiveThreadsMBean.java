/* Stand-in for WebLogic Server's weblogic.management.configuration.ActiveThreadsMBean (host API, not part of this project). */
package weblogic.management.configuration;

/**
 * The active-threads resource of a resource manager.
 */
public interface ActiveThreadsMBean extends RCMResourceMBean {
}
