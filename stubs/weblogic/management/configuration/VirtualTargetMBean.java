/* Stand-in for WebLogic Server's weblogic.management.configuration.VirtualTargetMBean (host API, not part of this project). */
package weblogic.management.configuration;

/**
 * A virtual target: host names and a URI prefix served by target servers.
 */
public interface VirtualTargetMBean extends TargetMBean {

    String[] getHostNames();

    String getUriPrefix();

    TargetMBean[] getTargets();
}
