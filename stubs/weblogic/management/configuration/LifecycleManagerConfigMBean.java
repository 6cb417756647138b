/* Stand-in for WebLogic Server's weblogic.management.configuration.LifecycleManagerConfigMBean (host API, not part of this project). */
package weblogic.management.configuration;

/**
 * Settings of the lifecycle manager.
 */
public interface LifecycleManagerConfigMBean extends ConfigurationMBean {

    /** Milliseconds to wait for a started server to become ready. */
    long getServerReadyTimeout();
}
