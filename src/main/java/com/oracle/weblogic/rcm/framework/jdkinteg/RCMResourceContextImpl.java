/*
 * SPI users reach one named context through this object, with its state held in two collections.
 * The listeners map holds copy-on-write sets, guarded by a lock on the map, so the first and the
 * last listener of a type are decided exactly once. requestedMeters records the types asked for
 * through findOrCreateRCMMeter. ResourceContextManager reads both through getMeteredTypes when it
 * initializes the JDK context, registering meters that could not be registered earlier. It also
 * calls notifyListeners to fan usage changes out, and that method iterates without the lock.
 */
package com.oracle.weblogic.rcm.framework.jdkinteg;

import com.oracle.weblogic.rcm.ResourceDomainWrapper;
import com.oracle.weblogic.rcm.framework.base.RCMHelper;
import com.oracle.weblogic.rcm.framework.base.RCMResourceAttributes;
import com.oracle.weblogic.rcm.framework.base.ResourceTypeMapper;
import com.oracle.weblogic.rcm.framework.core.RCMRegistrationService;
import com.oracle.weblogic.rcm.framework.core.RCMResourceContextExtension;
import com.oracle.weblogic.rcm.framework.spi.RCMEvent;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceAccuracy;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceContext;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceListener;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceMeter;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceType;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import jdk.management.resource.ResourceContext;
import jdk.management.resource.ResourceType;

import org.glassfish.hk2.api.ServiceLocator;

import weblogic.server.GlobalServiceLocator;

/**
 * SPI view of one JDK resource context (a partition's, its system twin or the global runtime's), found by name,
 * so it may be used before the JDK context is initialized and outlives its re-creation. Meters asked for and
 * listened to are registered on the JDK context. The first listener of a resource no JDK meter backs makes the
 * partition's resource domain for it exist (RCMRegistrationService shared counter), the last one lets it go.
 */
public class RCMResourceContextImpl implements RCMResourceContext, RCMResourceContextExtension {

    /**
     * Only the name is kept; every operation looks the JDK context or resource domain up again by
     * it.
     */
    private final String name;
    /**
     * Copy-on-write sets let notifyListeners iterate while listeners are added or removed. Emptied
     * sets stay in the map.
     */
    private final Map<RCMResourceType, Set<RCMResourceListener>> listeners = new ConcurrentHashMap<>();
    /**
     * Never shrinks, so a recreated JDK context gets these meters registered again.
     */
    private final Set<RCMResourceType> requestedMeters = ConcurrentHashMap.newKeySet();

    RCMResourceContextImpl(String name) {
        this.name = name;
    }

    @Override
    public RCMResourceMeter getRCMMeter(RCMResourceType resourceType) {
        RCMResourceMeterImpl meter = new RCMResourceMeterImpl(name, resourceType);
        // A non-JDK type counts as backed when the partition's resource domain exists, and a JDK
        // type when the JDK meter is registered. Unlike findOrCreateRCMMeter, nothing is
        // registered here.
        boolean backed = ResourceTypeMapper.getJDKRMResourceType(resourceType) == null
                ? meter.getResourceDomain() != null : meter.getJDKMeter() != null;
        return backed ? meter : null;
    }

    @Override
    public RCMResourceMeter findOrCreateRCMMeter(RCMResourceType resourceType) {
        // Recorded before registration, so if the JDK context is not initialized yet, its later
        // initialization still registers the meter.
        requestedMeters.add(resourceType);
        registerMeter(resourceType);
        return new RCMResourceMeterImpl(name, resourceType);
    }

    private void registerMeter(RCMResourceType resourceType) {
        ResourceType type = ResourceTypeMapper.getJDKRMResourceType(resourceType);
        ResourceContext context = ResourceContextManager.getJDKRMResourceContext(name);
        // With no JDK type or no initialized context, nothing happens now.
        if (type != null && context != null) {
            ResourceContextManager.ensureMeter(context, type);
        }
    }

    @Override
    public void addListener(RCMResourceType resourceType, RCMResourceListener listener) {
        if (resourceType == null || listener == null) {
            return;
        }
        boolean first;
        // The lock makes the emptiness check and the add one step, so of two concurrent adds only
        // one sees the set empty.
        synchronized (listeners) {
            Set<RCMResourceListener> set = listeners.computeIfAbsent(resourceType, t -> new CopyOnWriteArraySet<>());
            first = set.isEmpty();
            // An equal listener is already present, so nothing more happens and the shared counter
            // is not raised twice.
            if (!set.add(listener)) {
                return;
            }
        }
        debug("added listener " + listener + " for " + resourceType);
        // Only the first listener of a type registers a meter or creates a domain; later ones just
        // join the set.
        if (!first) {
            return;
        }
        if (ResourceTypeMapper.getJDKRMResourceType(resourceType) != null) {
            registerMeter(resourceType);
            return;
        }
        // The attributes are the service named after the resource type. If either service is
        // missing, the listener stays added but no domain is created.
        RCMRegistrationService registrationService = getService(RCMRegistrationService.class, null);
        RCMResourceAttributes attributes = getService(RCMResourceAttributes.class, resourceType.getName());
        if (registrationService != null && attributes != null) {
            registrationService.createResourceDomainIfRequired(resourceType.getName(), name, attributes);
        }
    }

    @Override
    public void removeListener(RCMResourceType resourceType, RCMResourceListener listener) {
        boolean last;
        synchronized (listeners) {
            Set<RCMResourceListener> set = resourceType == null ? null : listeners.get(resourceType);
            // A null type, an unknown type or an absent listener is a no-op.
            if (set == null || !set.remove(listener)) {
                return;
            }
            last = set.isEmpty();
        }
        debug("removed listener " + listener + " for " + resourceType);
        // Only non-JDK types give their domain back; JDK meters stay registered after the last
        // listener leaves.
        if (last && ResourceTypeMapper.getJDKRMResourceType(resourceType) == null) {
            RCMRegistrationService registrationService = getService(RCMRegistrationService.class, null);
            if (registrationService != null) {
                registrationService.deleteResourceDomainIfRequired(resourceType.getName(), name);
            }
        }
    }

    @Override
    public long boundThreadsCount() {
        ResourceContext context = ResourceContextManager.getJDKRMResourceContext(name);
        try {
            // An uninitialized context, or a JDK that does not support boundThreads, reports 0.
            return context == null ? 0L : context.boundThreads().count();
        } catch (UnsupportedOperationException e) {
            return 0L;
        }
    }

    /**
     * Drops all listeners when the partition's resource domains are forcibly taken down, and gives back the shared
     * counts they held on the domains of non-JDK resources, so that those domains can be deleted.
     */
    @Override
    public void cleanupRegisteredListeners() {
        synchronized (listeners) {
            listeners.forEach((type, set) -> {
                // One count per type was taken when its first listener arrived, so one decrement
                // per non-empty type balances it, however many listeners the set holds.
                if (!set.isEmpty() && ResourceTypeMapper.getJDKRMResourceType(type) == null) {
                    ResourceDomainWrapper domain = new RCMResourceMeterImpl(name, type).getResourceDomain();
                    if (domain != null) {
                        domain.decrementSharedCounter();
                    }
                }
                set.clear();
            });
        }
        debug("cleaned up registered listeners");
    }

    /** The resource types this context's SPI users meter or listen to. */
    Set<RCMResourceType> getMeteredTypes() {
        // A fresh set, so later changes to requestedMeters or the listeners do not affect the
        // caller.
        Set<RCMResourceType> types = new HashSet<>(requestedMeters);
        listeners.forEach((type, set) -> {
            if (!set.isEmpty()) {
                types.add(type);
            }
        });
        return types;
    }

    /** Tells the listeners of the type about a change of usage that crosses the type's notification granularity. */
    void notifyListeners(RCMResourceType resourceType, long previous, long current, RCMResourceAccuracy accuracy) {
        Set<RCMResourceListener> set = listeners.get(resourceType);
        long granularity = ResourceContextManager.TypeInfo.getNotificationGranularity(resourceType);
        // Notification happens only when the usage crosses a granularity bucket. With granularity
        // 10, 15 to 19 gives 1 == 1 and is skipped, while 15 to 21 gives 1 != 2 and notifies. The
        // granularity is at least 1, so the division is defined.
        if (set == null || set.isEmpty() || previous / granularity == current / granularity) {
            return;
        }
        RCMEvent event = new RCMEvent(new RCMResourceMeterImpl(name, resourceType), previous, current, accuracy);
        for (RCMResourceListener listener : set) {
            try {
                // A failing listener is logged when debug is on, and the remaining listeners are
                // still told.
                listener.usageNotification(event);
            } catch (RuntimeException e) {
                if (RCMHelper.isDebugEnabled()) {
                    RCMHelper.debug("[RCMResourceContextImpl] listener " + listener + " failed on " + event, e);
                }
            }
        }
    }

    private static <T> T getService(Class<T> contract, String serviceName) {
        ServiceLocator locator = GlobalServiceLocator.getServiceLocator();
        // Without a service locator both lookups yield null, and callers then skip their work.
        if (locator == null) {
            return null;
        }
        return serviceName == null ? locator.getService(contract) : locator.getService(contract, serviceName);
    }

    private void debug(String message) {
        if (RCMHelper.isDebugEnabled()) {
            RCMHelper.debug("[RCMResourceContextImpl]::[Context = " + name + "]::" + message);
        }
    }

    @Override
    public String toString() {
        return "RCMResourceContext[" + name + "]";
    }
}
