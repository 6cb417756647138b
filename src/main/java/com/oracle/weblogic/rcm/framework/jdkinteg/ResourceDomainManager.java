/*
 * Registers resource domain wrappers in one process-wide instance, first by partition name and
 * then by each wrapper's name. It then serves two filtered views of one partition's entries.
 * Domains whose attributes are RCMResourceAttributes flagged as a timer task go to the non-JDK
 * view. The rest are matched to a JDK resource type by attribute name, and terminated ones are
 * skipped. Both map levels are concurrent, so adds, deletes and reads may come from different
 * threads, and each lookup builds a new collection instead of handing out the stored map.
 */
package com.oracle.weblogic.rcm.framework.jdkinteg;

import com.oracle.weblogic.rcm.ResourceDomainWrapper;
import com.oracle.weblogic.rcm.framework.base.RCMHelper;
import com.oracle.weblogic.rcm.framework.base.RCMResourceAttributes;
import com.oracle.weblogic.rcm.framework.base.ResourceTypeMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.rcm.ResourceAttributes;

import jdk.management.resource.ResourceType;

/**
 * Keeps the resource domains in use for each partition (or system context), by domain name: those fed by the
 * partition's JDK meters and those of non-JDK resources, whose usage timer tasks sample.
 */
public class ResourceDomainManager {

    private static final ResourceDomainManager INSTANCE = new ResourceDomainManager();

    /**
     * Adding a second wrapper with the same name to the same partition replaces the first. A
     * partition's inner map is created on its first add and is never removed, even when it becomes
     * empty.
     */
    private final Map<String, Map<String, ResourceDomainWrapper>> domainsByPartition = new ConcurrentHashMap<>();

    private ResourceDomainManager() {
    }

    public static ResourceDomainManager getInstance() {
        return INSTANCE;
    }

    public void addResourceDomain(String partitionName, ResourceDomainWrapper resourceDomainWrapper) {
        if (partitionName == null || resourceDomainWrapper == null) {
            return;
        }
        // computeIfAbsent creates the inner map atomically, so two concurrent first adds for a
        // partition land in the same map.
        domainsByPartition.computeIfAbsent(partitionName, p -> new ConcurrentHashMap<>())
                .put(resourceDomainWrapper.getName(), resourceDomainWrapper);
        if (RCMHelper.isDebugEnabled()) {
            RCMHelper.debug("[ResourceDomainManager] added " + resourceDomainWrapper.getName() + " to " + partitionName);
        }
    }

    public void deleteResourceDomain(String partitionName, ResourceDomainWrapper resourceDomainWrapper) {
        // The null check comes first because ConcurrentHashMap.get throws NullPointerException on
        // a null key. Removal goes by name only, so any wrapper registered under that name is
        // dropped.
        Map<String, ResourceDomainWrapper> domains = partitionName == null ? null : domainsByPartition.get(partitionName);
        if (domains != null && resourceDomainWrapper != null) {
            domains.remove(resourceDomainWrapper.getName());
            if (RCMHelper.isDebugEnabled()) {
                RCMHelper.debug("[ResourceDomainManager] deleted " + resourceDomainWrapper.getName() + " from " + partitionName);
            }
        }
    }

    /**
     * @return the partition's domains of resources sampled by timer tasks, by domain name (empty if none)
     */
    public Map<String, ResourceDomainWrapper> getAllResourceDomainsForNonJDKResource(String partitionName) {
        // The result is a copy, so callers can change it without touching the registry.
        Map<String, ResourceDomainWrapper> result = new LinkedHashMap<>();
        Map<String, ResourceDomainWrapper> domains = domainsByPartition.get(partitionName);
        if (domains != null) {
            domains.forEach((name, domain) -> {
                if (isTimerTask(domain.getResourceAttributes())) {
                    result.put(name, domain);
                }
            });
        }
        return result;
    }

    /**
     * @param type the JDK resource type, or null for any
     * @return the partition's live domains fed by its JDK meter of that type
     */
    List<ResourceDomainWrapper> getResourceDomains(String partitionName, ResourceType type) {
        List<ResourceDomainWrapper> result = new ArrayList<>();
        Map<String, ResourceDomainWrapper> domains = partitionName == null ? null : domainsByPartition.get(partitionName);
        if (domains != null) {
            for (ResourceDomainWrapper domain : domains.values()) {
                ResourceAttributes attributes = domain.getResourceAttributes();
                // Excluding timer-task domains keeps each domain in at most one of the two views.
                // The null check keeps attributes.getName() from being called on null.
                if (domain.isTerminated() || attributes == null || isTimerTask(attributes)) {
                    continue;
                }
                ResourceType domainType = ResourceTypeMapper.getJDKRMResourceType(attributes.getName());
                // With type null, every domain the mapper resolves is returned. A domain whose
                // attribute name maps to no JDK type is always left out.
                if (domainType != null && (type == null || type.equals(domainType))) {
                    result.add(domain);
                }
            }
        }
        return result;
    }

    /**
     * instanceof is false for null, so null attributes never count as a timer task.
     */
    static boolean isTimerTask(ResourceAttributes attributes) {
        return attributes instanceof RCMResourceAttributes && ((RCMResourceAttributes) attributes).representsTimerTask();
    }
}
