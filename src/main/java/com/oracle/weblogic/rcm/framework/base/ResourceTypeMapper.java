package com.oracle.weblogic.rcm.framework.base;

import com.oracle.weblogic.rcm.framework.spi.RCMResourceType;

import java.util.HashMap;
import java.util.Map;

import jdk.management.resource.ResourceType;

/**
 * Maps RCM resource types and RCM resource attributes to the JDK resource type
 * that meters them. A null result means the resource is not metered by the JDK
 * (it is sampled by RCM itself, see the nonjdk package).
 */
public final class ResourceTypeMapper extends RCMResourceType {

    /* attributes class name -> RCM resource type; absent means non-JDK resource */
    private static final Map<String, RCMResourceType> ATTRIBUTES_TO_RCM_TYPE = new HashMap<>();

    static {
        ATTRIBUTES_TO_RCM_TYPE.put(FileOpenResourceAttributes.class.getName(), RCMResourceType.FILE_OPEN);
        ATTRIBUTES_TO_RCM_TYPE.put(HeapRetainedResourceAttributes.class.getName(), RCMResourceType.HEAP_RETAINED);
        ATTRIBUTES_TO_RCM_TYPE.put(HeapAllocatedResourceAttributes.class.getName(), RCMResourceType.HEAP_ALLOCATED);
        ATTRIBUTES_TO_RCM_TYPE.put(ThreadCPUResourceAttributes.class.getName(), RCMResourceType.CPU_UTILIZATION);
    }

    private ResourceTypeMapper(RCMResourceType rcmResourceType) {
        super(rcmResourceType);
    }

    /**
     * @param rcmResourceType an RCM resource type
     * @return the JDK resource type behind it, or null for a non-JDK resource
     */
    public static ResourceType getJDKRMResourceType(RCMResourceType rcmResourceType) {
        return rcmResourceType == null ? null : new ResourceTypeMapper(rcmResourceType).jdkRMResourceType;
    }

    /**
     * @param attrName the name of an RCM resource attributes class
     * @return the JDK resource type behind it, or null for a non-JDK resource
     */
    public static ResourceType getJDKRMResourceType(String attrName) {
        return getJDKRMResourceType(ATTRIBUTES_TO_RCM_TYPE.get(attrName));
    }
}
