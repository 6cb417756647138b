package com.oracle.weblogic.rcm.framework.jdkinteg;

import com.oracle.weblogic.rcm.framework.base.RCMHelper;

import jdk.management.resource.ResourceContext;
import jdk.management.resource.ResourceContextFactory;

/**
 * Binds the current thread to the JDK resource context its work is accounted to.
 */
public final class ThreadContextBindingManager {

    private ThreadContextBindingManager() {
    }

    /**
     * Unbinds the current thread from the context it is bound to and binds it to the new one.
     *
     * @param resourceContext the new context; null (or the unassigned context) leaves the thread unassigned
     */
    public static void bindThreadTo(ResourceContext resourceContext) {
        ResourceContextFactory factory = ResourceContextFactory.getInstance();
        ResourceContext unassigned = factory.getUnassignedContext();
        ResourceContext current = factory.getThreadContext(Thread.currentThread());
        if (current != null && current.equals(resourceContext)) {
            return;
        }
        if (RCMHelper.isDebugEnabled()) {
            RCMHelper.debug("[ThreadContextBindingManager] [" + Thread.currentThread().getName() + "] "
                    + (current == null ? null : current.getName()) + " -> "
                    + (resourceContext == null ? null : resourceContext.getName()));
        }
        if (current != null && !current.equals(unassigned)) {
            current.unbindThreadFromContext();
        }
        if (resourceContext != null && !resourceContext.equals(unassigned)) {
            resourceContext.bindThreadToContext();
        }
    }
}
