/*
 * Forwards each usage update of a domain to HeapAllocationGlobalStore, keyed by the name of the
 * domain's JDK resource context. It adds no state or action of its own.
 */
package com.oracle.weblogic.rcm.framework.policy;

import com.oracle.weblogic.rcm.ResourceDomainWrapper;
import com.oracle.weblogic.rcm.framework.core.RCMNotification;
import com.oracle.weblogic.rcm.framework.policy.util.HeapAllocationGlobalStore;

import javax.inject.Named;
import javax.rcm.ResourceDomain;

import org.glassfish.hk2.api.PerLookup;
import org.jvnet.hk2.annotations.Service;

/**
 * Forwards heap allocation usage of a resource context to the global heap allocation store.
 */
@Service
@PerLookup
@Named(value = "HeapAllocatedNotification")
public class HeapAllocatedNotification extends PolicyHelper implements RCMNotification {

    @Override
    public void postConsume(ResourceDomain domain, long previousUsage, long currentUsage) {
      // The cast requires the domain to be a ResourceDomainWrapper; previous and current usage are
      // passed on unchanged.
      HeapAllocationGlobalStore.updateHeapAllocationMetric(((ResourceDomainWrapper) domain).getJDKResourceContext()
                        .getName(), previousUsage, currentUsage);
    }

    @Override
    protected void handleValueChange(long newValue) {
        // Do nothing as of now.
    }

    @Override
    protected void withdrawActionIfExecuted() {
    }
}
