/*
 * Holds a lifecycle task's property map and component type exactly as passed to the second
 * constructor, with no copy or check; the no-argument constructor leaves both null.
 */
package com.oracle.weblogic.lifecycle.plugin.wls;

import com.oracle.weblogic.lifecycle.LifecycleTask;

import java.util.Map;

import org.jvnet.hk2.annotations.Service;

@Service
public class LifecycleTaskImpl implements LifecycleTask {

    private Map properties;
    private String componentType;

    public LifecycleTaskImpl() {}

    public LifecycleTaskImpl(Map properties, String componentType) {
        this.properties = properties;
        this.componentType = componentType;
    }

    @Override
    public Map getProperties() {
        return properties;
    }

    public String getComponentType() {
        return componentType;
    }
}
