/* Stand-in for the JSR-284 javax.rcm.ResourceConsumer (host API, not part of this project). */
package javax.rcm;

import java.util.Objects;

/**
 * Something that consumes resources in domains; consumers of the same name are the same consumer.
 */
public final class ResourceConsumer {
    private final String name;

    private ResourceConsumer(String name) {
        this.name = Objects.requireNonNull(name, "name");
    }

    public static ResourceConsumer newConsumer(String name) {
        return new ResourceConsumer(name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceConsumer && name.equals(((ResourceConsumer) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "ResourceConsumer[" + name + "]";
    }
}
