/* Stand-in for WebLogic Server's weblogic.management.configuration.RestartLoopProtectionMBean (host API, not part of this project). */
package weblogic.management.configuration;

/**
 * Limits how often a resource manager's triggers may restart a partition.
 */
public interface RestartLoopProtectionMBean extends ConfigurationMBean {

    boolean isRestartLoopProtectionEnabled();

    /** Seconds to wait before a restart. */
    long getRestartDelay();

    int getMaxRestartAllowed();

    /** Seconds within which at most {@link #getMaxRestartAllowed()} restarts may happen. */
    long getMaxRestartAllowedInterval();
}
