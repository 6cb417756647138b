/* Stand-in for WebLogic Server's domain runtime (host, not part of this project): the root of the domain runtime
   tree on the administration server, with its named edit sessions and the partitions' life cycles. */
package weblogic.management.internal;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import weblogic.management.runtime.DomainPartitionRuntimeMBean;
import weblogic.management.runtime.DomainRuntimeMBean;
import weblogic.management.runtime.EditSessionConfigurationManagerMBean;
import weblogic.management.runtime.EditSessionConfigurationRuntimeMBean;
import weblogic.management.runtime.ElasticServiceManagerRuntimeMBean;
import weblogic.management.runtime.PartitionLifeCycleRuntimeMBean;
import weblogic.management.runtime.ServerLifeCycleRuntimeMBean;

/**
 * The domain runtime: the managed servers' life cycles and elastic scaling (from {@link ManagedServers}), named edit
 * sessions, each served by an edit MBean server of its own (JNDI name weblogic.management.mbeanservers.edit.SESSION),
 * and a domain partition runtime for each partition of the running configuration.
 */
public final class DomainRuntime implements DomainRuntimeMBean {

    private final ManagementServers servers;
    private final ServerRuntime runtime;
    private final ManagedServers managedServers;
    private final Map<String, EditSession> editSessions = new ConcurrentHashMap<>();
    private final Map<String, DomainPartitionRuntime> partitions = new ConcurrentHashMap<>();
    private final EditSessionConfigurationManagerMBean editSessionManager = new EditSessionConfigurationManagerMBean() {
        @Override
        public String getName() {
            return "EditSessionConfigurationManager";
        }

        @Override
        public EditSessionConfigurationRuntimeMBean lookupEditSessionConfiguration(String name) {
            return editSessions.get(name);
        }

        @Override
        public synchronized EditSessionConfigurationRuntimeMBean createEditSessionConfiguration(String name, String description) {
            if (editSessions.containsKey(name)) {
                throw new IllegalArgumentException("Edit session " + name + " already exists");
            }
            EditSession session = new EditSession(name);
            try {
                servers.serveEdit(session.getEditSessionServerJndi(), session.manager);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            editSessions.put(name, session);
            return session;
        }

        @Override
        public void forceDestroyEditSessionConfiguration(EditSessionConfigurationRuntimeMBean editSession) {
            editSessions.remove(editSession.getName());
            try {
                servers.close(editSession.getEditSessionServerJndi());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    };

    DomainRuntime(ManagementServers servers, ServerRuntime runtime, ManagedServers managedServers) {
        this.servers = servers;
        this.runtime = runtime;
        this.managedServers = managedServers;
    }

    /** The domain's name. */
    @Override
    public String getName() {
        return servers.root().getName();
    }

    @Override
    public EditSessionConfigurationManagerMBean getEditSessionConfigurationManager() {
        return editSessionManager;
    }

    @Override
    public ServerLifeCycleRuntimeMBean[] getServerLifeCycleRuntimes() {
        return managedServers.getServerLifeCycleRuntimes();
    }

    @Override
    public ServerLifeCycleRuntimeMBean lookupServerLifeCycleRuntime(String serverName) {
        return managedServers.lookupServerLifeCycleRuntime(serverName);
    }

    @Override
    public ElasticServiceManagerRuntimeMBean getElasticServiceManagerRuntime() {
        return managedServers.getElasticServiceManagerRuntime();
    }

    /** The partition as the domain sees it, or null if the running configuration has no such partition. */
    @Override
    public DomainPartitionRuntimeMBean lookupDomainPartitionRuntime(String partitionName) {
        if (runtime.lookupPartitionRuntime(partitionName) == null) {
            return null;
        }
        return partitions.computeIfAbsent(partitionName, name -> new DomainPartitionRuntime(name, new PartitionLifeCycle(name, servers, runtime)));
    }

    /** A named edit session with its configuration manager. */
    private final class EditSession implements EditSessionConfigurationRuntimeMBean {
        private final String name;
        private final ConfigurationManager manager = new ConfigurationManager(servers);

        EditSession(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getEditSessionServerJndi() {
            return ManagementServers.EDIT + "." + name;
        }

        @Override
        public boolean isMergeNeeded() {
            return manager.isMergeNeeded();
        }

        /**
         * True for any open edit in this stub, changed or not. WebLogic's is true only when the
         * session holds changes not yet activated.
         */
        @Override
        public boolean containsUnactivatedChanges() {
            return manager.isEditor();
        }
    }

    /** A partition of the domain. */
    private record DomainPartitionRuntime(String getName, PartitionLifeCycleRuntimeMBean getPartitionLifeCycleRuntime)
            implements DomainPartitionRuntimeMBean {
    }
}
