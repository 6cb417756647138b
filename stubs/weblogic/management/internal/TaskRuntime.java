/* Stand-in for WebLogic Server's task runtime (host, not part of this project): a management task that runs on its
   own thread and reports its status, progress, error and sub-tasks. */
package weblogic.management.internal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import weblogic.management.runtime.TaskRuntimeMBean;

/**
 * A task. Its status is "TASK IN PROGRESS" while it runs, then "TASK COMPLETED", "FAILED" (with its error) or
 * "CANCELLED" (without error); its progress is "processing", then "success", "failed" or "cancelled".
 */
public class TaskRuntime implements TaskRuntimeMBean {

    private static final AtomicInteger COUNT = new AtomicInteger();

    /** What a task does. */
    public interface Work {
        void run(TaskRuntime task) throws Exception;
    }

    private final String name;
    private final List<TaskRuntimeMBean> subTasks = new CopyOnWriteArrayList<>();
    private volatile String status = "TASK IN PROGRESS";
    private volatile Exception error;
    private volatile boolean cancelled;
    private volatile Thread thread;

    /** A task named {@code _N_operation}, N counting the tasks of the server. */
    protected TaskRuntime(String operation) {
        this.name = "_" + COUNT.incrementAndGet() + "_" + operation;
    }

    /** Runs {@code work} on a new thread; returns this task. */
    TaskRuntime run(Work work) {
        thread = new Thread(() -> {
            try {
                work.run(this);
                status = cancelled ? "CANCELLED" : "TASK COMPLETED";
            } catch (Exception e) {
                error = cancelled ? null : e;
                status = cancelled ? "CANCELLED" : "FAILED";
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public String getProgress() {
        switch (status) {
            case "TASK COMPLETED":
                return "success";
            case "FAILED":
                return "failed";
            case "CANCELLED":
                return "cancelled";
            default:
                return "processing";
        }
    }

    @Override
    public Exception getError() {
        return error;
    }

    @Override
    public TaskRuntimeMBean[] getSubTasks() {
        return subTasks.toArray(new TaskRuntimeMBean[0]);
    }

    void addSubTask(TaskRuntimeMBean task) {
        subTasks.add(task);
    }

    /** Cancels the task and its sub-tasks if it still runs. */
    @Override
    public void cancel() {
        if (isRunning()) {
            cancelled = true;
            subTasks.forEach(TaskRuntimeMBean::cancel);
            thread.interrupt();
        }
    }

    public boolean isRunning() {
        return status.equals("TASK IN PROGRESS");
    }

    /** Waits until the task has ended. */
    void join() throws InterruptedException {
        thread.join();
    }
}
