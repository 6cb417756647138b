/* Stand-in for WebLogic Server's weblogic.invocation.ComponentInvocationContextManager (host API, not part of this project): a per-thread stack of component invocation contexts whose listeners are told of each push and pop. */
package weblogic.invocation;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import weblogic.security.acl.internal.AuthenticatedSubject;

/**
 * Keeps the component invocation context of each thread. With nothing pushed, a thread runs in the global runtime.
 */
public final class ComponentInvocationContextManager {

    /** The partition name of the domain's own runtime. */
    public static final String GLOBAL_PARTITION_NAME = "DOMAIN";

    private static final ComponentInvocationContextManager INSTANCE = new ComponentInvocationContextManager();
    private static final ComponentInvocationContext GLOBAL = new Context(GLOBAL_PARTITION_NAME);

    private final ThreadLocal<Deque<ComponentInvocationContext>> stack = ThreadLocal.withInitial(ArrayDeque::new);
    private final List<ComponentInvocationContextChangeListener> listeners = new CopyOnWriteArrayList<>();

    private ComponentInvocationContextManager() {
    }

    public static ComponentInvocationContextManager getInstance() {
        return INSTANCE;
    }

    public static ComponentInvocationContextManager getInstance(AuthenticatedSubject subject) {
        return INSTANCE;
    }

    public ComponentInvocationContext createComponentInvocationContext(String partitionName) {
        return new Context(partitionName);
    }

    /** The context on top of this thread's stack, or the global one. */
    public ComponentInvocationContext getCurrentComponentInvocationContext() {
        ComponentInvocationContext top = stack.get().peek();
        return top == null ? GLOBAL : top;
    }

    /** Pushes {@code context} on this thread until the returned handle is closed. */
    public ManagedInvocationContext setCurrentComponentInvocationContext(ComponentInvocationContext context) {
        ComponentInvocationContext old = getCurrentComponentInvocationContext();
        Deque<ComponentInvocationContext> contexts = stack.get();
        contexts.push(context);
        notifyListeners(old, context, true);
        return () -> {
            if (contexts.remove(context)) {
                notifyListeners(context, getCurrentComponentInvocationContext(), false);
            }
        };
    }

    public void addInvocationContextChangeListener(ComponentInvocationContextChangeListener listener) {
        listeners.add(listener);
    }

    public void removeInvocationContextChangeListener(ComponentInvocationContextChangeListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners(ComponentInvocationContext oldContext, ComponentInvocationContext newContext,
                                 boolean isPush) {
        for (ComponentInvocationContextChangeListener listener : listeners) {
            listener.componentInvocationContextChanged(oldContext, newContext, isPush);
        }
    }

    private static final class Context implements ComponentInvocationContext {
        private final String partitionName;

        Context(String partitionName) {
            this.partitionName = partitionName;
        }

        @Override
        public String getPartitionName() {
            return partitionName;
        }

        @Override
        public boolean isGlobalRuntime() {
            return GLOBAL_PARTITION_NAME.equals(partitionName);
        }

        @Override
        public String toString() {
            return "ComponentInvocationContext[" + partitionName + "]";
        }
    }
}
