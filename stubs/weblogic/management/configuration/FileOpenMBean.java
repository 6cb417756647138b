/* Stand-in for WebLogic Server's weblogic.management.configuration.FileOpenMBean (host API, not part of this project). */
package weblogic.management.configuration;

/**
 * The open-files resource of a resource manager.
 */
public interface FileOpenMBean extends RCMResourceMBean {
}
