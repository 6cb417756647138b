/* Stand-in for WebLogic Server's weblogic.invocation.ComponentInvocationContextChangeListener (host API, not part of this project). */
package weblogic.invocation;

/**
 * Told on the thread concerned each time a component invocation context is pushed or popped.
 */
public interface ComponentInvocationContextChangeListener {

    /**
     * @param oldContext the context current before the change
     * @param newContext the context current after it
     * @param isPush true when newContext was pushed, false when oldContext was popped
     */
    void componentInvocationContextChanged(ComponentInvocationContext oldContext, ComponentInvocationContext newContext,
                                           boolean isPush);
}
