package com.oracle.weblogic.rcm.framework.jdkinteg;

import com.oracle.weblogic.rcm.framework.base.RCMHelper;
import com.oracle.weblogic.rcm.framework.spi.ManagedAccountingContext;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceContext;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceContextManager;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.inject.Singleton;

import jdk.management.resource.ResourceContext;
import jdk.management.resource.ResourceContextFactory;

import org.jvnet.hk2.annotations.Service;

/**
 * The RCM SPI offered to other subsystems: RCM resource contexts backed by the JDK resource contexts of
 * {@link ResourceContextManager}, and accounting of work to the global runtime.
 */
@Service
@Singleton
public class RCMResourceContextManagerImpl implements RCMResourceContextManager {

    @Override
    public boolean isRCMEnabled() {
        return RCMHelper.isRcmEnabled();
    }

    @Override
    public boolean isHeapRetainedMetricAvailable() {
        return RCMHelper.isHeapRetainedMetricAvailable();
    }

    /** @return the context of that name if its JDK context is initialized, else null */
    @Override
    public RCMResourceContext getRCMResourceContext(String name) {
        return ResourceContextManager.getJDKRMResourceContext(name) == null ? null : findOrCreateRCMResourceContext(name);
    }

    @Override
    public RCMResourceContext findOrCreateRCMResourceContext(String name) {
        return ResourceContextManager.getInstance().findOrCreateRCMResourceContext(name);
    }

    @Override
    public RCMResourceContext getGlobalRCMResourceContext() {
        ResourceContext global = ResourceContextManager.getInstance().getGlobalJDKRMResourceContext();
        return global == null ? null : findOrCreateRCMResourceContext(global.getName());
    }

    @Override
    public <T> T accountAsGlobal(Callable<T> callable) throws ExecutionException {
        try (ManagedAccountingContext context = setAccountingContextAsGlobal()) {
            return callable.call();
        } catch (ExecutionException e) {
            throw e;
        } catch (Exception e) {
            throw new ExecutionException(e);
        }
    }

    @Override
    public void accountAsGlobal(Runnable runnable) throws ExecutionException {
        accountAsGlobal(() -> {
            runnable.run();
            return null;
        });
    }

    /** Binds the current thread to the global context until the returned context is closed. */
    @Override
    public ManagedAccountingContext setAccountingContextAsGlobal() {
        ResourceContext global = ResourceContextManager.getInstance().getGlobalJDKRMResourceContext();
        if (global == null) {
            return () -> { };
        }
        ResourceContext previous = ResourceContextFactory.getInstance().getThreadContext(Thread.currentThread());
        ThreadContextBindingManager.bindThreadTo(global);
        return () -> ThreadContextBindingManager.bindThreadTo(previous);
    }
}
