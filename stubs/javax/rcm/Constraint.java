/* Stand-in for the JSR-284 javax.rcm.Constraint (host API, not part of this project). */
package javax.rcm;

/**
 * Asked before a consumption in a resource domain; decides what may be granted.
 */
public interface Constraint {

    /**
     * @param currentUsage  usage of the domain before the consumption
     * @param proposedUsage currentUsage plus the amount asked for
     * @return the most the constraint allows; the engine grants min(amount, result) over all constraints,
     *         and never less than 0
     */
    long preConsume(ResourceDomain domain, long currentUsage, long proposedUsage);
}
