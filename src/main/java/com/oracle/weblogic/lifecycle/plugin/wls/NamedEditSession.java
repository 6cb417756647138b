/*
 * Opens a WebLogic edit session under a freshly generated name and holds the JMX connections it
 * needs. Construction connects to the domain runtime MBean server, looks up or creates the session
 * through its configuration manager, then connects to the server named by the session's JNDI name.
 * The manager and both connectors stay in fields, so resolve, close and the change check can find
 * the session again by name. Close ends the instance's use.
 */
package com.oracle.weblogic.lifecycle.plugin.wls;

import com.oracle.weblogic.lifecycle.LifecycleContext;
import com.oracle.weblogic.lifecycle.LifecycleException;
import com.oracle.weblogic.lifecycle.LifecycleRuntime;
import com.oracle.weblogic.lifecycle.core.LifecycleUtils;

import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;

import weblogic.management.ManagementException;
import weblogic.management.jmx.MBeanServerInvocationHandler;
import weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean;
import weblogic.management.runtime.DomainRuntimeMBean;
import weblogic.management.runtime.EditSessionConfigurationManagerMBean;
import weblogic.management.runtime.EditSessionConfigurationRuntimeMBean;

public class NamedEditSession {

    /**
     * The random long is appended with no separator, so a name reads like
     * com-oracle-weblogic-lifecycle-plugin-wls42, or wls-42 at the end for a negative value.
     */
    private static String EDIT_SESSION_NAME_PREFIX = "com-oracle-weblogic-lifecycle-plugin-wls";

    /**
     * When true, a missing session throws instead of being created, and close and resolve leave
     * the session alone. Nothing in this class sets it.
     */
    boolean clientManaged = false;

    private WLSHelper wlshelper;

    private JMXConnector connector;

    private JMXConnector domainRuntimeConnector;

    private String editSessionName;

    private EditSessionConfigurationManagerMBean editSessionMBean;

    private static final WLSPluginMessageTextFormatter messageTextFormatter = WLSPluginMessageTextFormatter
            .getInstance();

    protected NamedEditSession(LifecycleRuntime runtime, LifecycleContext ctx, WLSHelper wlshelper) throws LifecycleException {

        Objects.requireNonNull(runtime);
        Objects.requireNonNull(wlshelper);

        this.wlshelper = wlshelper;

        // Set before getEditSession, because that method looks up or creates the session under
        // this name.
        this.editSessionName = newEditSessionName();

        EditSessionConfigurationRuntimeMBean erm = getEditSession(runtime);
        
        // This second connector reaches the server hosting the session, located by the session's
        // JNDI name. It is the one getConnector returns.
        this.connector = wlshelper.getJMXConnector(runtime, erm.getEditSessionServerJndi());
    }
    
    protected JMXConnector getConnector() {
        return this.connector;
    }

    private EditSessionConfigurationRuntimeMBean getEditSession(LifecycleRuntime runtime) throws LifecycleException {
        Objects.requireNonNull(runtime);

        try {
            this.domainRuntimeConnector = wlshelper.getJMXConnector(runtime,
                    "weblogic.management.mbeanservers.domainruntime");
            MBeanServerConnection connection = wlshelper.connectToRuntime(this.domainRuntimeConnector);
            DomainRuntimeServiceMBean ds = (DomainRuntimeServiceMBean) MBeanServerInvocationHandler.
                    newProxyInstance(connection, wlshelper.getDomainRuntimeService());
            final DomainRuntimeMBean dm = ds.getDomainRuntime();
            this.editSessionMBean = dm.getEditSessionConfigurationManager();
            
            // Null means no session by this name exists yet, which is the usual case for a freshly
            // generated random name.
            EditSessionConfigurationRuntimeMBean erm = this.editSessionMBean.lookupEditSessionConfiguration(this.editSessionName);

            if (erm == null) {
                if (isClientManaged())
                    throw new LifecycleException(messageTextFormatter.editSessionNotFound(this.editSessionName));
                
                if (LifecycleUtils.isDebugEnabled())
                    LifecycleUtils.debug("Creating LCM Managed edit session " + this.editSessionName);
                erm = this.editSessionMBean.createEditSessionConfiguration(this.editSessionName, "LCM Edit Session");
            } else {
                // the edit session exists; if it needs a merge, resolve it
                if (erm.isMergeNeeded()) {
                    if (LifecycleUtils.isDebugEnabled())
                        LifecycleUtils.debug("Resolving edit session");
                    // The merge is resolved over the domain runtime connection, not the session
                    // server's connection.
                    wlshelper.resolve(connection);
                }
            }

            return erm;

        } catch (Exception ex) {
            // The constructor cannot complete after this, so no caller can reach close; the domain
            // runtime connector must be released here.
            wlshelper.closeJMXConnection(this.domainRuntimeConnector);
            throw new LifecycleException(ex);
        }
    }
    
    protected boolean isClientManaged() {
        return this.clientManaged;
    }

    /**
     * Destroys the session only when it is not client-managed. The finally block then closes the
     * session connector if one was opened, and always closes the domain runtime connector, even
     * when the lookup or the destroy throws.
     */
    protected void close() throws LifecycleException {
        try {
            if (!isClientManaged()) {
                if (LifecycleUtils.isDebugEnabled())
                    LifecycleUtils.debug("Removing LCM Managed edit session " + this.editSessionName);
                EditSessionConfigurationRuntimeMBean editSession = this.editSessionMBean.
                        lookupEditSessionConfiguration(this.editSessionName);
                // A missing session is raised as a ManagementException, so it goes through the
                // same LifecycleException wrapping and still reaches the finally block.
                if (editSession == null) {
                    throw new ManagementException(messageTextFormatter.editSessionNotFound(this.editSessionName));
                }
                this.editSessionMBean.forceDestroyEditSessionConfiguration(editSession);
            }
        } catch (Exception ex) {
            throw new LifecycleException(ex);
        } finally {
            if (this.connector != null) 
                wlshelper.closeJMXConnection(this.connector);
            wlshelper.closeJMXConnection(this.domainRuntimeConnector);
        }
    }

    private String newEditSessionName() throws LifecycleException {
        return NamedEditSession.EDIT_SESSION_NAME_PREFIX + ThreadLocalRandom.current().nextLong();
    }

    /**
     * Looks the session up again by name and resolves a pending merge over the supplied
     * connection. Client-managed sessions are skipped.
     */
    protected void resolve(MBeanServerConnection connection) throws LifecycleException {
        try {
            if (!isClientManaged()) {
                EditSessionConfigurationRuntimeMBean erm = this.editSessionMBean
                        .lookupEditSessionConfiguration(this.editSessionName);

                if (erm.isMergeNeeded()) {
                    wlshelper.resolve(connection);
                }
            }
        } catch (Exception ex) {
            throw new LifecycleException(ex);
        }
    }
    
    /**
     * Returns false when no manager is set or no session by this name exists. Otherwise it asks
     * the session itself.
     */
    private boolean containsUnactivatedChanges() {
        if (this.editSessionMBean != null) {
            EditSessionConfigurationRuntimeMBean erm = this.editSessionMBean.lookupEditSessionConfiguration(this.editSessionName);
            if (erm != null) {
                return erm.containsUnactivatedChanges();
            }
        }
        return false;
    }

    public String getName() {
        return this.editSessionName;
    }
}
