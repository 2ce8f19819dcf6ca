/*
 * Counts dropped messages per client and per group in two bounded maps, each ordered by last
 * access, and publishes immutable copies for readers. The counting methods, clear and the snapshot
 * task all hold the service's monitor, so the maps are never touched by two threads at once.
 * fetchStatistics builds the copies on its own single thread and removes stale entries from the
 * live maps as it goes. The getters only read the volatile snapshots, so they return the state as
 * of the last completed fetch, or an empty map before the first one and after clear.
 */
package service;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import messagedrop.ClientDropStats;
import messagedrop.DropReason;
import messagedrop.DropStats;
import messagedrop.GroupDropStats;

/**
 * The dropped messages of this node, by client and by shared subscription group.
 */
@Singleton
public class MessageDroppedService {

    //At most this many clients, and as many groups, are kept
    private static final int MAX_ENTRIES = 100;
    //Only clients and groups that dropped messages in the last 4 days are shown
    private static final long MAX_AGE_MS = TimeUnit.DAYS.toMillis(4);

    /**
     * Both maps use access order. The get in each counting method moves an existing entry to the
     * end, so the eviction order is by last drop.
     */
    private final Map<String, ClientDropStats> clients = lastDroppedLast();
    private final Map<String, GroupDropStats> groups = lastDroppedLast();

    //The last snapshot, read by the page
    private volatile Map<String, ClientDropStats> clientSnapshot = ImmutableMap.of();
    private volatile Map<String, GroupDropStats> groupSnapshot = ImmutableMap.of();

    private final ListeningExecutorService executor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setDaemon(true).setNameFormat("message-dropped-statistics").build()));

    /**
     * Creates the stats on the first drop. For example, the 101st distinct client evicts the
     * client whose last drop is the oldest.
     */
    public synchronized void clientMessageDropped(final String clientId, final DropReason reason, final long timestamp) {
        ClientDropStats stats = clients.get(clientId);
        if (stats == null) {
            stats = new ClientDropStats();
            clients.put(clientId, stats);
        }
        stats.count(reason, timestamp);
    }

    public synchronized void groupMessageDropped(final String group, final DropReason reason, final long timestamp) {
        GroupDropStats stats = groups.get(group);
        if (stats == null) {
            stats = new GroupDropStats();
            groups.put(group, stats);
        }
        stats.count(reason, timestamp);
    }

    //Takes a snapshot on another thread
    public ListenableFuture<Void> fetchStatistics() {
        // The returned future completes when the snapshots are set. Fetches queue on the single
        // thread, so they run one after another.
        return executor.submit(new Callable<Void>() {
            @Override
            public Void call() {
                // This takes the same lock as the synchronized methods, so no drop is counted
                // while the maps are copied and pruned.
                synchronized (MessageDroppedService.this) {
                    // For example, if now is 400000000 ms, then oldest is 400000000 - 345600000 =
                    // 54400000. Entries whose last drop came before that are removed.
                    final long oldest = System.currentTimeMillis() - MAX_AGE_MS;
                    clientSnapshot = snapshot(clients, oldest);
                    groupSnapshot = snapshot(groups, oldest);
                }
                return null;
            }
        });
    }

    public Map<String, ClientDropStats> getClientDropStats() {
        return clientSnapshot;
    }

    public Map<String, GroupDropStats> getGroupDropStats() {
        return groupSnapshot;
    }

    /**
     * Also resets the snapshots, so readers see empty maps at once rather than the last fetched
     * state.
     */
    public synchronized void clear() {
        clients.clear();
        groups.clear();
        clientSnapshot = ImmutableMap.of();
        groupSnapshot = ImmutableMap.of();
    }

    //Copies the stats of the entries that dropped since oldest, and forgets the others
    @SuppressWarnings("unchecked")
    private static <T extends DropStats> Map<String, T> snapshot(final Map<String, T> stored, final long oldest) {
        final ImmutableMap.Builder<String, T> snapshot = ImmutableMap.builder();
        final Iterator<Map.Entry<String, T>> entries = stored.entrySet().iterator();
        while (entries.hasNext()) {
            final Map.Entry<String, T> entry = entries.next();
            // The comparison is strict, so an entry whose last drop is exactly at oldest stays.
            // Removing it through the iterator changes the live map, so a stale client is gone for
            // good, not just hidden.
            if (entry.getValue().getLastDropTime() < oldest) {
                entries.remove();
            } else {
                // Readers get a copy, so later counting does not change a published snapshot. The
                // cast is unchecked and relies on copy returning the same stats type.
                snapshot.put(entry.getKey(), (T) entry.getValue().copy());
            }
        }
        return snapshot.build();
    }

    //The least recently dropped entry goes first when a new one needs the room
    private static <T> Map<String, T> lastDroppedLast() {
        // 16 and 0.75 are the usual initial capacity and load factor. True selects access order,
        // which is what makes a get count as use.
        return new LinkedHashMap<String, T>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, T> eldest) {
                // Runs after each insert, so the size is checked at 101 and the eldest entry goes,
                // which keeps each map at no more than 100 entries.
                return size() > MAX_ENTRIES;
            }
        };
    }
}
