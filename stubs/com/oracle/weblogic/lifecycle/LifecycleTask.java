/* Stand-in for the WebLogic lifecycle manager's com.oracle.weblogic.lifecycle.LifecycleTask (host API, not part of this project). */
package com.oracle.weblogic.lifecycle;

import java.util.Map;

/**
 * A task a plug-in started on a runtime; its properties let the task plug-in of the same
 * component type find the task again.
 */
public interface LifecycleTask {

    Map getProperties();

    /**
     * @return the runtime type that runs the task, e.g. "wls"
     */
    String getComponentType();
}
