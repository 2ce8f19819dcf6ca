package store;

import bucket.BucketUtils;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import configuration.ConfigurationService;

import groups.ClientGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import persistence.ReplicationFilter;
import scope.PersistenceSingleton;

/**
 * This node's client groups. A group lives in the bucket of its name, so a write made by client
 * reaches it from any bucket; the methods are synchronized for that reason.
 */
@PersistenceSingleton
public class ClientGroupLocalStore {

    //Group name -> group, one map per bucket
    private final List<Map<String, ClientGroup>> buckets = new ArrayList<>();

    @Inject
    ClientGroupLocalStore(final ConfigurationService configurationService) {
        // A group's bucket is computed from buckets.size(), so this count fixes the mapping for
        // the store's lifetime.
        final int bucketCount = configurationService.getIntProperty("persistence.bucket.count");
        for (int i = 0; i < bucketCount; i++) {
            buckets.add(new HashMap<String, ClientGroup>());
        }
    }

    /**
     * Uses the bucket of the group's name, whatever bucketIndex is, and creates the group if it is
     * missing.
     */
    public synchronized void addClient(final String client, final String group, final long timestamp, final int bucketIndex) {
        getOrCreate(group).addClient(client, timestamp);
    }

    /**
     * Creates the group if it is missing, so a remove from an unknown group leaves that group in
     * the store.
     */
    public synchronized void removeClient(final String client, final String group, final long timestamp, final int bucketIndex) {
        getOrCreate(group).removeClient(client, timestamp);
    }

    //A concurrent add: applies unless the client's last change is later
    public synchronized void markAddConflict(final String client, final String group, final long timestamp, final int bucketIndex) {
        final ClientGroup clientGroup = getOrCreate(group);
        // Example: with a last change at 100, an add at 100 applies and an add at 99 does not.
        if (timestamp >= clientGroup.getLastChange(client)) {
            clientGroup.addClient(client, timestamp);
        }
    }

    //A concurrent remove: applies only when it is later than the client's last change, so a tie keeps the client
    public synchronized void markRemoveConflict(final String client, final String group, final long timestamp, final int bucketIndex) {
        final ClientGroup clientGroup = getOrCreate(group);
        // Example: with a last change at 100, a remove at 101 applies and a remove at 100 does
        // not.
        if (timestamp > clientGroup.getLastChange(client)) {
            clientGroup.removeClient(client, timestamp);
        }
    }

    //The groups the client is in
    public synchronized ImmutableSet<String> getClients(final String client, final int bucketIndex) {
        // Walks every bucket, since a client's groups can sit in any of them.
        final ImmutableSet.Builder<String> groups = ImmutableSet.builder();
        for (final Map<String, ClientGroup> bucket : buckets) {
            for (final ClientGroup group : bucket.values()) {
                if (group.getClients().containsKey(client)) {
                    groups.add(group.getName());
                }
            }
        }
        return groups.build();
    }

    //The groups of the bucket that have clients
    public synchronized ImmutableSet<String> getGroups(final int bucketIndex) {
        final ImmutableSet.Builder<String> groups = ImmutableSet.builder();
        for (final ClientGroup group : buckets.get(bucketIndex).values()) {
            // Groups holding only removals are left out.
            if (!group.getClients().isEmpty()) {
                groups.add(group.getName());
            }
        }
        return groups.build();
    }

    //Drops the removals older than the timestamp and the groups left empty; returns their names
    public synchronized ImmutableList<String> cleanUp(final long timestamp, final int bucketIndex) {
        final ImmutableList.Builder<String> emptyGroups = ImmutableList.builder();
        // Removing through the iterators keeps the walk free of ConcurrentModificationException.
        final Iterator<ClientGroup> groups = buckets.get(bucketIndex).values().iterator();
        while (groups.hasNext()) {
            final ClientGroup group = groups.next();
            final Iterator<Long> removals = group.getRemovedClients().values().iterator();
            while (removals.hasNext()) {
                // Strictly older: with a timestamp of 1000, a removal at 999 goes and a removal at
                // 1000 stays.
                if (removals.next() < timestamp) {
                    removals.remove();
                }
            }
            // A group goes only when it has no clients and no kept removals.
            if (group.getClients().isEmpty() && group.getRemovedClients().isEmpty()) {
                groups.remove();
                emptyGroups.add(group.getName());
            }
        }
        return emptyGroups.build();
    }

    //Copies of the selected groups of the bucket, with all their clients
    public synchronized ImmutableList<ClientGroup> getForReplication(final ReplicationFilter filter, final int bucketIndex) {
        final ImmutableList.Builder<ClientGroup> groups = ImmutableList.builder();
        for (final ClientGroup group : buckets.get(bucketIndex).values()) {
            if (filter.matches(group.getName())) {
                // A copy, so changes made after this call do not reach the groups being
                // replicated.
                groups.add(new ClientGroup(group));
            }
        }
        return groups.build();
    }

    //Removes the selected groups of the bucket; returns their names
    public synchronized ImmutableList<String> removeForReplication(final ReplicationFilter filter, final int bucketIndex) {
        final ImmutableList.Builder<String> removed = ImmutableList.builder();
        final Iterator<String> groups = buckets.get(bucketIndex).keySet().iterator();
        while (groups.hasNext()) {
            final String group = groups.next();
            if (filter.matches(group)) {
                // Removing through the key iterator also drops the group from the map.
                groups.remove();
                removed.add(group);
            }
        }
        return removed.build();
    }

    //Replaces the group with a copy of the given one
    public synchronized void put(final ClientGroup clientGroup, final int bucketIndex) {
        // Stores a copy in the bucket of the name, so the caller's later changes do not reach the
        // store. Any existing group is replaced whole.
        bucketOf(clientGroup.getName()).put(clientGroup.getName(), new ClientGroup(clientGroup));
    }

    //Merges a concurrent version of the group, client by client
    public synchronized void putConflicting(final ClientGroup clientGroup, final int bucketIndex) {
        // Adds are merged before removes, each by its own timestamp under the conflict rules
        // above.
        for (final Map.Entry<String, Long> added : clientGroup.getClients().entrySet()) {
            markAddConflict(added.getKey(), clientGroup.getName(), added.getValue(), bucketIndex);
        }
        for (final Map.Entry<String, Long> removed : clientGroup.getRemovedClients().entrySet()) {
            markRemoveConflict(removed.getKey(), clientGroup.getName(), removed.getValue(), bucketIndex);
        }
    }

    public synchronized void clear(final int bucketIndex) {
        // Clears only this bucket; groups in other buckets stay.
        buckets.get(bucketIndex).clear();
    }

    private Map<String, ClientGroup> bucketOf(final String group) {
        // The bucket comes from the group's name, not from any caller's bucketIndex.
        return buckets.get(BucketUtils.getBucket(group, buckets.size()));
    }

    private ClientGroup getOrCreate(final String group) {
        final Map<String, ClientGroup> bucket = bucketOf(group);
        ClientGroup clientGroup = bucket.get(group);
        if (clientGroup == null) {
            clientGroup = new ClientGroup(group);
            bucket.put(group, clientGroup);
        }
        return clientGroup;
    }
}
