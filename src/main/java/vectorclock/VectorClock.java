package vectorclock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A counter per node; a node increments its own counter for each change it makes.
 */
public class VectorClock {

    /**
     * A concurrent map, so reads may run alongside updates. It takes no null node names.
     */
    private final Map<String, Integer> entries = new ConcurrentHashMap<>();

    public VectorClock() {
    }

    public VectorClock(final VectorClock clock) {
        entries.putAll(clock.entries);
    }

    /**
     * Returns the live map, not a copy; changes through it change the clock.
     */
    public Map<String, Integer> getEntries() {
        return entries;
    }

    public void increment(final String node) {
        // A node with no counter counts as 0, so its first increment stores 1.
        entries.put(node, get(node) + 1);
    }

    //Keeps the higher counter of each node
    public void merge(final VectorClock clock) {
        for (final Map.Entry<String, Integer> entry : clock.entries.entrySet()) {
            // Nodes only in this clock keep their counters: {a=1, b=3} merged with {a=2} gives
            // {a=2, b=3}.
            entries.put(entry.getKey(), Math.max(get(entry.getKey()), entry.getValue()));
        }
    }

    public void removeNode(final String node) {
        entries.remove(node);
    }

    //The counter of the node, 0 when it has none
    int get(final String node) {
        final Integer value = entries.get(node);
        return value == null ? 0 : value;
    }

    @Override
    public boolean equals(final Object other) {
        // A node stored with 0 makes a clock unequal to one without that node, though get gives 0
        // for both.
        return other instanceof VectorClock && entries.equals(((VectorClock) other).entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    @Override
    public String toString() {
        return entries.toString();
    }
}
