/* Stand-in for the Oracle JDK's jdk.management.resource.ResourceType (host API, not part of this project). */
package jdk.management.resource;

import java.util.List;

/**
 * The types of resource that are metered.
 */
public final class ResourceType {
    public static final ResourceType FILE_OPEN = new ResourceType("file.open");
    public static final ResourceType FILE_READ = new ResourceType("file.read");
    public static final ResourceType FILE_WRITE = new ResourceType("file.write");
    public static final ResourceType SOCKET_OPEN = new ResourceType("socket.open");
    public static final ResourceType SOCKET_READ = new ResourceType("socket.read");
    public static final ResourceType SOCKET_WRITE = new ResourceType("socket.write");
    public static final ResourceType FILEDESCRIPTOR_OPEN = new ResourceType("filedescriptor.open");
    public static final ResourceType THREAD_CREATED = new ResourceType("thread.created");
    public static final ResourceType THREAD_CPU = new ResourceType("thread.cpu");
    public static final ResourceType HEAP_ALLOCATED = new ResourceType("heap.allocated");
    public static final ResourceType HEAP_RETAINED = new ResourceType("heap.retained");

    static final List<ResourceType> ALL = List.of(FILE_OPEN, FILE_READ, FILE_WRITE, SOCKET_OPEN, SOCKET_READ,
            SOCKET_WRITE, FILEDESCRIPTOR_OPEN, THREAD_CREATED, THREAD_CPU, HEAP_ALLOCATED, HEAP_RETAINED);

    private final String name;

    private ResourceType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
