package com.oracle.weblogic.rcm.framework.constant;

/**
 * This class has constant class names for the implementations of the various resource attributes
 * supported by the RCM framework.
 */
public class ResourceClassNames {
  /**
   * Fully qualified class names are held as strings. Moving or renaming those classes needs a
   * matching change here, which the compiler will not catch.
   */
  public static final String HEAP_ALLOCATED_ATTR_NAME =
      "com.oracle.weblogic.rcm.framework.base.HeapAllocatedResourceAttributes";
  public static final String HEAP_RETAINED_ATTR_NAME =
      "com.oracle.weblogic.rcm.framework.base.HeapRetainedResourceAttributes";
  public static final String CPU_UTILIZATION_ATTR_NAME =
      "com.oracle.weblogic.rcm.framework.base.ThreadCPUResourceAttributes";
}
