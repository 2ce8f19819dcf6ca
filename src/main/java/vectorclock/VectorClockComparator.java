package vectorclock;

import com.google.common.collect.Sets;

public class VectorClockComparator {

    //True when a happened strictly before b: no counter of a is higher, and one is lower
    public boolean isBefore(final VectorClock a, final VectorClock b) {
        boolean lower = false;
        // The union covers nodes known to only one clock, which count as 0 there. For example,
        // {a=1} is before {a=1, b=1}.
        for (final String node : Sets.union(a.getEntries().keySet(), b.getEntries().keySet())) {
            if (a.get(node) > b.get(node)) {
                return false;
            }
            lower |= a.get(node) < b.get(node);
        }
        // Equal clocks give false, and so do concurrent ones.
        return lower;
    }
}
