/* Stand-in for WebLogic Server's weblogic.work.SelfTuningWorkManagerImpl (host API, not part of this project): a named work manager running its work on a pool of its own ExecuteThreads. */
package weblogic.work;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import jdk.management.resource.ResourceContextFactory;

import weblogic.invocation.ComponentInvocationContext;
import weblogic.invocation.ComponentInvocationContextManager;
import weblogic.invocation.ManagedInvocationContext;

/**
 * A named work manager. Work runs on its {@link ExecuteThread}s, in the component invocation context that was
 * current when it was scheduled.
 */
public class SelfTuningWorkManagerImpl {

    private final String name;
    private final AtomicInteger threadCount = new AtomicInteger();
    private final ExecutorService threads;

    SelfTuningWorkManagerImpl(String name) {
        this.name = name;
        this.threads = Executors.newCachedThreadPool(
                r -> new ExecuteThread(r, "ExecuteThread: '" + threadCount.getAndIncrement() + "' for '" + name + "'", this));
    }

    public String getName() {
        return name;
    }

    /** Runs {@code work} on one of this work manager's threads. */
    public void schedule(Runnable work) {
        schedule(work, ComponentInvocationContextManager.getInstance().getCurrentComponentInvocationContext());
    }

    /** Runs {@code work} on one of this work manager's threads, within {@code context}. */
    public void schedule(Runnable work, ComponentInvocationContext context) {
        threads.execute(() -> {
            try (ManagedInvocationContext mic =
                         ComponentInvocationContextManager.getInstance().setCurrentComponentInvocationContext(context)) {
                work.run();
            } catch (RuntimeException | Error e) {
                System.err.println("Work on " + name + " failed: " + e);
                e.printStackTrace();
            } finally {
                // back in the pool, the thread leaves the resource context its work was bound to
                ResourceContextFactory.getInstance().getThreadContext(Thread.currentThread()).unbindThreadFromContext();
            }
        });
    }

    @Override
    public String toString() {
        return "WorkManager[" + name + "]";
    }
}
