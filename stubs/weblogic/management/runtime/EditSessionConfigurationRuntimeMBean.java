/* Stand-in for WebLogic Server's weblogic.management.runtime.EditSessionConfigurationRuntimeMBean (host API, not part of this project): a named edit session. */
package weblogic.management.runtime;

/**
 * A named edit session, served by its own edit MBean server.
 */
public interface EditSessionConfigurationRuntimeMBean extends RuntimeMBean {

    /** JNDI name of the MBean server holding this session's edit tree. */
    String getEditSessionServerJndi();

    /** True if the configuration was activated since the session started, so it must be resolved. */
    boolean isMergeNeeded();

    boolean containsUnactivatedChanges();
}
