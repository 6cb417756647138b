/* Stand-in for WebLogic Server's weblogic.management.runtime.TaskRuntimeMBean (host API, not part of this project): a long-running management task. */
package weblogic.management.runtime;

/**
 * A management task and its outcome.
 */
public interface TaskRuntimeMBean extends RuntimeMBean {

    String getStatus();

    String getProgress();

    /** The failure of the task, or null. */
    Exception getError();

    TaskRuntimeMBean[] getSubTasks();

    void cancel();
}
