/* Stand-in for the Oracle JDK's resource meters (host API, not part of this project): common part of
   SimpleMeter and NotifyingMeter. */
package jdk.management.resource;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Value and allocation count of one resource type; a subclass decides how much of a request is granted.
 */
abstract class AbstractMeter implements ResourceMeter, ResourceRequest {
    private final ResourceType type;
    private final AtomicLong value = new AtomicLong();
    private final AtomicLong allocated = new AtomicLong();
    /** The context this meter is added to, if any; a THREAD_CPU meter asks it to bring CPU time up to date. */
    volatile ResourceContextFactory.Context owner;

    AbstractMeter(ResourceType type) {
        this.type = Objects.requireNonNull(type, "type");
    }

    /** How much of a positive amount to grant; releases (amount <= 0) are told but always granted. */
    abstract long approve(long previous, long amount, ResourceId id);

    @Override
    public ResourceType getType() {
        return type;
    }

    @Override
    public long getValue() {
        ResourceContextFactory.Context context = owner;
        if (context != null && type == ResourceType.THREAD_CPU) {
            context.updateCpu(null);
        }
        return value.get();
    }

    @Override
    public long getAllocated() {
        return allocated.get();
    }

    @Override
    public synchronized long request(long amount, ResourceId id) {
        long approved = approve(value.get(), amount, id);
        long granted = amount <= 0 ? amount : Math.max(0, Math.min(amount, approved));
        value.addAndGet(granted);
        if (granted > 0) {
            allocated.addAndGet(granted);
        }
        return granted;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + type + ", value=" + value.get() + ", allocated=" + allocated.get() + "]";
    }
}
