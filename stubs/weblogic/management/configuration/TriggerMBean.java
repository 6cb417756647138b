/* Stand-in for WebLogic Server's weblogic.management.configuration.TriggerMBean (host API, not part of this project). */
package weblogic.management.configuration;

/**
 * A trigger: the recourse action taken when the usage of a resource reaches a value.
 */
public interface TriggerMBean extends ConfigurationMBean {

    long getValue();

    /** "notify", "slow", "fail", "shutdown" or "restart". */
    String getAction();
}
