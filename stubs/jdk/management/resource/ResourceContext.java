/* Stand-in for the Oracle JDK's jdk.management.resource.ResourceContext (host API, not part of this project). */
package jdk.management.resource;

import java.util.stream.Stream;

/**
 * A named account of resource consumption: threads bound to it are charged to its meters, one meter per type.
 */
public interface ResourceContext extends AutoCloseable {

    String getName();

    /** Binds the current thread to this context (moving it from any other); to a closed one: leaves it unassigned. */
    void bindThreadToContext();

    /** Unbinds the current thread if it is bound to this context; it then counts against the unassigned context. */
    void unbindThreadFromContext();

    /** Adds a meter; it replaces a meter of the same type already present. */
    void addResourceMeter(ResourceMeter meter);

    boolean removeResourceMeter(ResourceMeter meter);

    /** The meter of that type, or null if the context does not meter it. */
    ResourceMeter getMeter(ResourceType type);

    Stream<ResourceMeter> meters();

    /** Live threads bound to this context; the totals context does not support it. */
    Stream<Thread> boundThreads();

    /**
     * Brings meters up to date: the CPU time of bound threads is charged, and with HIGH accuracy or better the heap
     * is collected and the size of what the context's threads still hold is reported (asynchronously) to its
     * HEAP_RETAINED meter with a resource id of that accuracy.
     */
    void requestAccurateUpdate(ResourceAccuracy accuracy);

    /** Unbinds all threads and removes the context from the factory. */
    @Override
    void close();
}
