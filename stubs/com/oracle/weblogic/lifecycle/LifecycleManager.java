/* Stand-in for the WebLogic lifecycle manager's com.oracle.weblogic.lifecycle.LifecycleManager (host API, not part of this project): the plug-ins only inject it. */
package com.oracle.weblogic.lifecycle;

import org.jvnet.hk2.annotations.Contract;

/**
 * The lifecycle manager, as an HK2 contract so that plug-ins can inject it.
 */
@Contract
public interface LifecycleManager {
}
