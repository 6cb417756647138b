/* Stand-in for the Oracle JDK's resource instrumentation (host API, not part of this project): where the JDK's
   instrumented file, socket, thread and heap code reports a consumption, the stand-in server calls consume(). */
package jdk.management.resource;

/**
 * Device entry of the stand-in: charges a consumption of the calling thread.
 */
public final class ResourceInstrumentation {

    private ResourceInstrumentation() {
    }

    /**
     * Charges the calling thread's context (the unassigned context if the thread is bound to none): its meter of
     * that type is requested, so an approver may refuse, and what is granted is counted in the totals context too.
     *
     * @param amount amount consumed; negative for a release
     * @return the amount granted (a release is always granted)
     */
    public static long consume(ResourceType type, long amount, ResourceAccuracy accuracy) {
        ResourceContextFactory factory = ResourceContextFactory.getInstance();
        return factory.charge(factory.contextOf(Thread.currentThread()), type, amount, new Id(accuracy));
    }

    /**
     * Charges an allocation of the calling thread: {@code size} bytes as heap.allocated and, estimated (LOW), as
     * heap.retained; the context keeps {@code object} weakly, so that an accurate update counts it while it is held.
     *
     * @return the amount of retained heap granted
     */
    public static long allocate(Object object, long size) {
        ResourceContextFactory factory = ResourceContextFactory.getInstance();
        ResourceContextFactory.Context context = factory.contextOf(Thread.currentThread());
        factory.charge(context, ResourceType.HEAP_ALLOCATED, size, new Id(ResourceAccuracy.LOW));
        return context.hold(object, size);
    }

    /** Where a thread ends: the CPU time it used since last charged goes to its context, as the JDK charges it then. */
    public static void threadExit() {
        ResourceContextFactory.getInstance().chargeCpu(Thread.currentThread());
    }

    /** The resource id of a reported consumption. */
    record Id(ResourceAccuracy accuracy) implements ResourceId {
        @Override
        public ResourceAccuracy getAccuracy() {
            return accuracy;
        }
    }
}
