/* Stand-in for WebLogic Server's weblogic.management.mbeanservers.edit.ConfigurationManagerMBean (host API, not part of this project): edits and activates the configuration. */
package weblogic.management.mbeanservers.edit;

import weblogic.management.configuration.DomainMBean;

/**
 * Edits of the domain configuration: startEdit gives the root of an edit tree (a copy of the running configuration),
 * activate makes the edited tree the running configuration.
 */
public interface ConfigurationManagerMBean {

    String OBJECT_NAME = "com.bea:Name=ConfigurationManager,Type=weblogic.management.mbeanservers.edit.ConfigurationManagerMBean";

    /** Starts an edit (or goes on with the one started) and returns the edit tree's domain. */
    DomainMBean startEdit(int waitTimeInMillis, int timeOutInMillis);

    void save();

    /** Activates the edit; the task's Error says why it failed, if it did. */
    ActivationTaskMBean activate(long timeoutInMillis);

    /** Takes the changes activated since the edit started into the edit tree. */
    ActivationTaskMBean resolve(boolean autoResolve, long timeoutInMillis);

    void undoUnactivatedChanges();

    /** True while an edit is open. */
    boolean isEditor();
}
