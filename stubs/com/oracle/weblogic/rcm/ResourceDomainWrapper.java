/* Stand-in for WebLogic Server's com.oracle.weblogic.rcm.ResourceDomainWrapper (host API, not part of this
   project): a javax.rcm resource domain with the JDK resource context, type and id it is fed from. */
package com.oracle.weblogic.rcm;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.rcm.Constraint;
import javax.rcm.ResourceAttributes;
import javax.rcm.ResourceConsumer;
import javax.rcm.ResourceDomain;

import jdk.management.resource.ResourceAccuracy;
import jdk.management.resource.ResourceContext;
import jdk.management.resource.ResourceId;
import jdk.management.resource.ResourceType;

/**
 * Resource domain of the engine: a consumption is granted as far as the constraints allow, then the
 * notifications are told the usage before and after it. Created by {@link ResourceDomainWrapperFactory}.
 */
public class ResourceDomainWrapper implements ResourceDomain {
    private final ResourceAttributes attributes;
    private final String name;
    private final Object lock = new Object();
    private final List<Constraint> constraints = new CopyOnWriteArrayList<>();
    private final List<Notification> notifications = new CopyOnWriteArrayList<>();
    private final List<ResourceConsumer> consumers = new CopyOnWriteArrayList<>();
    private volatile long usage;
    private volatile int sharedCounter;
    private volatile boolean rmUsingDomain;
    private volatile boolean terminated;
    private volatile boolean forceRelinquish;
    private volatile ResourceContext jdkResourceContext;
    private volatile ResourceType jdkResourceType;
    private volatile ResourceId jdkResourceId;
    /** Members interested in the average, with the history (ms) each needs; usage changes {time, usage} kept. */
    private final Map<Object, Long> averageMembers = new IdentityHashMap<>();
    private final LinkedList<long[]> history = new LinkedList<>();

    ResourceDomainWrapper(ResourceAttributes attributes, String name) {
        this.attributes = attributes;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ResourceAttributes getResourceAttributes() {
        return attributes;
    }

    @Override
    public long getUsage() {
        return usage;
    }

    public Object getLock() {
        return lock;
    }

    /**
     * Consumes an amount (a negative amount is relinquished). Each constraint's preConsume(current, current +
     * amount) bounds the grant; then every notification is told, also when nothing was granted.
     *
     * @return the amount granted, 0 on a terminated domain
     */
    public long consume(long amount) {
        if (amount < 0) {
            return -relinquish(-amount);
        }
        synchronized (lock) {
            if (terminated) {
                return 0;
            }
            long previous = usage;
            long granted = amount;
            if (amount > 0) {
                for (Constraint constraint : constraints) {
                    granted = Math.min(granted, constraint.preConsume(this, previous, previous + amount));
                }
                granted = Math.max(granted, 0);
            }
            setUsage(previous + granted);
            notify(previous);
            return granted;
        }
    }

    /**
     * Gives back an amount (no more than the usage) and tells the notifications; a forced relinquish, used when
     * the domain is taken down, is done even on a terminated domain and tells nobody.
     *
     * @return the amount relinquished
     */
    public long relinquish(long amount) {
        synchronized (lock) {
            if (amount <= 0 || terminated && !forceRelinquish) {
                return 0;
            }
            long previous = usage;
            long released = Math.min(amount, previous);
            setUsage(previous - released);
            if (!forceRelinquish) {
                notify(previous);
            }
            return released;
        }
    }

    public void setForceRelinquish(boolean forceRelinquish) {
        this.forceRelinquish = forceRelinquish;
    }

    private void notify(long previous) {
        for (Notification notification : notifications) {
            notification.postConsume(this, previous, usage);
        }
    }

    public void addConstraint(Constraint constraint) {
        constraints.add(constraint);
    }

    public boolean removeConstraint(Constraint constraint) {
        return constraints.remove(constraint);
    }

    /** Adds a notification and gives it this wrapper. */
    public void addNotification(Notification notification) {
        notifications.add(notification);
        notification.setResourceDomainWrapper(this);
    }

    public boolean removeNotification(Notification notification) {
        boolean removed = notifications.remove(notification);
        if (removed) {
            notification.unsetResourceDomainWrapper();
        }
        return removed;
    }

    public boolean hasConsumer(ResourceConsumer consumer) {
        return consumers.contains(consumer);
    }

    public void addConsumer(ResourceConsumer consumer) {
        if (!consumers.contains(consumer)) {
            consumers.add(consumer);
        }
    }

    public boolean removeConsumer(ResourceConsumer consumer) {
        return consumers.remove(consumer);
    }

    @Override
    public ResourceConsumer[] getResourceConsumers() {
        return consumers.toArray(new ResourceConsumer[0]);
    }

    /** Counts the SPI users of this domain. */
    public void incrementSharedCounter() {
        synchronized (lock) {
            sharedCounter++;
        }
    }

    public void decrementSharedCounter() {
        synchronized (lock) {
            if (sharedCounter > 0) {
                sharedCounter--;
            }
        }
    }

    public int getSharedCounter() {
        return sharedCounter;
    }

    public boolean isRMUsingDomain() {
        return rmUsingDomain;
    }

    public void setRMUsingDomain(boolean rmUsingDomain) {
        this.rmUsingDomain = rmUsingDomain;
    }

    public boolean isTerminated() {
        return terminated;
    }

    /** Ends the domain: no more consumption; its notifications are let go. */
    void terminate() {
        synchronized (lock) {
            terminated = true;
            removeTimer();
            for (Notification notification : notifications) {
                removeNotification(notification);
            }
            constraints.clear();
        }
    }

    /**
     * Registers a member interested in the average usage; usage changes are kept for the longest history asked.
     */
    public void addMemberInterestedInAverage(Object member, long historyMs) {
        synchronized (lock) {
            averageMembers.put(member, historyMs);
            if (history.isEmpty()) {
                history.addLast(new long[] {System.currentTimeMillis(), usage});
            }
        }
    }

    public void removeMemberInterestedInAverage(Object member) {
        synchronized (lock) {
            averageMembers.remove(member);
            if (averageMembers.isEmpty()) {
                history.clear();
            }
        }
    }

    /** Stops averaging: members and kept usage history are dropped. */
    public void removeTimer() {
        synchronized (lock) {
            averageMembers.clear();
            history.clear();
        }
    }

    /**
     * Average of the usage now and of the usage samplingPeriodMs / 2 after each of the cycles - 1 sampling periods
     * before (so that a usage sampled every samplingPeriodMs, a little early or late, counts once per period), as
     * far back as usage has been kept; the current usage if nothing is kept.
     */
    public long getAverage(long samplingPeriodMs, int cycles) {
        synchronized (lock) {
            long now = System.currentTimeMillis();
            long sum = 0;
            int samples = 0;
            for (int i = 0; i < Math.max(cycles, 1); i++) {
                long[] change = usageAt(now - i * samplingPeriodMs + (i == 0 ? 0 : samplingPeriodMs / 2));
                if (change == null) {
                    break;
                }
                sum += change[1];
                samples++;
            }
            return samples == 0 ? usage : Math.round((double) sum / samples);
        }
    }

    private long[] usageAt(long time) {
        for (Iterator<long[]> it = history.descendingIterator(); it.hasNext();) {
            long[] change = it.next();
            if (change[0] <= time) {
                return change;
            }
        }
        return null;
    }

    private void setUsage(long newUsage) {
        usage = newUsage;
        if (averageMembers.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        history.addLast(new long[] {now, newUsage});
        long keepFrom = now - averageMembers.values().stream().mapToLong(Long::longValue).max().orElse(0);
        while (history.size() > 1 && history.get(1)[0] <= keepFrom) {
            history.removeFirst();
        }
    }

    public ResourceContext getJDKResourceContext() {
        return jdkResourceContext;
    }

    public void setJDKResourceContext(ResourceContext jdkResourceContext) {
        this.jdkResourceContext = jdkResourceContext;
    }

    public void setJDKResourceType(ResourceType jdkResourceType) {
        this.jdkResourceType = jdkResourceType;
    }

    /** The id of the JDK consumption being passed on; its accuracy is what notifications see. */
    public void setJDKResourceId(ResourceId jdkResourceId) {
        this.jdkResourceId = jdkResourceId;
    }

    /** Accuracy of the last resource id set, or null if there is none. */
    public ResourceAccuracy getAccuracyFromJDKResourceId() {
        ResourceId id = jdkResourceId;
        return id == null ? null : id.getAccuracy();
    }

    /** Accuracy of a usage that does not come with a resource id. */
    public static ResourceAccuracy getDefaultAccuracy() {
        return ResourceAccuracy.HIGHEST;
    }

    @Override
    public String toString() {
        return "ResourceDomainWrapper[" + name + ", usage=" + usage + "]";
    }
}
