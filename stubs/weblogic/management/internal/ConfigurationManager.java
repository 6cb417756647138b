/* Stand-in for WebLogic Server's configuration manager (host, not part of this project): the edit of the domain's
   edit service or of a named edit session, activated through the server's activation. */
package weblogic.management.internal;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import weblogic.management.configuration.DomainMBean;
import weblogic.management.mbeanservers.edit.ActivationTaskMBean;
import weblogic.management.mbeanservers.edit.ConfigurationManagerMBean;

/**
 * An edit: startEdit copies the running configuration into an edit tree (or goes on with the open one), activate
 * hands the edit tree to the server's activation and closes the edit, undoUnactivatedChanges drops it. If another edit
 * was activated meanwhile, the edit needs a merge: resolve takes that activation's changes into the edit tree, keeping
 * this edit's own.
 */
final class ConfigurationManager implements ConfigurationManagerMBean {

    private final ManagementServers servers;
    private DomainConfig edit;
    /** The running configuration as it was when the edit started, and the number of activations then. */
    private DomainConfig base;
    private int activations;

    ConfigurationManager(ManagementServers servers) {
        this.servers = servers;
    }

    /** The root of the open edit tree, or null. */
    synchronized ConfigBean tree() {
        return edit == null ? null : edit.root();
    }

    /** True if an edit is open and another one was activated since it started. */
    synchronized boolean isMergeNeeded() {
        return edit != null && activations != servers.activations();
    }

    /**
     * Both arguments are ignored in this stub, which has no edit lock to wait for. In WebLogic,
     * startEdit waits up to waitTimeInMillis for a lock another user holds, then fails.
     */
    @Override
    public synchronized DomainMBean startEdit(int waitTimeInMillis, int timeOutInMillis) {
        if (edit == null) {
            edit = servers.running().copy();
            base = servers.running().copy();
            activations = servers.activations();
        }
        return edit.getDomain();
    }

    /** The edit tree holds the changes; there is no separate unsaved state here. */
    @Override
    public synchronized void save() {
        if (edit == null) {
            throw new IllegalStateException("No edit to save: startEdit first");
        }
    }

    @Override
    public synchronized ActivationTaskMBean activate(long timeoutInMillis) {
        if (edit == null) {
            throw new IllegalStateException("No edit to activate: startEdit first");
        }
        return new LifeCycleTask.Activation(() -> {
            servers.activate(edit);
            edit = null;
        });
    }

    @Override
    public synchronized ActivationTaskMBean resolve(boolean autoResolve, long timeoutInMillis) {
        return new LifeCycleTask.Activation(() -> {
            if (isMergeNeeded()) {
                DomainConfig resolved = servers.running().copy();
                merge(base.root(), edit.root(), resolved.root());
                edit = resolved;
                base = servers.running().copy();
                activations = servers.activations();
            }
        });
    }

    @Override
    public synchronized void undoUnactivatedChanges() {
        edit = null;
    }

    /**
     * True whenever any edit is open, whoever asks. WebLogic answers only whether the caller holds
     * the edit lock.
     */
    @Override
    public synchronized boolean isEditor() {
        return edit != null;
    }

    /** Makes in {@code into} the changes from {@code before} to {@code after} (beans matched by kind and name). */
    private static void merge(ConfigBean before, ConfigBean after, ConfigBean into) {
        Set<String> properties = new TreeSet<>(before.attributes.keySet());
        properties.addAll(after.attributes.keySet());
        for (String property : properties) {
            String value = after.attributes.get(property);
            if (!Objects.equals(before.attributes.get(property), value)) {
                if (value == null) {
                    into.attributes.remove(property);
                } else {
                    into.attributes.put(property, value);
                }
            }
        }
        for (ConfigBean child : before.children) {
            if (match(after, child) == null && match(into, child) != null) {
                into.children.remove(match(into, child));
            }
        }
        for (ConfigBean child : new ArrayList<>(after.children)) {
            ConfigBean was = match(before, child);
            ConfigBean is = match(into, child);
            if (was == null && is == null) {
                into.addChild(child);
            } else if (was != null && is != null) {
                merge(was, child, is);
            }
        }
    }

    private static ConfigBean match(ConfigBean parent, ConfigBean child) {
        for (ConfigBean candidate : parent.children) {
            if (candidate.kind.equals(child.kind) && Objects.equals(candidate.getName(), child.getName())) {
                return candidate;
            }
        }
        return null;
    }
}
