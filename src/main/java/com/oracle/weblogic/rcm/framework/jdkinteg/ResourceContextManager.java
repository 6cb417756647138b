package com.oracle.weblogic.rcm.framework.jdkinteg;

import com.oracle.weblogic.rcm.ResourceDomainWrapper;
import com.oracle.weblogic.rcm.ResourceDomainWrapperFactory;
import com.oracle.weblogic.rcm.framework.base.RCMHelper;
import com.oracle.weblogic.rcm.framework.base.ResourceTypeMapper;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceAccuracy;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.rcm.ResourceAttributes;

import jdk.management.resource.NotifyingMeter;
import jdk.management.resource.ResourceApprover;
import jdk.management.resource.ResourceContext;
import jdk.management.resource.ResourceContextFactory;
import jdk.management.resource.ResourceId;
import jdk.management.resource.ResourceMeter;
import jdk.management.resource.ResourceType;
import jdk.management.resource.SimpleMeter;

/**
 * Keeps the JDK resource contexts RCM accounts with: the global runtime's context, one context per started
 * partition (named after the partition), its "&lt;partition&gt;-system" twin when system accounting is on, and the
 * JDK's unassigned and totals contexts. Meters of notifying resource types hand every consumption to the
 * partition's RCM resource domains of that type, whose constraints decide what is granted and whose
 * notifications run the triggers, and then to the SPI listeners of the context.
 * Meters are registered for every JDK resource type when eager tracking is on, otherwise only for the types the
 * partition's resource domains and SPI users need (THREAD_CPU always, CPU utilization is computed from it).
 */
public class ResourceContextManager {

    private static final ResourceContextManager INSTANCE = new ResourceContextManager();

    /* initialized contexts by name */
    private static final Map<String, ResourceContext> CONTEXTS = new ConcurrentHashMap<>();
    /* "<partition>-system" -> partition */
    private static final Map<String, String> SYSTEM_CONTEXT_OWNERS = new ConcurrentHashMap<>();
    private static final Set<String> EAGER_CONTEXTS = ConcurrentHashMap.newKeySet();
    private static final Set<String> PARTITIONS_SHUTTING_DOWN = ConcurrentHashMap.newKeySet();
    /* SPI views of the contexts, by name */
    private static final Map<String, RCMResourceContextImpl> RCM_CONTEXTS = new ConcurrentHashMap<>();
    /* set while a meter's approver runs on the thread: what RCM itself consumes meanwhile is just granted */
    private static final ThreadLocal<Boolean> APPROVING = new ThreadLocal<>();

    private volatile String globalContextName;

    private ResourceContextManager() {
    }

    public static ResourceContextManager getInstance() {
        return INSTANCE;
    }

    /**
     * Creates (or, with reinitialize, brings up to date) the JDK resource context of a partition or of the global
     * runtime: registers its meters and seeds the usage of the partition's resource domains from them.
     *
     * @param partitionName context name: the partition's, or the global runtime's partition name
     * @param eagerTracking register meters for all resource types (also on when enabled server-wide)
     * @param isGlobal the context of the global runtime
     * @param reinitialize the partition's resources changed; an existing context is kept
     */
    public void initializeJDKRMResourceContext(String partitionName, boolean eagerTracking, boolean isGlobal,
                                               boolean reinitialize) {
        boolean eager = eagerTracking || RCMHelper.ENABLE_EAGER_RESOURCE_METER_REGISTRATION;
        if (isGlobal && partitionName == null) {
            partitionName = "DOMAIN";
        }
        if (reinitialize && !CONTEXTS.containsKey(partitionName)) {
            return;
        }
        if (RCMHelper.isDebugEnabled()) {
            debug(partitionName, (reinitialize ? "Reinitializing" : "Initializing") + " resource context, eager = "
                    + eager + ", global = " + isGlobal);
        }
        if (!reinitialize) {
            PARTITIONS_SHUTTING_DOWN.remove(partitionName);
        }
        initializeContext(partitionName, eager);
        if (isGlobal) {
            globalContextName = partitionName;
            return;
        }
        if (RCMHelper.SYSTEM_ACCOUNTING_ENABLED) {
            String systemContextName = RCMHelper.getPartitionSystemContextName(partitionName);
            SYSTEM_CONTEXT_OWNERS.put(systemContextName, partitionName);
            initializeContext(systemContextName, eager);
        }
        if (eager) {
            // keeps the partition's non-JDK resources (CPU utilization) tracked from the start, see RCMResourceListenerImpl
            RCMResourceContextImpl rcmContext = findOrCreateRCMResourceContext(partitionName);
            for (RCMResourceType type : RCMResourceType.getAllRCMResourceTypes()) {
                if (ResourceTypeMapper.getJDKRMResourceType(type) == null) {
                    rcmContext.addListener(type, new RCMResourceListenerImpl(type, partitionName));
                }
            }
        }
    }

    private void initializeContext(String name, boolean eager) {
        ResourceContext context = CONTEXTS.computeIfAbsent(name, n -> {
            ResourceContextFactory factory = ResourceContextFactory.getInstance();
            ResourceContext existing = factory.lookup(n);
            return existing != null ? existing : factory.create(n);
        });
        if (eager) {
            EAGER_CONTEXTS.add(name);
        } else {
            EAGER_CONTEXTS.remove(name);
        }
        registerBaseMeters(context);
        RCMResourceContextImpl rcmContext = RCM_CONTEXTS.get(name);
        if (rcmContext != null) {
            for (RCMResourceType type : rcmContext.getMeteredTypes()) {
                ResourceType jdkType = ResourceTypeMapper.getJDKRMResourceType(type);
                if (jdkType != null) {
                    ensureMeter(context, jdkType);
                }
            }
        }
        for (ResourceDomainWrapper wrapper : domainsFor(name, null)) {
            updateResourceDomainUsage(name, wrapper, wrapper.getResourceAttributes());
        }
    }

    /* THREAD_CPU always; with eager tracking every JDK resource type */
    private static void registerBaseMeters(ResourceContext context) {
        ensureMeter(context, ResourceType.THREAD_CPU);
        if (EAGER_CONTEXTS.contains(context.getName())) {
            for (RCMResourceType type : RCMResourceType.getAllRCMResourceTypes()) {
                ResourceType jdkType = ResourceTypeMapper.getJDKRMResourceType(type);
                if (jdkType != null) {
                    ensureMeter(context, jdkType);
                }
            }
        }
    }

    /**
     * @return the context's meter of that type, registered first if missing: a NotifyingMeter approved by RCM
     *         for notifying resource types, a SimpleMeter otherwise
     */
    static ResourceMeter ensureMeter(ResourceContext context, ResourceType type) {
        synchronized (context) {
            ResourceMeter meter = context.getMeter(type);
            if (meter == null) {
                RCMResourceType rcmType = getRCMResourceType(type);
                meter = rcmType != null && TypeInfo.isNotifying(rcmType)
                        ? NotifyingMeter.create(type, new Approver(context.getName()))
                        : SimpleMeter.create(type);
                context.addResourceMeter(meter);
                if (RCMHelper.isDebugEnabled()) {
                    debug(context.getName(), "Registered meter " + meter);
                }
            }
            return meter;
        }
    }

    public ResourceContext getGlobalJDKRMResourceContext() {
        String name = globalContextName;
        return name == null ? null : CONTEXTS.get(name);
    }

    public ResourceContext getUnassignedJDKRMResourceContext() {
        return ResourceContextFactory.getInstance().getUnassignedContext();
    }

    public ResourceContext getTotalsJDKRMResourceContext() {
        return ResourceContextFactory.getInstance().getTotalsContext();
    }

    /**
     * @return the initialized context of that name (a partition, its system twin, the global runtime), else null
     */
    public static ResourceContext getJDKRMResourceContext(String name) {
        return name == null ? null : CONTEXTS.get(name);
    }

    /** All resource contexts of the JDK except the totals. */
    public Stream<ResourceContext> contexts() {
        return ResourceContextFactory.getInstance().contexts();
    }

    public void closeAllJDKRMResourceContext() {
        for (String name : new ArrayList<>(CONTEXTS.keySet())) {
            closeContext(name);
        }
        globalContextName = null;
    }

    /** Closes the partition's context and its system twin; their threads become unassigned. */
    public void closeJDKRMResourceContext(String partitionName) {
        closeContext(partitionName);
        closeContext(RCMHelper.getPartitionSystemContextName(partitionName));
    }

    private static void closeContext(String name) {
        ResourceContext context = CONTEXTS.remove(name);
        SYSTEM_CONTEXT_OWNERS.remove(name);
        EAGER_CONTEXTS.remove(name);
        if (context != null) {
            if (RCMHelper.isDebugEnabled()) {
                debug(name, "Closing resource context");
            }
            context.close();
        }
    }

    /** Drops the partition's meters (its accumulated consumption); the base meters start again from zero. */
    public void deleteAllJDKRMResourceMeter(String partitionName) {
        for (String name : List.of(partitionName, RCMHelper.getPartitionSystemContextName(partitionName))) {
            ResourceContext context = CONTEXTS.get(name);
            if (context != null) {
                context.meters().forEach(context::removeResourceMeter);
                registerBaseMeters(context);
            }
        }
    }

    /** Drops the partition's meter of one type; a base meter starts again from zero. */
    public void deleteJDKRMResourceMeter(String partitionName, ResourceType resourceType) {
        if (resourceType == null) {
            return;
        }
        for (String name : List.of(partitionName, RCMHelper.getPartitionSystemContextName(partitionName))) {
            ResourceContext context = CONTEXTS.get(name);
            if (context != null) {
                context.removeResourceMeter(context.getMeter(resourceType));
                registerBaseMeters(context);
            }
        }
    }

    /**
     * Points a resource domain at the context's meter of its type (registering the meter if needed) and brings the
     * domain's usage to the meter's value, through the domain so that its constraints and notifications see it.
     * Domains of non-JDK resources (sampled by timer tasks) and contexts not yet initialized are left alone.
     */
    public void updateResourceDomainUsage(String contextName, ResourceDomainWrapper wrapper, ResourceAttributes attr) {
        ResourceContext context = getJDKRMResourceContext(contextName);
        if (context == null || wrapper == null || attr == null || ResourceDomainManager.isTimerTask(attr)) {
            return;
        }
        ResourceType type = ResourceTypeMapper.getJDKRMResourceType(attr.getName());
        if (type == null) {
            return;
        }
        ResourceMeter meter = ensureMeter(context, type);
        synchronized (wrapper.getLock()) {
            wrapper.setJDKResourceContext(context);
            wrapper.setJDKResourceType(type);
            long delta = meter.getValue() - wrapper.getUsage();
            if (delta != 0 && !wrapper.isTerminated()) {
                if (RCMHelper.isDebugEnabled()) {
                    debug(contextName, "Seeding " + wrapper.getName() + " with " + delta + " from " + meter);
                }
                doRcmConsume(contextName, wrapper, false, null, null, wrapper.getUsage(), delta, meter);
            }
        }
    }

    /** Marks a partition RCM is halting or restarting; cleared when its context is initialized again. */
    public static void setPartitionShuttingDown(String partitionName, boolean shuttingDown) {
        if (shuttingDown) {
            PARTITIONS_SHUTTING_DOWN.add(partitionName);
        } else {
            PARTITIONS_SHUTTING_DOWN.remove(partitionName);
        }
    }

    public static boolean isPartitionShuttingDown(String partitionName) {
        return partitionName != null && PARTITIONS_SHUTTING_DOWN.contains(partitionName);
    }

    /**
     * Passes a change of usage to a resource domain: a positive amount is consumed (its constraints decide how much
     * is granted), a negative one relinquished; the notifications of the domain are told either way. While RCM
     * shuts the partition down, further consumption no longer reaches the domain (no more recourse actions).
     *
     * @param contextName the partition (or system context) the usage belongs to
     * @param wrapper the partition's resource domain, may be null (listeners only)
     * @param notifyRCMListeners also tell the SPI listeners of the context for that resource type
     * @param rcmResourceType RCM type of the resource the listeners are told about
     * @param resourceId the JDK's id of the consumption (its accuracy), null if there is none
     * @param previousUsage the usage before this change, as the listeners are told
     * @param amount the change of usage
     * @param meter the JDK meter the change comes from, null for a non-JDK resource
     * @return the amount granted (negative for a release)
     */
    public static long doRcmConsume(String contextName, ResourceDomainWrapper wrapper, boolean notifyRCMListeners,
                                    RCMResourceType rcmResourceType, ResourceId resourceId, long previousUsage,
                                    long amount, ResourceMeter meter) {
        long granted = amount;
        if (wrapper != null && (amount <= 0 || !isPartitionShuttingDown(ownerOf(contextName)))) {
            granted = consumeInDomain(contextName, wrapper, resourceId, amount, meter);
        }
        if (notifyRCMListeners) {
            notifyListeners(contextName, rcmResourceType, meter, resourceId, previousUsage, previousUsage + granted);
        }
        return granted;
    }

    private static long consumeInDomain(String contextName, ResourceDomainWrapper wrapper, ResourceId resourceId,
                                        long amount, ResourceMeter meter) {
        synchronized (wrapper.getLock()) {
            if (wrapper.isTerminated()) {
                return amount;
            }
            wrapper.setJDKResourceId(resourceId);
            if (meter != null) {
                wrapper.setJDKResourceContext(getJDKRMResourceContext(contextName));
                wrapper.setJDKResourceType(meter.getType());
            }
            return wrapper.consume(amount);
        }
    }

    private static void notifyListeners(String contextName, RCMResourceType type, ResourceMeter meter,
                                        ResourceId resourceId, long previous, long current) {
        RCMResourceContextImpl rcmContext = RCM_CONTEXTS.get(contextName);
        if (rcmContext == null || type == null) {
            return;
        }
        RCMResourceAccuracy accuracy = meter == null ? RCMResourceAccuracy.NOT_APPLICABLE : RCMResourceAccuracy.HIGHEST;
        if (resourceId != null && resourceId.getAccuracy() != null) {
            accuracy = RCMResourceAccuracy.valueOf(resourceId.getAccuracy().name());
        }
        rcmContext.notifyListeners(type, previous, current, accuracy);
    }

    private static String ownerOf(String contextName) {
        return SYSTEM_CONTEXT_OWNERS.getOrDefault(contextName, contextName);
    }

    /**
     * The resource domains fed by a context's meter of a type (any type if null): the partition's domains, or for a
     * system context the "-system" twins of its partition's domains.
     */
    static List<ResourceDomainWrapper> domainsFor(String contextName, ResourceType type) {
        ResourceDomainManager domainManager = ResourceDomainManager.getInstance();
        List<ResourceDomainWrapper> domains = domainManager.getResourceDomains(contextName, type);
        String owner = SYSTEM_CONTEXT_OWNERS.get(contextName);
        if (domains.isEmpty() && owner != null) {
            for (ResourceDomainWrapper domain : domainManager.getResourceDomains(owner, type)) {
                ResourceDomainWrapper twin = ResourceDomainWrapperFactory.lookup(domain.getName() + "-system");
                if (twin != null && !twin.isTerminated()) {
                    domains.add(twin);
                }
            }
        }
        return domains;
    }

    /** @return the RCM resource type backed by the JDK type, or null */
    static RCMResourceType getRCMResourceType(ResourceType type) {
        for (RCMResourceType rcmType : RCMResourceType.getAllRCMResourceTypes()) {
            if (type != null && type.equals(ResourceTypeMapper.getJDKRMResourceType(rcmType))) {
                return rcmType;
            }
        }
        return null;
    }

    /** The SPI view of a context; it may exist before the JDK context is initialized. */
    RCMResourceContextImpl findOrCreateRCMResourceContext(String name) {
        return RCM_CONTEXTS.computeIfAbsent(name, RCMResourceContextImpl::new);
    }

    private static void debug(String contextName, String message) {
        RCMHelper.debug("[ResourceContextManager]::[Context = " + contextName + "]::" + message);
    }

    /**
     * Approves the requests of one context's notifying meter: each resource domain of the partition for that
     * resource type consumes the amount, the least granted is what the meter grants; SPI listeners are told.
     */
    private static final class Approver implements ResourceApprover {
        private final String contextName;

        Approver(String contextName) {
            this.contextName = contextName;
        }

        @Override
        public long request(ResourceMeter meter, long previous, long amount, ResourceId id) {
            if (Boolean.TRUE.equals(APPROVING.get())) {
                return amount;
            }
            APPROVING.set(Boolean.TRUE);
            try {
                long granted = amount;
                if (amount <= 0 || !isPartitionShuttingDown(ownerOf(contextName))) {
                    for (ResourceDomainWrapper wrapper : domainsFor(contextName, meter.getType())) {
                        long domainGranted = consumeInDomain(contextName, wrapper, id, amount, meter);
                        granted = amount > 0 ? Math.min(granted, domainGranted) : amount;
                    }
                }
                notifyListeners(contextName, getRCMResourceType(meter.getType()), meter, id, previous, previous + granted);
                return granted;
            } catch (RuntimeException e) {
                if (RCMHelper.isDebugEnabled()) {
                    RCMHelper.debug("[ResourceContextManager] approving " + amount + " on " + meter + " failed", e);
                }
                return amount;
            } finally {
                APPROVING.remove();
            }
        }
    }

    /** Reads the notification properties RCMResourceType keeps for its subclasses. */
    static final class TypeInfo extends RCMResourceType {
        private TypeInfo(RCMResourceType type) {
            super(type);
        }

        /** @return true if consumption of the type is metered by a NotifyingMeter */
        static boolean isNotifying(RCMResourceType type) {
            return new TypeInfo(type).isJDKRMResourceTypeNotifyingMeter;
        }

        /** @return the change of usage that listeners are told about, at least 1 */
        static long getNotificationGranularity(RCMResourceType type) {
            return Math.max(1L, new TypeInfo(type).jdkRMResourceTypeNotificationGranularity);
        }
    }
}
