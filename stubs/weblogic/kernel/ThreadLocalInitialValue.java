/* Stand-in for WebLogic Server's weblogic.kernel.ThreadLocalInitialValue (host API, not part of this project). */
package weblogic.kernel;

/**
 * Supplies the values of an {@link AuditableThreadLocal}: the initial value and the value it is reset to.
 */
public class ThreadLocalInitialValue {

    private final boolean inheritable;

    /** @param inheritable whether a child thread starts with its parent's value */
    public ThreadLocalInitialValue(boolean inheritable) {
        this.inheritable = inheritable;
    }

    public boolean isInheritable() {
        return inheritable;
    }

    protected Object initialValue() {
        return null;
    }

    /** The value a thread's local is reset to; by default a fresh initial value. */
    protected Object resetValue(Object currentValue) {
        return initialValue();
    }
}
