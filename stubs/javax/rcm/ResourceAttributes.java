/* Stand-in for the JSR-284 javax.rcm.ResourceAttributes (host API, not part of this project). */
package javax.rcm;

/**
 * Describes a kind of resource that resource domains are created for.
 */
public interface ResourceAttributes {

    String getName();

    /** Whether consumed amounts are given back (like open files), so a domain's usage goes down again. */
    boolean isDisposable();
}
