/* Stand-in for WebLogic Server's weblogic.work.WorkManagerControl (host API, not part of this project): records how far the work of each partition is slowed down (0 = full speed, 10 = slowest). */
package weblogic.work;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Slows down and speeds up the work managers of partitions.
 */
public final class WorkManagerControl {

    /** The greatest slow-down extent. */
    public static final int MAX_EXTENT = 10;

    private static final WorkManagerControl INSTANCE = new WorkManagerControl();

    private final Map<String, Integer> slowDownExtents = new ConcurrentHashMap<>();

    private WorkManagerControl() {
    }

    public static WorkManagerControl getInstance() {
        return INSTANCE;
    }

    /** Slows the partition's work down by {@code extent} more levels (at most to {@link #MAX_EXTENT}). */
    public boolean slowDown(String partitionName, int extent) {
        return change(partitionName, extent, "slowed down");
    }

    /** Speeds the partition's work up by {@code extent} levels (at most back to full speed). */
    public boolean speedUp(String partitionName, int extent) {
        return change(partitionName, -extent, "sped up");
    }

    /** The partition's work managers end as it stops: started again, it runs at full speed. */
    public void partitionStopped(String partitionName) {
        slowDownExtents.remove(partitionName);
    }

    /** The partition's current slow-down extent, 0 when it runs at full speed. */
    public int getSlowDownExtent(String partitionName) {
        return slowDownExtents.getOrDefault(partitionName, 0);
    }

    private boolean change(String partitionName, int delta, String what) {
        int now = slowDownExtents.compute(partitionName,
                (p, old) -> Math.max(0, Math.min(MAX_EXTENT, (old == null ? 0 : old) + delta)));
        System.out.println("<WorkManager> Partition " + partitionName + " " + what + " by " + Math.abs(delta)
                + ", slow-down extent now " + now);
        return true;
    }
}
