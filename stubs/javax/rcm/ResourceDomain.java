/* Stand-in for the JSR-284 javax.rcm.ResourceDomain (host API, not part of this project). */
package javax.rcm;

/**
 * A named account of the usage of one kind of resource by its consumers.
 */
public interface ResourceDomain {

    String getName();

    ResourceAttributes getResourceAttributes();

    long getUsage();

    ResourceConsumer[] getResourceConsumers();
}
