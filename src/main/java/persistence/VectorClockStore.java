package persistence;

import com.google.common.collect.ImmutableList;

import vectorclock.VectorClock;

public class VectorClockStore {

    private final VectorClockStorage storage;

    public VectorClockStore(final VectorClockStorage storage) {
        this.storage = storage;
    }

    //The stored clock of the key, which changes with it, or a new empty clock
    public VectorClock getVectorClock(final String key) {
        // Returns the stored object itself. A fresh empty clock is not stored, so changes made to
        // it are lost.
        final VectorClock clock = storage.get(key);
        return clock == null ? new VectorClock() : clock;
    }

    //A copy of the stored clock of the key, or a new empty clock
    public VectorClock loadVectorClock(final String key) {
        return new VectorClock(getVectorClock(key));
    }

    //Stores a copy, so the given clock stays the caller's
    public void putVectorClock(final String key, final VectorClock clock) {
        storage.put(key, new VectorClock(clock));
    }

    //Counts a change of this node and returns a copy of the new clock
    public VectorClock incrementVectorClock(final String key, final String node) {
        // Works on a copy and stores a second copy, so the returned clock is never the stored one.
        final VectorClock clock = loadVectorClock(key);
        clock.increment(node);
        putVectorClock(key, clock);
        return clock;
    }

    public void removeVectorClock(final String key) {
        storage.remove(key);
    }

    /**
     * The keys at this moment; later puts and removes do not change the list.
     */
    public ImmutableList<String> getTrackedKeys() {
        return ImmutableList.copyOf(storage.keySet());
    }
}
