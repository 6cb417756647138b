/* Stand-in for WebLogic Server's weblogic.kernel.KernelStatus (host API, not part of this project). */
package weblogic.kernel;

/**
 * Whether the server's kernel (work managers, timers) has finished booting; the stand-in server says when.
 */
public final class KernelStatus {

    private static volatile boolean initialized;

    private KernelStatus() {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setInitialized(boolean value) {
        initialized = value;
    }
}
