/* Stand-in for WebLogic Server's weblogic.work.WorkAdapter (host API, not part of this project). */
package weblogic.work;

/**
 * A unit of work to be scheduled on a work manager; subclasses implement {@link #run()}.
 */
public abstract class WorkAdapter implements Runnable {
}
