package com.oracle.weblogic.rcm.framework.jdkinteg;

import com.oracle.weblogic.rcm.ResourceDomainWrapper;
import com.oracle.weblogic.rcm.ResourceDomainWrapperFactory;
import com.oracle.weblogic.rcm.framework.base.ResourceTypeMapper;
import com.oracle.weblogic.rcm.framework.constant.ResourceHelper;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceMeter;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceType;

import jdk.management.resource.ResourceContext;
import jdk.management.resource.ResourceMeter;
import jdk.management.resource.ResourceType;

/**
 * SPI view of a context's meter of one resource type: the JDK meter of the context, or for a resource no JDK
 * meter backs the usage of the context's resource domain for it. Resolved on each read, so it stays valid when
 * the context or meter is replaced; 0 while there is none.
 */
class RCMResourceMeterImpl implements RCMResourceMeter {

    private final String contextName;
    private final RCMResourceType resourceType;

    RCMResourceMeterImpl(String contextName, RCMResourceType resourceType) {
        this.contextName = contextName;
        this.resourceType = resourceType;
    }

    /** The JDK meter behind this view, or null. */
    ResourceMeter getJDKMeter() {
        ResourceType type = ResourceTypeMapper.getJDKRMResourceType(resourceType);
        ResourceContext context = ResourceContextManager.getJDKRMResourceContext(contextName);
        return type == null || context == null ? null : context.getMeter(type);
    }

    /** The resource domain behind this view of a non-JDK resource, or null. */
    ResourceDomainWrapper getResourceDomain() {
        return ResourceDomainWrapperFactory.lookup(ResourceHelper.getPartitionDomainName(resourceType.getName(), contextName));
    }

    @Override
    public long getAllocated() {
        ResourceMeter meter = getJDKMeter();
        return meter != null ? meter.getAllocated() : getValue();
    }

    @Override
    public long getValue() {
        ResourceMeter meter = getJDKMeter();
        if (meter != null) {
            return meter.getValue();
        }
        ResourceDomainWrapper domain = ResourceTypeMapper.getJDKRMResourceType(resourceType) == null ? getResourceDomain() : null;
        return domain != null ? domain.getUsage() : 0L;
    }

    @Override
    public RCMResourceType getType() {
        return resourceType;
    }

    @Override
    public String toString() {
        return "RCMResourceMeter[" + contextName + ", " + resourceType + ", value=" + getValue() + "]";
    }
}
