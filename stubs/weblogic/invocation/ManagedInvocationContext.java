/* Stand-in for WebLogic Server's weblogic.invocation.ManagedInvocationContext (host API, not part of this project). */
package weblogic.invocation;

/**
 * A pushed component invocation context; closing it pops it again.
 */
public interface ManagedInvocationContext extends AutoCloseable {

    @Override
    void close();
}
