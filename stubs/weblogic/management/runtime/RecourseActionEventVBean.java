/* Stand-in for WebLogic Server's weblogic.management.runtime.RecourseActionEventVBean (host API, not part of this project). */
package weblogic.management.runtime;

import java.util.Date;

/**
 * One execution (or withdrawal) of a trigger's recourse action.
 */
public interface RecourseActionEventVBean {

    Date getExecutionDate();

    String getAction();

    /** True for an execution, false for a withdrawal. */
    boolean isActive();

    boolean isActionSuccessful();

    long getUsage();
}
