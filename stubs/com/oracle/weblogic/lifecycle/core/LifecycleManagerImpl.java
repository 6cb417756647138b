/* Stand-in for WebLogic's lifecycle manager (host, not part of this project): runtimes, partitions, contexts and tasks, the plug-ins found in HK2 by runtime type, and the server's "lcm" commands that call them. */
package com.oracle.weblogic.lifecycle.core;

import com.oracle.weblogic.lifecycle.LifecycleException;
import com.oracle.weblogic.lifecycle.LifecycleManager;
import com.oracle.weblogic.lifecycle.LifecycleOperationType;
import com.oracle.weblogic.lifecycle.LifecyclePartition;
import com.oracle.weblogic.lifecycle.LifecycleRuntime;
import com.oracle.weblogic.lifecycle.LifecycleTask;
import com.oracle.weblogic.lifecycle.LifecycleTaskPlugin;
import com.oracle.weblogic.lifecycle.PartitionPlugin;
import com.oracle.weblogic.lifecycle.QuiesceContextPlugin;
import com.oracle.weblogic.lifecycle.RuntimeManager;
import com.oracle.weblogic.lifecycle.RuntimePlugin;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.StringJoiner;

import javax.inject.Inject;

import org.glassfish.hk2.api.ServiceLocator;
import org.jvnet.hk2.annotations.Service;

/**
 * A plain lifecycle manager. It keeps the registered runtimes with the partitions known on them,
 * numbers the context of each operation (so that a later operation can start from it, {@code from=N}
 * or {@code from=N.key}) and the tasks the plug-ins return, and calls the plug-ins of a runtime's
 * type. The partition operations hand the plug-in the user's keys plus "partitionName"; waiting for
 * a task hands the task plug-in the operation's context with "operation" as a
 * {@link LifecycleOperationType}.
 */
@Service
public class LifecycleManagerImpl implements LifecycleManager, RuntimeManager {

    private static final String KEYS = " key=value...";
    /** Each command's arguments; "..." at the end means it takes keys. */
    private static final Map<String, String> SYNTAX = new LinkedHashMap<>();

    static {
        SYNTAX.put("register-runtime", "NAME TYPE" + KEYS);
        for (String op : new String[] {"create", "update", "delete"}) {
            SYNTAX.put(op + "-partition", "RUNTIME NAME" + KEYS);
        }
        for (String op : new String[] {"start", "quiesce", "restart", "migrate"}) {
            SYNTAX.put(op + "-partition", "RUNTIME NAME [PHASE]" + KEYS);
        }
        SYNTAX.put("associate", "RUNTIME/NAME RUNTIME/NAME" + KEYS);
        SYNTAX.put("dissociate", "RUNTIME/NAME RUNTIME/NAME" + KEYS);
        SYNTAX.put("sync", "RUNTIME" + KEYS);
        SYNTAX.put("partitions", "RUNTIME");
        SYNTAX.put("running", "RUNTIME");
        SYNTAX.put("exists", "RUNTIME NAME");
        SYNTAX.put("start-runtime", "RUNTIME [PHASE]" + KEYS);
        SYNTAX.put("quiesce-runtime", "RUNTIME [PHASE]" + KEYS);
        SYNTAX.put("update-context", "RUNTIME" + KEYS);
        SYNTAX.put("scale-up", "RUNTIME N" + KEYS);
        SYNTAX.put("scale-down", "RUNTIME N" + KEYS);
        for (String op : new String[] {"status", "progress", "details", "cancel", "wait"}) {
            SYNTAX.put("task-" + op, "ID");
        }
    }

    @Inject
    private ServiceLocator locator;

    /**
     * Runtimes, contexts and tasks are held only in these fields, so this stub forgets all of them
     * when its process ends, unlike WebLogic's lifecycle manager, which keeps the runtimes and
     * partitions it registers in its stored configuration across server restarts.
     */
    private final Map<String, LifecycleRuntimeImpl> runtimes = new LinkedHashMap<>();
    private final List<Map<Object, Object>> contexts = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();

    /** A task a plug-in returned, with the runtime, operation and context it came from. */
    private record Task(LifecycleTask task, LifecycleRuntime runtime, LifecycleOperationType operation,
                        Map<Object, Object> context) {
    }

    @Override
    public LifecycleRuntime getRuntime(String runtimeName) throws LifecycleException {
        LifecycleRuntimeImpl runtime = runtimes.get(runtimeName);
        if (runtime == null) {
            throw new LifecycleException("No runtime " + runtimeName);
        }
        return runtime;
    }

    /**
     * Carries out {@code lcm SUBCOMMAND ARGUMENTS key=value...} ({@code words[0]} is "lcm") and prints
     * what the plug-in returned, or the LifecycleException.
     */
    public void command(String[] words, PrintStream out) {
        String name = words.length > 1 ? words[1] : "help";
        String syntax = SYNTAX.get(name);
        if (syntax == null) {
            out.println((name.equals("help") ? "" : "Unknown lcm command " + name + ". ") + "The lcm commands:");
            SYNTAX.forEach((command, arguments) -> out.println("  lcm " + command + " " + arguments));
            return;
        }
        List<String> args = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        for (int i = 2; i < words.length; i++) {
            (words[i].contains("=") ? keys : args).add(words[i]);
        }
        int required = syntax.replaceAll("\\[\\w+]", "").replace(KEYS, "").trim().split(" ").length;
        int optional = syntax.contains("[") ? 1 : 0;
        if (args.size() < required || args.size() > required + optional || !keys.isEmpty() && !syntax.endsWith(KEYS)) {
            throw new IllegalArgumentException("Usage: lcm " + name + " " + syntax);
        }
        try {
            run(name, args, keys, out);
        } catch (LifecycleException e) {
            out.println("LifecycleException: " + e.getMessage());
        }
    }

    private void run(String command, List<String> args, List<String> keys, PrintStream out) throws LifecycleException {
        String phase = args.size() > 2 ? args.get(2) : null;
        switch (command) {
            case "register-runtime": {
                if (runtimes.containsKey(args.get(0))) {
                    throw new LifecycleException("Runtime " + args.get(0) + " is already registered");
                }
                Properties properties = new Properties();
                keys.forEach(key -> properties.setProperty(key.substring(0, key.indexOf('=')), key.substring(key.indexOf('=') + 1)));
                runtimes.put(args.get(0), new LifecycleRuntimeImpl(args.get(0), args.get(1), properties));
                out.println("Runtime " + args.get(0) + " (" + args.get(1) + ") registered");
                break;
            }
            case "create-partition": {
                LifecycleRuntimeImpl runtime = (LifecycleRuntimeImpl) getRuntime(args.get(0));
                if (runtime.getPartition(args.get(1)) != null) {
                    throw new LifecycleException("Partition " + args.get(1) + " already exists on runtime " + args.get(0));
                }
                Map<Object, Object> ctx = partitionContext(keys, args.get(1));
                PartitionPlugin plugin = plugin(PartitionPlugin.class, runtime.getRuntimeType(), false);
                LifecyclePartition partition = plugin == null
                        ? new LifecyclePartitionImpl(args.get(1), args.get(1), runtime.getRuntimeType(), runtime.getRuntimeName())
                        : plugin.create(args.get(1), () -> ctx, runtime);
                runtime.addPartition(partition);
                print(partition, ctx, out);
                break;
            }
            case "update-partition":
            case "migrate-partition": {
                LifecycleRuntimeImpl runtime = (LifecycleRuntimeImpl) partition(args.get(0), args.get(1)).runtime();
                Map<Object, Object> ctx = partitionContext(keys, args.get(1));
                PartitionPlugin plugin = plugin(PartitionPlugin.class, runtime.getRuntimeType(), true);
                LifecyclePartition partition = command.equals("update-partition")
                        ? plugin.update(args.get(1), () -> ctx, runtime)
                        : plugin.migrate(args.get(1), phase, () -> ctx, runtime);
                print(partition, ctx, out);
                break;
            }
            case "delete-partition": {
                LifecycleRuntimeImpl runtime = (LifecycleRuntimeImpl) partition(args.get(0), args.get(1)).runtime();
                Map<Object, Object> ctx = partitionContext(keys, args.get(1));
                PartitionPlugin plugin = plugin(PartitionPlugin.class, runtime.getRuntimeType(), false);
                if (plugin != null) {
                    plugin.delete(args.get(1), () -> ctx, runtime);
                }
                runtime.deletePartition(args.get(1), ctx);
                out.println("Partition " + args.get(1) + " deleted from runtime " + args.get(0));
                break;
            }
            case "start-partition":
            case "quiesce-partition":
            case "restart-partition": {
                LifecycleRuntime runtime = partition(args.get(0), args.get(1)).runtime();
                Map<Object, Object> ctx = partitionContext(keys, args.get(1));
                PartitionPlugin plugin = plugin(PartitionPlugin.class, runtime.getRuntimeType(), true);
                List<LifecycleTask> started;
                LifecycleOperationType operation;
                if (command.startsWith("start")) {
                    started = plugin.start(args.get(1), phase, () -> ctx, runtime);
                    operation = LifecycleOperationType.START_PARTITION;
                } else if (command.startsWith("quiesce")) {
                    started = plugin.quiesce(args.get(1), phase, () -> ctx, runtime);
                    operation = LifecycleOperationType.QUIESCE_PARTITION;
                } else {
                    started = plugin.restart(args.get(1), phase, () -> ctx, runtime);
                    operation = LifecycleOperationType.RESTART_PARTITION;
                }
                print(started, runtime, operation, ctx, out);
                break;
            }
            case "associate":
            case "dissociate": {
                Named first = partition(args.get(0));
                Named second = partition(args.get(1));
                Map<Object, Object> ctx = context(keys);
                for (Named named : new Named[] {first, second}) {
                    PartitionPlugin plugin = plugin(PartitionPlugin.class, named.runtime().getRuntimeType(), false);
                    if (plugin == null) {
                        continue;
                    }
                    if (command.equals("associate")) {
                        plugin.associate(() -> ctx, first.partition, second.partition, named.runtime());
                    } else {
                        plugin.dissociate(() -> ctx, first.partition, second.partition, named.runtime());
                    }
                }
                out.println("Partitions " + args.get(0) + " and " + args.get(1) + " " + command + "d");
                print("context " + keep(ctx), ctx, out);
                break;
            }
            case "sync": {
                LifecycleRuntime runtime = getRuntime(args.get(0));
                Map<Object, Object> ctx = context(keys);
                plugin(RuntimePlugin.class, runtime.getRuntimeType(), true).create(args.get(0), () -> ctx);
                out.println("Runtime " + args.get(0) + " synchronized; partitions known:");
                runtime.getPartitions().forEach(partition -> out.println("  " + show(partition)));
                break;
            }
            case "partitions": {
                List<LifecyclePartition> partitions = plugin(RuntimePlugin.class, getRuntime(args.get(0)).getRuntimeType(), true)
                        .getPartitions(args.get(0));
                out.println("Partitions on runtime " + args.get(0) + ":" + (partitions.isEmpty() ? " none" : ""));
                partitions.forEach(partition -> out.println("  " + show(partition)));
                break;
            }
            case "running": {
                LifecycleRuntime runtime = getRuntime(args.get(0));
                out.println("Runtime " + args.get(0) + " running: "
                        + plugin(RuntimePlugin.class, runtime.getRuntimeType(), true).isRunning(runtime));
                break;
            }
            case "exists":
                out.println("Partition " + args.get(1) + " exists on runtime " + args.get(0) + ": " + exists(getRuntime(args.get(0)), args.get(1)));
                break;
            case "start-runtime":
            case "quiesce-runtime":
            case "update-context":
            case "scale-up":
            case "scale-down": {
                LifecycleRuntime runtime = getRuntime(args.get(0));
                Map<Object, Object> ctx = context(keys);
                RuntimePlugin plugin = plugin(RuntimePlugin.class, runtime.getRuntimeType(), true);
                LifecycleTask task = null;
                LifecycleOperationType operation = null;
                switch (command) {
                    case "start-runtime":
                        task = plugin.start(args.get(0), args.size() > 1 ? args.get(1) : null, () -> ctx);
                        operation = LifecycleOperationType.START_RUNTIME;
                        break;
                    case "quiesce-runtime":
                        task = plugin.quiesce(args.get(0), args.size() > 1 ? args.get(1) : null, () -> ctx);
                        operation = LifecycleOperationType.QUIESCE_RUNTIME;
                        break;
                    case "update-context":
                        if (!(plugin instanceof QuiesceContextPlugin)) {
                            throw new LifecycleException("The " + runtime.getRuntimeType() + " runtime plug-in does not update contexts");
                        }
                        ((QuiesceContextPlugin) plugin).updateContext(args.get(0), () -> ctx);
                        print("context " + keep(ctx), ctx, out);
                        return;
                    case "scale-up":
                        task = plugin.scaleUp(args.get(0), number(args.get(1)), () -> ctx);
                        operation = LifecycleOperationType.SCALE_UP_RUNTIME;
                        break;
                    default:
                        task = plugin.scaleDown(args.get(0), number(args.get(1)), () -> ctx);
                        operation = LifecycleOperationType.SCALE_DOWN_RUNTIME;
                }
                print(task == null ? Collections.emptyList() : Collections.singletonList(task), runtime, operation, ctx, out);
                break;
            }
            default:
                task(args.get(0), command, out);
        }
    }

    /** The task commands: status, progress, details, cancel and wait, through the task plug-in of the task's type. */
    private void task(String id, String command, PrintStream out) throws LifecycleException {
        int number = number(id);
        if (number < 1 || number > tasks.size()) {
            throw new LifecycleException("No task " + id);
        }
        Task task = tasks.get(number - 1);
        LifecycleTaskPlugin plugin = plugin(LifecycleTaskPlugin.class, task.task.getComponentType(), true);
        // as the manager knows it, the partition of a partition operation's task (a resource group's task lacks it)
        Map<Object, Object> properties = new LinkedHashMap<Object, Object>(task.task.getProperties());
        if (task.context.get("partitionName") != null) {
            properties.putIfAbsent("partitionName", task.context.get("partitionName"));
        }
        switch (command) {
            case "task-status":
                out.println("Task " + id + " status: " + plugin.getTaskStatus(task.runtime, properties));
                break;
            case "task-progress":
                out.println("Task " + id + " progress: " + plugin.getTaskProgress(task.runtime, properties));
                break;
            case "task-details":
                LifecycleTask details = plugin.getLifecycleTask(task.runtime, properties);
                out.println("Task " + id + " details: " + (details == null ? "none" : show(details.getProperties())));
                break;
            case "task-cancel":
                plugin.cancelTask(task.runtime, properties);
                out.println("Task " + id + " cancelled");
                break;
            default: {
                Map<Object, Object> ctx = copy(task.context);
                ctx.put("operation", task.operation);
                Map<Object, Object> before = new LinkedHashMap<>(ctx);
                boolean completed = plugin.taskCompleted(task.runtime, task.task, () -> ctx);
                out.println("Task " + id + " completed: " + completed);
                Map<Object, Object> filled = new LinkedHashMap<>();
                ctx.forEach((key, value) -> {
                    if (!before.containsKey(key) || !Objects.equals(before.get(key), value)) {
                        filled.put(key, value);
                    }
                });
                print("context " + keep(ctx) + ", filled", filled, out);
            }
        }
    }

    private static int number(String word) {
        if (!word.matches("\\d{1,9}")) {
            throw new IllegalArgumentException("Not a number: " + word);
        }
        return Integer.parseInt(word);
    }

    /** A partition with the runtime it is known on. */
    private record Named(LifecyclePartition partition, LifecycleRuntime runtime) {
    }

    private Named partition(String runtimeName, String partitionName) throws LifecycleException {
        LifecycleRuntime runtime = getRuntime(runtimeName);
        LifecyclePartition partition = runtime.getPartition(partitionName);
        if (partition == null) {
            throw new LifecycleException("No partition " + partitionName + " on runtime " + runtimeName);
        }
        return new Named(partition, runtime);
    }

    /** A partition given as RUNTIME/NAME. */
    private Named partition(String runtimeAndName) throws LifecycleException {
        int slash = runtimeAndName.indexOf('/');
        if (slash < 0) {
            throw new IllegalArgumentException("A partition is given as RUNTIME/NAME, not " + runtimeAndName);
        }
        return partition(runtimeAndName.substring(0, slash), runtimeAndName.substring(slash + 1));
    }

    /** The plug-in of that contract for a runtime type, or null (or a LifecycleException if required). */
    private <T> T plugin(Class<T> contract, String type, boolean required) throws LifecycleException {
        T plugin = locator.getService(contract, type);
        if (plugin == null && required) {
            throw new LifecycleException("No " + contract.getSimpleName() + " for runtime type " + type);
        }
        return plugin;
    }

    /** The partition plug-in's isExists(String, LifecycleRuntime), which is not part of the PartitionPlugin contract. */
    private boolean exists(LifecycleRuntime runtime, String partitionName) throws LifecycleException {
        PartitionPlugin plugin = plugin(PartitionPlugin.class, runtime.getRuntimeType(), true);
        try {
            return (Boolean) plugin.getClass().getMethod("isExists", String.class, LifecycleRuntime.class)
                    .invoke(plugin, partitionName, runtime);
        } catch (NoSuchMethodException e) {
            throw new LifecycleException("The " + runtime.getRuntimeType() + " partition plug-in does not tell whether a partition exists");
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof LifecycleException ? (LifecycleException) e.getCause() : new LifecycleException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new LifecycleException(e);
        }
    }

    /**
     * The context of an operation: a copy of the context {@code from=N} (or of its map {@code from=N.key}) if given,
     * then the keys; a dotted key makes nested maps, commas make a list, a value in quotes stays one string.
     */
    @SuppressWarnings("unchecked")
    private Map<Object, Object> context(List<String> keys) throws LifecycleException {
        Map<Object, Object> ctx = new LinkedHashMap<>();
        for (String key : keys) {
            String name = key.substring(0, key.indexOf('='));
            String value = key.substring(key.indexOf('=') + 1);
            if (name.equals("from")) {
                String[] path = value.split("\\.");
                int number = number(path[0]);
                if (number < 1 || number > contexts.size()) {
                    throw new LifecycleException("No context " + path[0]);
                }
                Object from = contexts.get(number - 1);
                for (int i = 1; i < path.length && from instanceof Map; i++) {
                    from = ((Map) from).get(path[i]);
                }
                if (!(from instanceof Map)) {
                    throw new LifecycleException("Context " + value + " is not a map");
                }
                ctx.putAll(copy((Map<?, ?>) from));
            }
        }
        for (String key : keys) {
            String[] path = key.substring(0, key.indexOf('=')).split("\\.");
            String value = key.substring(key.indexOf('=') + 1);
            if (path[0].equals("from")) {
                continue;
            }
            Map<Object, Object> map = ctx;
            for (int i = 0; i < path.length - 1; i++) {
                if (!(map.get(path[i]) instanceof Map)) {
                    map.put(path[i], new LinkedHashMap<>());
                }
                map = (Map<Object, Object>) map.get(path[i]);
            }
            map.put(path[path.length - 1], value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")
                    ? value.substring(1, value.length() - 1)
                    : value.contains(",") ? new ArrayList<>(Arrays.asList(value.split(","))) : value);
        }
        return ctx;
    }

    private Map<Object, Object> partitionContext(List<String> keys, String partitionName) throws LifecycleException {
        Map<Object, Object> ctx = context(keys);
        ctx.put("partitionName", partitionName);
        return ctx;
    }

    private static Map<Object, Object> copy(Map<?, ?> map) {
        Map<Object, Object> copy = new LinkedHashMap<>();
        map.forEach((key, value) -> copy.put(key, value instanceof Map ? copy((Map<?, ?>) value) : value));
        return copy;
    }

    /** Keeps a context under the next number, for {@code from=N}. */
    private int keep(Map<Object, Object> ctx) {
        contexts.add(ctx);
        return contexts.size();
    }

    private void print(LifecyclePartition partition, Map<Object, Object> ctx, PrintStream out) {
        out.println(partition == null ? "No partition returned" : show(partition));
        print("context " + keep(ctx), ctx, out);
    }

    /** Numbers and prints the tasks an operation returned, then its context. */
    private void print(List<LifecycleTask> started, LifecycleRuntime runtime, LifecycleOperationType operation,
                       Map<Object, Object> ctx, PrintStream out) {
        if (started == null || started.isEmpty()) {
            out.println("No tasks");
        } else {
            for (LifecycleTask task : started) {
                tasks.add(new Task(task, runtime, operation, ctx));
                out.println("Task " + tasks.size() + " (" + task.getComponentType() + "): " + show(task.getProperties()));
            }
        }
        print("context " + keep(ctx), ctx, out);
    }

    private static void print(String title, Map<Object, Object> ctx, PrintStream out) {
        out.println(title + ":");
        ctx.forEach((key, value) -> out.println("  " + key + " = " + show(value)));
    }

    private static String show(Object value) {
        if (value instanceof LifecyclePartition) {
            LifecyclePartition partition = (LifecyclePartition) value;
            return "Partition " + partition.getPartitionName() + " (" + partition.getPartitionType() + ", id " + partition.getId()
                    + ") on runtime " + partition.getRuntimeName();
        }
        if (value instanceof Object[]) {
            return show(Arrays.asList((Object[]) value));
        }
        if (value instanceof Map || value instanceof Collection) {
            boolean map = value instanceof Map;
            StringJoiner joiner = new StringJoiner(", ", map ? "{" : "[", map ? "}" : "]");
            if (map) {
                ((Map<?, ?>) value).forEach((key, item) -> joiner.add(key + "=" + show(item)));
            } else {
                ((Collection<?>) value).forEach(item -> joiner.add(show(item)));
            }
            return joiner.toString();
        }
        return String.valueOf(value);
    }
}
