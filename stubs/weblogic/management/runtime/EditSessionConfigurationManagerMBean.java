/* Stand-in for WebLogic Server's weblogic.management.runtime.EditSessionConfigurationManagerMBean (host API, not part of this project): manages named edit sessions. */
package weblogic.management.runtime;

/**
 * Creates, finds and destroys named edit sessions.
 */
public interface EditSessionConfigurationManagerMBean extends RuntimeMBean {

    /** The named edit session, or null. */
    EditSessionConfigurationRuntimeMBean lookupEditSessionConfiguration(String name);

    EditSessionConfigurationRuntimeMBean createEditSessionConfiguration(String name, String description);

    /** Destroys the edit session even if it holds unactivated changes. */
    void forceDestroyEditSessionConfiguration(EditSessionConfigurationRuntimeMBean editSession);
}
