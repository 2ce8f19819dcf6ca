package messagedrop;

/**
 * The dropped messages of one client or group: the time of the first and the last drop, and a count per reason.
 */
public class DropStats implements Cloneable {

    private long firstDropTime;
    private long lastDropTime;
    /**
     * One slot per reason, indexed by ordinal.
     */
    private int[] counts = new int[DropReason.values().length];

    //Counts one more drop
    public void count(final DropReason reason, final long timestamp) {
        // 0 means no drop yet. Drops at 500 and then 300 give a first time of 300 and a last time
        // of 500.
        if (firstDropTime == 0 || timestamp < firstDropTime) {
            firstDropTime = timestamp;
        }
        lastDropTime = Math.max(lastDropTime, timestamp);
        counts[reason.ordinal()]++;
    }

    public long getFirstDropTime() {
        return firstDropTime;
    }

    public long getLastDropTime() {
        return lastDropTime;
    }

    public int getInternalErrorCount() {
        return getCount(DropReason.INTERNAL_ERROR);
    }

    public int getClientNotConnectedCount() {
        return getCount(DropReason.CLIENT_NOT_CONNECTED);
    }

    public int getInflightQueueFullCount() {
        return getCount(DropReason.INFLIGHT_QUEUE_FULL);
    }

    int getCount(final DropReason reason) {
        return counts[reason.ordinal()];
    }

    //A copy that later drops do not change
    public DropStats copy() {
        try {
            final DropStats copy = (DropStats) clone();
            // clone copies fields shallowly, so the array needs its own copy, or the copy's counts
            // would keep growing.
            copy.counts = counts.clone();
            return copy;
        } catch (final CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable.
            throw new AssertionError(e);
        }
    }
}
