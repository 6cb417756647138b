/* Stand-in for WebLogic Server's weblogic.kernel.AuditableThreadLocalFactory (host API, not part of this project). */
package weblogic.kernel;

/**
 * Creates {@link AuditableThreadLocal}s.
 */
public final class AuditableThreadLocalFactory {

    private AuditableThreadLocalFactory() {
    }

    public static AuditableThreadLocal createThreadLocal(ThreadLocalInitialValue values) {
        return new AuditableThreadLocal(values);
    }
}
