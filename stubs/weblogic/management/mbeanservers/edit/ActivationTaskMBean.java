/* Stand-in for WebLogic Server's weblogic.management.mbeanservers.edit.ActivationTaskMBean (host API, not part of this project). */
package weblogic.management.mbeanservers.edit;

import weblogic.management.runtime.TaskRuntimeMBean;

/**
 * The activation of an edit.
 */
public interface ActivationTaskMBean extends TaskRuntimeMBean {
}
