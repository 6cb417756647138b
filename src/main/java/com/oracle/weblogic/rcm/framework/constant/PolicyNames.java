package com.oracle.weblogic.rcm.framework.constant;

/**
 * This class has constants for the names of the various policies supported by the rcm framework.
 */
public class PolicyNames {
  /**
   * These are plain string values, so renaming one changes the name the policy is known by. The
   * compiler will not flag mismatches elsewhere.
   */
  public static final String USAGE_CONSTRAINT = "UsageConstraint";
  public static final String USAGE_NOTIFICATION = "UsageNotification";
  public static final String POLLING_NOTIFICATION = "PollingNotification";
  public static final String CUSTOMIZABLE_NOTIFICATION = "CustomizableNotification";
  public static final String HEAP_RETAINED_NOTIFICATION = "HeapRetainedNotification";
  public static final String HEAP_ALLOCATED_NOTIFICATION = "HeapAllocatedNotification";
  public static final String USAGE_NOTIFICATION_RUNTIME_UPDATER = "UsageNotificationRuntimeUpdater";
}
