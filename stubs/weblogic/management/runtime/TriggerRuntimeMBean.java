/* Stand-in for WebLogic Server's weblogic.management.runtime.TriggerRuntimeMBean (host API, not part of this project). */
package weblogic.management.runtime;

import java.util.Date;

/**
 * The runtime of a trigger: whether its action is in force, and the history of its recourse actions.
 */
public interface TriggerRuntimeMBean extends RuntimeMBean {

    boolean isActivated();

    /** When the action was last executed, or null. */
    Date getLastTimeExecuted();

    RecourseActionEventVBean[] getRecourseActionEventsHistory();
}
