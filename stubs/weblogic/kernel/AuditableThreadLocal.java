/* Stand-in for WebLogic Server's weblogic.kernel.AuditableThreadLocal (host API, not part of this project). */
package weblogic.kernel;

/**
 * A thread local whose values come from a {@link ThreadLocalInitialValue}.
 */
public final class AuditableThreadLocal {

    private final ThreadLocal<Object> local;

    AuditableThreadLocal(ThreadLocalInitialValue values) {
        this.local = values.isInheritable() ? new InheritableThreadLocal<Object>() {
            @Override
            protected Object initialValue() {
                return values.initialValue();
            }
        } : ThreadLocal.withInitial(values::initialValue);
    }

    public Object get() {
        return local.get();
    }
}
