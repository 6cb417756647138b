/* Stand-in for the Oracle JDK's jdk.management.resource.SimpleMeter (host API, not part of this project). */
package jdk.management.resource;

/**
 * A meter that grants every request and only counts.
 */
public class SimpleMeter extends AbstractMeter {

    protected SimpleMeter(ResourceType type) {
        super(type);
    }

    public static SimpleMeter create(ResourceType type) {
        return new SimpleMeter(type);
    }

    @Override
    long approve(long previous, long amount, ResourceId id) {
        return amount;
    }
}
