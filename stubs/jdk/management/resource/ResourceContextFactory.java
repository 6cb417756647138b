/* Stand-in for the Oracle JDK's jdk.management.resource.ResourceContextFactory (host API, not part of this
   project): contexts, thread binding, the unassigned and totals contexts, CPU time from ThreadMXBean, and retained
   heap counted after garbage collections from what is still held. */
package jdk.management.resource;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.management.NotificationEmitter;

import com.sun.management.GarbageCollectionNotificationInfo;

/**
 * Creates and finds resource contexts and knows which context each thread is bound to. A thread bound to no
 * context counts against the unassigned context; every consumption is also counted in the totals context.
 * THREAD_CPU is the CPU time (ns) of a thread while bound, charged when it is unbound or rebound, when the
 * THREAD_CPU meter is read and on requestAccurateUpdate. Heap an application holds is reported when allocated
 * (see ResourceInstrumentation.allocate); after each garbage collection every context's HEAP_RETAINED meter is
 * brought, with HIGH accuracy, to the size of the objects it still holds.
 */
public final class ResourceContextFactory {
    private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();
    private static final ThreadLocal<Boolean> UPDATING_CPU = ThreadLocal.withInitial(() -> Boolean.FALSE);
    private static final ExecutorService UPDATER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ResourceContext-AccurateUpdate");
        t.setDaemon(true);
        return t;
    });
    private static final ResourceContextFactory INSTANCE = new ResourceContextFactory();

    private final Map<String, Context> named = new ConcurrentHashMap<>();
    private final Context unassigned = new Context("unassigned");
    private final Context totals = new Context("totals");
    /** Threads ever bound, with their context (null: unassigned) and CPU time already charged; guarded by itself. */
    private final Map<Thread, Binding> bindings = new WeakHashMap<>();

    private ResourceContextFactory() {
        if (THREADS.isThreadCpuTimeSupported() && !THREADS.isThreadCpuTimeEnabled()) {
            THREADS.setThreadCpuTimeEnabled(true);
        }
        for (ResourceType type : ResourceType.ALL) {
            unassigned.addResourceMeter(SimpleMeter.create(type));
            totals.addResourceMeter(SimpleMeter.create(type));
        }
        for (GarbageCollectorMXBean collector : ManagementFactory.getGarbageCollectorMXBeans()) {
            if (collector instanceof NotificationEmitter) {
                ((NotificationEmitter) collector).addNotificationListener((n, h) -> update(() -> contexts()
                        .forEach(c -> ((Context) c).reportRetained(ResourceAccuracy.HIGH))),
                        n -> GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION.equals(n.getType()), null);
            }
        }
    }

    public static ResourceContextFactory getInstance() {
        return INSTANCE;
    }

    /** @throws IllegalArgumentException if a context of that name exists */
    public ResourceContext create(String name) {
        Context context = new Context(Objects.requireNonNull(name, "name"));
        if (name.equals(unassigned.name) || name.equals(totals.name) || named.putIfAbsent(name, context) != null) {
            throw new IllegalArgumentException("Resource context already exists: " + name);
        }
        return context;
    }

    public ResourceContext lookup(String name) {
        return unassigned.name.equals(name) ? unassigned : totals.name.equals(name) ? totals : named.get(name);
    }

    /** The unassigned context and all created contexts (not the totals, which would count everything twice). */
    public Stream<ResourceContext> contexts() {
        return Stream.concat(Stream.of(unassigned), new ArrayList<>(named.values()).stream());
    }

    public ResourceContext getThreadContext(Thread thread) {
        return contextOf(thread);
    }

    public ResourceContext getUnassignedContext() {
        return unassigned;
    }

    public ResourceContext getTotalsContext() {
        return totals;
    }

    Context contextOf(Thread thread) {
        synchronized (bindings) {
            Binding binding = bindings.get(thread);
            return binding == null || binding.context == null ? unassigned : binding.context;
        }
    }

    /** Requests the amount from the context's meter of the type (granted in full if none); counts it in totals. */
    long charge(Context context, ResourceType type, long amount, ResourceId id) {
        ResourceMeter meter = context.getMeter(type);
        long granted = meter instanceof ResourceRequest ? ((ResourceRequest) meter).request(amount, id) : amount;
        ResourceMeter total = totals.getMeter(type);
        if (context != totals && total instanceof ResourceRequest) {
            ((ResourceRequest) total).request(granted, id);
        }
        return granted;
    }

    /** Runs an update on the updater thread, which then leaves the context a notification may have bound it to. */
    private void update(Runnable update) {
        UPDATER.execute(() -> {
            try {
                update.run();
            } finally {
                rebind(Thread.currentThread(), null, null);
            }
        });
    }

    /** Moves a thread to a context (null: unassigned), or only from 'from' when given; CPU used so far is charged. */
    private void rebind(Thread thread, Context from, Context to) {
        List<Charge> charges = new ArrayList<>(1);
        synchronized (bindings) {
            Binding binding = bindings.get(thread);
            if (from != null && (binding == null || binding.context != from)) {
                return;
            }
            if (binding == null) {
                binding = new Binding();
                bindings.put(thread, binding);
            }
            sample(thread, binding, charges);
            binding.context = to == null || to.closed ? null : to;
        }
        applyCpu(charges, ResourceAccuracy.HIGHEST);
    }

    /** Charges the CPU time the thread used since last charged to the context it is bound to. */
    void chargeCpu(Thread thread) {
        List<Charge> charges = new ArrayList<>(1);
        synchronized (bindings) {
            Binding binding = bindings.get(thread);
            if (binding != null) {
                sample(thread, binding, charges);
            }
        }
        applyCpu(charges, ResourceAccuracy.HIGHEST);
    }

    private void sample(Thread thread, Binding binding, List<Charge> charges) {
        long now = THREADS.isThreadCpuTimeEnabled() ? THREADS.getThreadCpuTime(thread.getId()) : -1;
        if (now > binding.charged) {
            charges.add(new Charge(binding.context == null ? unassigned : binding.context, now - binding.charged));
            binding.charged = now;
        }
    }

    private void applyCpu(List<Charge> charges, ResourceAccuracy accuracy) {
        Boolean outer = UPDATING_CPU.get();
        UPDATING_CPU.set(Boolean.TRUE);
        try {
            ResourceId id = new ResourceInstrumentation.Id(accuracy);
            for (Charge charge : charges) {
                charge(charge.context, ResourceType.THREAD_CPU, charge.nanos, id);
            }
        } finally {
            UPDATING_CPU.set(outer);
        }
    }

    private static final class Binding {
        Context context;
        long charged;
    }

    private record Charge(Context context, long nanos) {
    }

    /** A resource context of this factory. */
    final class Context implements ResourceContext {
        private final String name;
        private final Map<ResourceType, ResourceMeter> meters = new ConcurrentHashMap<>();
        /** Objects allocated by its threads, weakly, with their sizes; guarded by itself. */
        private final Map<WeakReference<Object>, Long> held = new HashMap<>();
        private volatile boolean closed;

        private Context(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void bindThreadToContext() {
            if (this == totals) {
                throw new IllegalStateException("Cannot bind a thread to the totals context");
            }
            rebind(Thread.currentThread(), null, this == unassigned ? null : this);
        }

        @Override
        public void unbindThreadFromContext() {
            if (this != unassigned && this != totals) {
                rebind(Thread.currentThread(), this, null);
            }
        }

        @Override
        public void addResourceMeter(ResourceMeter meter) {
            ResourceMeter old = meters.put(meter.getType(), meter);
            if (old instanceof AbstractMeter && old != meter) {
                ((AbstractMeter) old).owner = null;
            }
            if (meter instanceof AbstractMeter) {
                ((AbstractMeter) meter).owner = this;
            }
        }

        @Override
        public boolean removeResourceMeter(ResourceMeter meter) {
            boolean removed = meter != null && meters.remove(meter.getType(), meter);
            if (removed && meter instanceof AbstractMeter) {
                ((AbstractMeter) meter).owner = null;
            }
            return removed;
        }

        @Override
        public ResourceMeter getMeter(ResourceType type) {
            return meters.get(type);
        }

        @Override
        public Stream<ResourceMeter> meters() {
            return new ArrayList<>(meters.values()).stream();
        }

        @Override
        public Stream<Thread> boundThreads() {
            if (this == totals) {
                throw new UnsupportedOperationException("The totals context has no bound threads");
            }
            if (this == unassigned) {
                return Thread.getAllStackTraces().keySet().stream().filter(t -> contextOf(t) == unassigned);
            }
            List<Thread> threads = new ArrayList<>();
            synchronized (bindings) {
                bindings.forEach((t, b) -> {
                    if (b.context == this && t.isAlive()) {
                        threads.add(t);
                    }
                });
            }
            return threads.stream();
        }

        @Override
        public void requestAccurateUpdate(ResourceAccuracy accuracy) {
            updateCpu(accuracy);
            if (accuracy.compareTo(ResourceAccuracy.HIGH) >= 0 && !closed) {
                update(() -> {
                    System.gc();
                    reportRetained(accuracy);
                });
            }
        }

        /** Keeps the object weakly and charges its size as retained heap (LOW); returns what is granted. */
        long hold(Object object, long size) {
            synchronized (held) {
                held.put(new WeakReference<>(object), size);
                return charge(this, ResourceType.HEAP_RETAINED, size, new ResourceInstrumentation.Id(ResourceAccuracy.LOW));
            }
        }

        /** Reports the size of the objects still held as the retained heap (the change to the meter's value). */
        void reportRetained(ResourceAccuracy accuracy) {
            ResourceMeter heap = getMeter(ResourceType.HEAP_RETAINED);
            if (heap == null || closed) {
                return;
            }
            synchronized (held) {
                held.keySet().removeIf(reference -> reference.get() == null);
                long retained = 0;
                for (long size : held.values()) {
                    retained += size;
                }
                charge(this, ResourceType.HEAP_RETAINED, retained - heap.getValue(), new ResourceInstrumentation.Id(accuracy));
            }
        }

        /** Charges the CPU time bound threads used since last charged (all threads for the totals context). */
        void updateCpu(ResourceAccuracy accuracy) {
            if (UPDATING_CPU.get()) {
                return;
            }
            List<Charge> charges = new ArrayList<>();
            synchronized (bindings) {
                for (Iterator<Map.Entry<Thread, Binding>> it = bindings.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<Thread, Binding> entry = it.next();
                    Context context = entry.getValue().context == null ? unassigned : entry.getValue().context;
                    if (this == totals || this == context) {
                        sample(entry.getKey(), entry.getValue(), charges);
                    }
                    if (!entry.getKey().isAlive()) {
                        it.remove();
                    }
                }
            }
            applyCpu(charges, accuracy == null ? ResourceAccuracy.HIGHEST : accuracy);
        }

        @Override
        public void close() {
            if (this == unassigned || this == totals || closed) {
                return;
            }
            List<Charge> charges = new ArrayList<>();
            synchronized (bindings) {
                closed = true;
                named.remove(name, this);
                bindings.forEach((t, b) -> {
                    if (b.context == this) {
                        sample(t, b, charges);
                        b.context = null;
                    }
                });
            }
            applyCpu(charges, ResourceAccuracy.HIGHEST);
        }

        @Override
        public String toString() {
            return "ResourceContext[" + name + "]";
        }
    }
}
