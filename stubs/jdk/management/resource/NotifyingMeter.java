/* Stand-in for the Oracle JDK's jdk.management.resource.NotifyingMeter (host API, not part of this project). */
package jdk.management.resource;

import java.util.Objects;

/**
 * A meter that asks its {@link ResourceApprover} on every request; the approver decides what is granted
 * (clamped to [0, amount]) and is told about releases, which are always granted.
 */
public class NotifyingMeter extends AbstractMeter {
    private final ResourceApprover approver;

    protected NotifyingMeter(ResourceType type, ResourceApprover approver) {
        super(type);
        this.approver = Objects.requireNonNull(approver, "approver");
    }

    public static NotifyingMeter create(ResourceType type, ResourceApprover approver) {
        return new NotifyingMeter(type, approver);
    }

    @Override
    long approve(long previous, long amount, ResourceId id) {
        return approver.request(this, previous, amount, id);
    }
}
