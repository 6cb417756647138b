/* Stand-in for WebLogic Server's weblogic.Server (host, not part of this project): boots what WebLogic boots for
   RCM (HK2, configuration, runtime, RCM services and partitions), then takes typed commands in which applications
   of the partitions open and close files, hold and free heap and spin the CPU, and partitions are shown, imaged,
   started, stopped and restarted (on the System work manager, as WebLogic does). */
package weblogic;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.oracle.weblogic.lifecycle.core.LifecycleManagerImpl;
import com.oracle.weblogic.rcm.framework.core.RCMInitializationService;
import com.oracle.weblogic.rcm.framework.core.RCMStartupService;
import com.sun.management.OperatingSystemMXBean;

import jdk.management.resource.ResourceAccuracy;
import jdk.management.resource.ResourceInstrumentation;
import jdk.management.resource.ResourceType;

import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.api.ServiceLocatorFactory;
import org.glassfish.hk2.utilities.ServiceLocatorUtilities;

import weblogic.descriptor.DescriptorUpdateRejectedException;
import weblogic.diagnostics.image.ImageManager;
import weblogic.invocation.ComponentInvocationContextManager;
import weblogic.invocation.ManagedInvocationContext;
import weblogic.kernel.KernelStatus;
import weblogic.management.PartitionLifeCycleException;
import weblogic.management.configuration.PartitionMBean;
import weblogic.management.internal.DomainConfig;
import weblogic.management.internal.ManagedServers;
import weblogic.management.internal.ManagementServers;
import weblogic.management.internal.PartitionRuntime;
import weblogic.management.internal.ServerRuntime;
import weblogic.management.provider.ManagementService;
import weblogic.management.runtime.FairShareConstraintRuntimeMBean;
import weblogic.management.runtime.PartitionRuntimeMBean.State;
import weblogic.management.runtime.RecourseActionEventVBean;
import weblogic.management.runtime.ResourceManagerRuntimeMBean;
import weblogic.management.runtime.ResourceRuntimeMBean;
import weblogic.management.runtime.TriggerRuntimeMBean;
import weblogic.server.GlobalServiceLocator;
import weblogic.work.WorkManagerControl;
import weblogic.work.WorkManagerFactory;

/**
 * The stand-in server. {@code java weblogic.Server CONFIG.xml} boots it and reads commands from standard input.
 */
public final class Server {

    private static final String HELP = String.join(System.lineSeparator(),
            "open P N     an application in partition P opens N files",
            "close P N    it closes N of its open files",
            "hold P N     it allocates N MB of heap and keeps it",
            "free P N     it lets go of N MB of the heap it holds",
            "spin P S     it spins the CPU for S seconds, on a thread of its own",
            "show P       P's runtime MBeans: resource manager, resources with usage, triggers with history",
            "image [P]    writes the diagnostic image of all partitions, or of partition P",
            "start P      starts partition P",
            "stop P       stops (halts) partition P",
            "restart P    restarts partition P",
            "activate F   activates the edited config.xml F: RCM follows the changes, or rejects them",
            "lcm ...      the lifecycle manager's commands on runtimes, partitions and tasks (lcm help lists them)",
            "otd          the stand-in Traffic Director's configuration mt: partitions, routes, origin-server pools",
            "help         this text",
            "quit         stops the server", "");

    private final ServiceLocator locator;
    private final ServerRuntime runtime;
    /** The domain's managed servers (life cycles, runtimes, elastic scaling), all shut down at first. */
    private final ManagedServers managedServers;
    /** The domain served over JMX on the admin server's listen port: edit, domain runtime and runtime MBean servers. */
    private final ManagementServers managementServers;
    private final Map<String, Application> applications = new LinkedHashMap<>();
    private final File imageDirectory;
    private final DomainConfig config;
    private boolean running = true;
    /** The stand-in Traffic Director admin's configuration, served beside the edit service. */
    private final oracle.otd.admin.Configuration otd = new oracle.otd.admin.Configuration("mt");

    public static void main(String[] args) throws Exception {
        // Unlike weblogic.Server, which finds config.xml in its domain directory, this stub takes
        // the file as its one argument.
        if (args.length != 1) {
            System.err.println("Usage: weblogic.Server CONFIG.xml");
            System.exit(2);
        }
        Server server = start(new File(args[0]));
        System.out.println("Server running; type help for the commands.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // The real weblogic.Server reads no commands from standard input; here the server runs
        // until end of input or quit.
        for (String line = in.readLine(); line != null && server.command(line, System.out); line = in.readLine()) {
            System.out.flush();
        }
        server.shutdown();
        System.exit(0);
    }

    /** Boots a server with the domain configuration {@code configXml}; each partition is started. */
    public static Server start(File configXml) throws Exception {
        return new Server(DomainConfig.read(configXml));
    }

    private Server(DomainConfig config) throws Exception {
        locator = ServiceLocatorUtilities.createAndPopulateServiceLocator();
        GlobalServiceLocator.setServiceLocator(locator);
        List<PartitionRuntime> partitions = new ArrayList<>();
        for (PartitionMBean partition : config.getDomain().getPartitions()) {
            Application application = new Application(partition.getName());
            applications.put(partition.getName(), application);
            partitions.add(new PartitionRuntime(partition.getName(), application::stop));
        }
        runtime = new ServerRuntime(config.getAdminServerName(), partitions);
        this.config = config;
        ManagementService.setRuntimeAccess(runtime.access(config.getDomain()));
        managedServers = new ManagedServers(config.getDomain(), config.getAdminServerName());
        managementServers = new ManagementServers(config, runtime, managedServers, this::activate);
        managementServers.getEditMBeanServer().registerMBean(otd, otd.objectName());
        imageDirectory = new File(System.getProperty("java.io.tmpdir"), "weblogic-" + runtime.getName() + "-diagnostic_images");
        KernelStatus.setInitialized(true);
        // the JDK's process CPU load covers the time since it was last read: the server reads it as it boots
        ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class).getProcessCpuLoad();
        RCMInitializationService.getInstance().start();
        RCMStartupService.getInstance().start();
        for (PartitionRuntime partition : partitions) {
            partition.start();
        }
    }

    /**
     * Carries out one command line, writing its result to {@code out}.
     *
     * @return false once the server has stopped (after quit)
     */
    public boolean command(String line, PrintStream out) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "":
                    break;
                case "open":
                    application(words).run(app -> app.open(count(words), out));
                    break;
                case "close":
                    application(words).run(app -> out.println(words[1] + ": " + app.close(count(words)) + " file(s) closed, "
                            + app.files.size() + " open"));
                    break;
                case "hold":
                    application(words).run(app -> app.hold(amount(words, "MB"), out));
                    break;
                case "free":
                    application(words).run(app -> app.free(amount(words, "MB"), out));
                    break;
                case "spin":
                    application(words).spin(amount(words, "seconds"), out);
                    break;
                case "show":
                    show(partition(words), out);
                    break;
                case "image":
                    image(words.length > 1 ? partition(words).getName() : null, out);
                    break;
                case "start":
                    applications.get(partition(words).getName()).system(app -> {
                        partition(words).start();
                        app.system(Application::start);
                    });
                    out.println("Partition " + words[1] + " is " + partition(words).getInternalState());
                    break;
                case "stop":
                    applications.get(partition(words).getName()).system(app -> partition(words).halt());
                    out.println("Partition " + words[1] + " is " + partition(words).getInternalState());
                    break;
                case "restart":
                    applications.get(partition(words).getName()).system(app -> {
                        runtime.forceRestartPartition(partition(words).getName(), 0);
                        app.system(Application::start);
                    });
                    out.println("Partition " + words[1] + " is " + partition(words).getInternalState());
                    break;
                case "otd":
                    otd.print(out);
                    break;
                case "activate":
                    if (words.length < 2) {
                        throw new IllegalArgumentException("activate needs a config.xml file");
                    }
                    try {
                        activate(DomainConfig.read(new File(words[1])));
                        out.println("Activated " + words[1]);
                    } catch (DescriptorUpdateRejectedException e) {
                        out.println("Activation rejected: " + e.getMessage());
                    }
                    break;
                case "lcm":
                    locator.getService(LifecycleManagerImpl.class).command(words, out);
                    break;
                case "help":
                    out.print(HELP);
                    break;
                case "quit":
                    shutdown();
                    out.println("Server stopped");
                    return false;
                default:
                    out.println("Unknown command " + words[0] + "; type help for the commands");
            }
        } catch (Exception e) {
            out.println("Error: " + e.getMessage());
        }
        return running;
    }

    /**
     * Activates {@code edited} (a {@link DomainConfig#copy()} of the running configuration, edited, or a config.xml
     * read anew): its difference goes as DescriptorUpdateEvents to the descriptor's listeners (RCM), which may reject
     * it with a DescriptorUpdateRejectedException, leaving everything as it was. Otherwise the running bean tree takes
     * on the edits in place (the DomainMBean that RCM reads stays the same object), a removed partition is halted and
     * dropped, and an added one gets its runtime and application, SHUTDOWN until started.
     */
    public synchronized void activate(DomainConfig edited) throws Exception {
        List<String> before = new ArrayList<>(), after = new ArrayList<>();
        for (PartitionMBean partition : config.getDomain().getPartitions()) {
            before.add(partition.getName());
        }
        for (PartitionMBean partition : edited.getDomain().getPartitions()) {
            after.add(partition.getName());
        }
        config.activate(edited, () -> before.stream().filter(name -> !after.contains(name)).forEach(name -> {
            try {
                if (runtime.lookupPartitionRuntime(name).getInternalState() != State.SHUTDOWN) {
                    runtime.lookupPartitionRuntime(name).halt();
                }
            } catch (PartitionLifeCycleException e) {
                System.out.println("<Partition> " + name + ": " + e.getMessage());
            }
            runtime.putPartitionRuntime(name, null);
            applications.remove(name).thread.shutdownNow();
        }));
        for (String name : after) {
            if (!before.contains(name)) {
                Application application = new Application(name);
                applications.put(name, application);
                runtime.putPartitionRuntime(name, new PartitionRuntime(name, application::stop));
            }
        }
    }

    /**
     * Stops the server: the applications of the running partitions end (closing their files), then RCM's services
     * stop, as WebLogic stops them.
     */
    public synchronized void shutdown() {
        if (!running) {
            return;
        }
        running = false;
        managementServers.close();
        managedServers.shutdown();
        applications.forEach((name, application) -> {
            if (runtime.lookupPartitionRuntime(name).getInternalState() == State.RUNNING) {
                application.stop();
            }
        });
        RCMStartupService.getInstance().stop();
        RCMInitializationService.getInstance().stop();
        applications.values().forEach(application -> application.thread.shutdownNow());
        ServiceLocatorFactory.getInstance().destroy(locator);
        KernelStatus.setInitialized(false);
    }

    private PartitionRuntime partition(String[] words) {
        if (words.length < 2 || runtime.lookupPartitionRuntime(words[1]) == null) {
            throw new IllegalArgumentException(words.length < 2 ? words[0] + " needs a partition" : "No partition " + words[1]);
        }
        return runtime.lookupPartitionRuntime(words[1]);
    }

    private Application application(String[] words) {
        PartitionRuntime partition = partition(words);
        if (partition.getInternalState() != State.RUNNING) {
            throw new IllegalStateException("Partition " + partition.getName() + " is " + partition.getInternalState());
        }
        return applications.get(partition.getName());
    }

    private static int count(String[] words) {
        int count = words.length < 3 ? -1 : Integer.parseInt(words[2]);
        if (count < 1) {
            throw new IllegalArgumentException(words[0] + " needs a positive number of files");
        }
        return count;
    }

    private static int amount(String[] words, String unit) {
        try {
            return count(words);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(words[0] + " needs a positive number of " + unit);
        }
    }

    private void show(PartitionRuntime partition, PrintStream out) {
        String name = partition.getName();
        out.println("Partition " + name + ": " + partition.getInternalState() + ", " + applications.get(name).files.size()
                + " open file(s), " + applications.get(name).held.size() + " MB of heap held, slow-down extent "
                + WorkManagerControl.getInstance().getSlowDownExtent(name));
        ResourceManagerRuntimeMBean manager = partition.getResourceManagerRuntime();
        if (manager == null) {
            out.println("  No resource manager");
            return;
        }
        out.println("  Resource manager " + manager.getName());
        for (ResourceRuntimeMBean resource : manager.getResourceRuntimes()) {
            out.println("    Resource " + resource.getName() + " (" + resource.getResourceType() + "): usage " + resource.getUsage());
            for (TriggerRuntimeMBean trigger : resource.getTriggerRuntimes()) {
                out.println("      Trigger " + trigger.getName() + ": activated " + trigger.isActivated() + ", last executed "
                        + (trigger.getLastTimeExecuted() == null ? "never" : trigger.getLastTimeExecuted()));
                for (RecourseActionEventVBean event : trigger.getRecourseActionEventsHistory()) {
                    out.println("        " + event.getExecutionDate() + " " + event.getAction() + (event.isActive() ? " executed" : " withdrawn")
                            + (event.isActionSuccessful() ? "" : " unsuccessfully") + " at usage " + event.getUsage());
                }
            }
            FairShareConstraintRuntimeMBean fairShare = resource.getFairShareConstraintRuntime();
            if (fairShare != null) {
                out.println("      Fair share " + fairShare.getName() + ": activated " + fairShare.isActivated());
            }
        }
    }

    /** Writes a diagnostic image through the image manager and prints where, and what the "RCM" source wrote. */
    private void image(String partition, PrintStream out) throws IOException {
        File zip = locator.getService(ImageManager.class).createDiagnosticImage(imageDirectory, partition);
        out.println("Diagnostic image " + (partition == null ? "of the server" : "of partition " + partition) + " written to " + zip);
        try (ZipFile image = new ZipFile(zip)) {
            ZipEntry rcm = image.getEntry("RCM.img");
            if (rcm != null) {
                out.println(new String(image.getInputStream(rcm).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * What an application of a partition does: it opens and closes files and holds heap, on its own thread, and spins
     * the CPU on threads of their own; the server's work for it runs on the System work manager.
     */
    private static final class Application {

        private final String partition;
        private final ExecutorService thread;
        /** Its open files, the latest first. */
        private final Deque<OpenFile> files = new ConcurrentLinkedDeque<>();
        /** The heap it holds, 1 MB each, the latest first. */
        private final Deque<byte[]> held = new ConcurrentLinkedDeque<>();
        private final List<Thread> spins = new CopyOnWriteArrayList<>();

        Application(String partition) {
            this.partition = partition;
            this.thread = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, partition + "-application");
                t.setDaemon(true);
                return t;
            });
        }

        interface Work {
            void run(Application application) throws Exception;
        }

        /** Runs {@code work} on the application's thread, in the partition's invocation context, and waits for it. */
        void run(Work work) throws Exception {
            Callable<Void> call = () -> {
                ComponentInvocationContextManager contexts = ComponentInvocationContextManager.getInstance();
                try (ManagedInvocationContext context =
                             contexts.setCurrentComponentInvocationContext(contexts.createComponentInvocationContext(partition))) {
                    work.run(this);
                }
                return null;
            };
            try {
                thread.submit(call).get();
            } catch (ExecutionException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
        }

        /**
         * Runs {@code work} as the server's work for the partition: on the System work manager, in the partition's
         * invocation context (so that it is accounted to the partition's system context), and waits for it.
         */
        void system(Work work) throws Exception {
            CompletableFuture<Void> done = new CompletableFuture<>();
            WorkManagerFactory.getInstance().getSystem().schedule(() -> {
                try {
                    work.run(this);
                    done.complete(null);
                } catch (Exception | Error e) {
                    done.completeExceptionally(e);
                }
            }, ComponentInvocationContextManager.getInstance().createComponentInvocationContext(partition));
            try {
                done.get();
            } catch (ExecutionException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
        }

        /** The server starts the application once its partition runs: its thread takes up work. */
        void start() throws Exception {
            run(app -> System.out.println("<Application> " + partition + " started"));
        }

        /** Allocates {@code mb} MB of heap, reported to the JDK's instrumentation as it is allocated, and keeps it. */
        void hold(int mb, PrintStream out) {
            for (int i = 0; i < mb; i++) {
                byte[] chunk = new byte[1 << 20];
                ResourceInstrumentation.allocate(chunk, chunk.length);
                held.push(chunk);
            }
            out.println(partition + ": " + mb + " MB of heap allocated, " + held.size() + " MB held");
        }

        /** Lets go of up to {@code mb} MB of the heap it holds, the latest first, and asks for a garbage collection. */
        void free(int mb, PrintStream out) {
            int freed = 0;
            while (freed < mb && held.poll() != null) {
                freed++;
            }
            System.gc();
            out.println(partition + ": " + freed + " MB of heap freed, " + held.size() + " MB held");
        }

        /** Spins the CPU for {@code seconds} s on a new thread, in the partition's invocation context; returns at once. */
        void spin(int seconds, PrintStream out) {
            Thread spin = new Thread(() -> {
                ComponentInvocationContextManager contexts = ComponentInvocationContextManager.getInstance();
                try (ManagedInvocationContext context =
                             contexts.setCurrentComponentInvocationContext(contexts.createComponentInvocationContext(partition))) {
                    long end = System.nanoTime() + seconds * 1_000_000_000L;
                    while (System.nanoTime() < end && !Thread.currentThread().isInterrupted()) {
                        Thread.onSpinWait();
                    }
                    System.out.println("<Application> " + partition + " stopped spinning");
                } finally {
                    ResourceInstrumentation.threadExit();
                    spins.remove(Thread.currentThread());
                }
            }, partition + "-spin");
            spin.setDaemon(true);
            spins.add(spin);
            spin.start();
            out.println(partition + ": spinning the CPU for " + seconds + " s");
        }

        /** Opens up to {@code count} files; an opening the resource manager refuses ends it, as the JDK's exception would. */
        void open(int count, PrintStream out) throws IOException {
            int opened = 0;
            while (opened < count) {
                if (ResourceInstrumentation.consume(ResourceType.FILE_OPEN, 1, ResourceAccuracy.HIGH) < 1) {
                    out.println(partition + ": opening a file was refused");
                    break;
                }
                Path path = Files.createTempFile("rcm-" + partition + "-", ".tmp");
                files.push(new OpenFile(path, new FileOutputStream(path.toFile())));
                opened++;
            }
            out.println(partition + ": " + opened + " file(s) opened, " + files.size() + " open");
        }

        /** Closes up to {@code count} of its files, the latest first; returns how many. */
        int close(int count) throws IOException {
            int closed = 0;
            while (closed < count && !files.isEmpty()) {
                files.pop().close();
                ResourceInstrumentation.consume(ResourceType.FILE_OPEN, -1, ResourceAccuracy.HIGH);
                closed++;
            }
            return closed;
        }

        /**
         * Ends the application as its partition stops: all its files are closed, its heap and spinning let go; the
         * partition's work managers end with it.
         */
        void stop() {
            try {
                spins.forEach(Thread::interrupt);
                run(app -> {
                    app.close(Integer.MAX_VALUE);
                    app.held.clear();
                });
                WorkManagerControl.getInstance().partitionStopped(partition);
            } catch (Exception e) {
                throw new IllegalStateException("Application of " + partition + " did not stop", e);
            }
        }
    }

    private record OpenFile(Path path, FileOutputStream stream) {
        void close() throws IOException {
            stream.close();
            Files.deleteIfExists(path);
        }
    }
}
