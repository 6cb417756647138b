/* Stand-in for the WebLogic lifecycle manager's com.oracle.weblogic.lifecycle.LifecycleContext (host API, not part of this project): the properties an operation hands to a plug-in. */
package com.oracle.weblogic.lifecycle;

import java.util.Map;

/**
 * The context of one lifecycle operation: named properties that the manager passes to a plug-in
 * and that the plug-in may read and add to.
 */
public interface LifecycleContext {

    /**
     * @return the mutable properties of this context
     */
    Map getProperties();
}
