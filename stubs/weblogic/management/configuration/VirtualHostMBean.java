/* Stand-in for WebLogic Server's weblogic.management.configuration.VirtualHostMBean (host API, not part of this project). */
package weblogic.management.configuration;

/**
 * A virtual host: host names served by target servers.
 */
public interface VirtualHostMBean extends TargetMBean {

    String[] getVirtualHostNames();

    TargetMBean[] getTargets();
}
