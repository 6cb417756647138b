/* Stand-in for WebLogic Server's weblogic.kernel.WLSThread (host API, not part of this project). */
package weblogic.kernel;

/**
 * A thread created by the server itself (not by an application).
 */
public class WLSThread extends Thread {

    public WLSThread(Runnable target, String name) {
        super(target, name);
    }
}
