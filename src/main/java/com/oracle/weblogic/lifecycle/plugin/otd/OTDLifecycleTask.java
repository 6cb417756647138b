/*
 * Lifecycle task reporting the otd component type and no properties.
 */
package com.oracle.weblogic.lifecycle.plugin.otd;

import com.oracle.weblogic.lifecycle.LifecycleTask;

import java.util.Collections;
import java.util.Map;

/**
 * OTD Lifecycle task.
 */
public class OTDLifecycleTask implements LifecycleTask {
  @Override
  public String getComponentType() {
    return OTDConstants.PARTITION_TYPE;
  }

  @Override
  public Map getProperties() {
    // Immutable and shared, so callers cannot add entries.
    return Collections.emptyMap();
  }
}
