/*
 * Keeps client group membership on a single node. Each read and write runs as a task on the bucket
 * of its key through the client-group dispatcher, with no owner routing, vector clocks or
 * replication. Methods that exist only for cluster replication throw
 * PersistenceMethodNotImplementedException, except processReplicationCleanup, which still removes
 * outdated entries per bucket. ClientGroupPersistenceProvider returns this class when clustering
 * is disabled.
 */
package persistence.clientgroup;

import util.FutureUtils;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.spi.annotations.NotNull;

import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;

import persistence.AbstractLocalPersistence;
import persistence.BucketDispatcher;
import persistence.DispatcherProvider;
import persistence.PersistenceMethodNotImplementedException;
import persistence.ReplicationFilter;

import groups.ClientGroup;
import groups.ClientGroupRemotePersistence;
import groups.ReplicablePersistence;

import request.ClientGroupReplicationData;
import scope.PersistenceSingleton;
import store.ClientGroupLocalStore;
import vectorclock.VectorClock;

@PersistenceSingleton
public class SingleInstanceClientGroupPersistence extends AbstractLocalPersistence implements ClientGroupPersistence, ReplicablePersistence {

    private final ClientGroupLocalStore store;
    private final ClientGroupRemotePersistence remotePersistence;
    private final BucketDispatcher dispatcher;

    @Inject
    SingleInstanceClientGroupPersistence(final ClientGroupLocalStore store, final ClientGroupRemotePersistence remotePersistence, final DispatcherProvider dispatcherProvider) {
        this.store = store;
        this.remotePersistence = remotePersistence;
        this.dispatcher = dispatcherProvider.clientGroupDispatcher();
    }

    @Override
    @NotNull
    public ListenableFuture<Boolean> hasClientInGroup(@NotNull final String client, @NotNull final String group) {
        // Passes the group first and the client second to remotePersistence, the same as the
        // cluster version.
        return remotePersistence.isClientInGroup(group, client);
    }

    /**
     * Writes straight to the store in the client's bucket. The timestamp argument is never used;
     * the entry is stamped with the current time instead.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> addClientToGroup(@NotNull final String client, @NotNull final String group, final long timestamp) {

        final long now = System.currentTimeMillis();

        // The future completes when the store write in the bucket task finishes.
        return dispatcher.submitForKey(client, new DispatcherProvider.BucketTask<Void>() {
            @Override
            public Void execute(final int bucketIndex, final ImmutableList<Integer> runningBuckets, final int targetBucketCount) {

                store.addClient(client, group, now, bucketIndex);

                return null;
            }
        });
    }

    @Override
    @NotNull
    public ListenableFuture<Void> removeLocalClientFromGroup(@NotNull final String client, @NotNull final String group) {
        // Does not go through the dispatcher. It calls remotePersistence directly with the group
        // first.
        return remotePersistence.deleteClientFromGroup(group, client);
    }

    /**
     * The timestamp argument is ignored here as well; the store receives the current time.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> removeClientFromGroup(@NotNull final String client, @NotNull final String group, final long timestamp) {

        final long now = System.currentTimeMillis();

        return dispatcher.submitForKey(client, new DispatcherProvider.BucketTask<Void>() {
            @Override
            public Void execute(final int bucketIndex, final ImmutableList<Integer> runningBuckets, final int targetBucketCount) {

                store.removeClient(client, group, now, bucketIndex);

                return null;
            }
        });
    }

    @Override
    @NotNull
    public ListenableFuture<ImmutableSet<String>> getClientGroupsForClient(@NotNull final String client) {
        // Returns what store.getClients gives for the client's key in its bucket.
        return dispatcher.submitForKey(client, new DispatcherProvider.BucketTask<ImmutableSet<String>>() {

            @Override
            public ImmutableSet<String> execute(final int bucketIndex, final ImmutableList<Integer> runningBuckets, final int targetBucketCount) {
                return store.getClients(client, bucketIndex);
            }
        });
    }

    /**
     * Runs one task per running bucket on the dispatcher and unions the sets. A group stored in
     * several buckets appears once in the result.
     */
    @Override
    @NotNull
    public ListenableFuture<ImmutableSet<String>> getAvailableGroups() {
        final ListenableFuture<List<ImmutableSet<String>>> localGroups = dispatcher.submitToAllBuckets(new DispatcherProvider.BucketTask<ImmutableSet<String>>() {
            @Override
            public ImmutableSet<String> execute(final int bucketIndex, final ImmutableList<Integer> runningBuckets, final int targetBucketCount) {
                final ImmutableSet.Builder<String> bucketGroups = new ImmutableSet.Builder<>();
                // Each task reads every running bucket, not only its own bucketIndex.
                for (final int runningBucket : runningBuckets) {
                    bucketGroups.addAll(store.getGroups(runningBucket));
                }
                return bucketGroups.build();
            }
        });

        final SettableFuture<ImmutableSet<String>> result = SettableFuture.create();

        FutureUtils.addCallback(localGroups, new FutureCallback<List<ImmutableSet<String>>>() {
            @Override
            public void onSuccess(@Nullable final List<ImmutableSet<String>> bucketGroups) {
                // A null or empty list of per-bucket results becomes an empty set.
                if (bucketGroups == null || bucketGroups.isEmpty()) {
                    //No groups found
                    result.set(ImmutableSet.of());
                    return;
                }

                final ImmutableSet.Builder<String> groups = new ImmutableSet.Builder<>();
                for (final ImmutableSet<String> bucketGroup : bucketGroups) {
                    groups.addAll(bucketGroup);
                }

                result.set(groups.build());
            }

            @Override
            public void onFailure(final Throwable throwable) {
                // Any failed bucket task fails the whole result with the same error.
                result.setException(throwable);
            }
        });

        return result;
    }

    /**
     * This and the other cluster-only methods throw synchronously instead of returning a failed
     * future, so callers on this path see the exception at the call site.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> addClientToLocalGroup(@NotNull final String client, @NotNull final String group) {
        throw new PersistenceMethodNotImplementedException("Cluster persistence method 'localAddClientToGroup' not implemented in single instance persistence");
    }

    @Override
    @NotNull
    public ListenableFuture<Void> replicateAddClientToGroup(@NotNull final String client, @NotNull final String group, final long timestamp,
                                                            @NotNull final VectorClock clock) {
        throw new PersistenceMethodNotImplementedException("Cluster persistence method 'replicateAddClientToGroup' not implemented in single instance persistence");
    }

    @NotNull
    @Override
    public ListenableFuture<Void> processReplicateAddClientToGroup(@NotNull final String client, @NotNull final String group, final long timestamp,
                                                                   @NotNull final VectorClock clock) {
        throw new PersistenceMethodNotImplementedException("Cluster persistence method 'processReplicateAddClientToGroup' not implemented in single instance persistence");
    }

    @Override
    @NotNull
    public ListenableFuture<Void> removeClientFromLocalGroup(@NotNull final String client, @NotNull final String group) {
        throw new PersistenceMethodNotImplementedException("Cluster persistence method 'localRemoveClientFromGroup' not implemented in single instance persistence");
    }

    @Override
    @NotNull
    public ListenableFuture<Void> replicateRemoveClientFromGroup(@NotNull final String client, @NotNull final String group, final long timestamp,
                                                                 @NotNull final VectorClock clock) {
        throw new PersistenceMethodNotImplementedException("Cluster persistence method 'replicateRemoveClientFromGroup' not implemented in single instance persistence");
    }

    @NotNull
    @Override
    public ListenableFuture<Void> processReplicateRemoveClientFromGroup(@NotNull final String client, @NotNull final String group, final long timestamp,
                                                                        @NotNull final VectorClock clock) {
        throw new PersistenceMethodNotImplementedException("Cluster persistence method 'processReplicateRemoveClientFromGroup' not implemented in single instance persistence");
    }

    @Override
    @NotNull
    public ListenableFuture<ImmutableSet<String>> getLocalClientsForGroup(@NotNull final String client) {
        throw new PersistenceMethodNotImplementedException("Cluster persistence method 'getLocalClientsForGroup' not implemented in single instance persistence");
    }

    @NotNull
    @Override
    public ListenableFuture<ImmutableSet<String>> getLocalAvailableGroups() {
        throw new PersistenceMethodNotImplementedException("Cluster persistence method 'getLocalAvailableGroups' not implemented in single instance persistence");
    }

    @NotNull
    @Override
    public ListenableFuture<ClientGroupReplicationData> getDataForReplication(@NotNull final ReplicationFilter request) {
        // Bulk replication is not available on a single node, and the exception is thrown
        // immediately.
        throw new PersistenceMethodNotImplementedException("Cluster persistence method 'getLocalDataForReplication' not implemented in single instance persistence");
    }

    @NotNull
    @Override
    public ListenableFuture<Void> removeLocalDataForReplication(@NotNull final ReplicationFilter request) {
        throw new PersistenceMethodNotImplementedException("Cluster persistence method 'removeLocalDataForReplication' not implemented in single instance persistence");
    }

    @NotNull
    @Override
    public ListenableFuture<Void> processReplication(@NotNull final ClientGroup clientGroup, @NotNull final VectorClock clock) {
        throw new PersistenceMethodNotImplementedException("Cluster persistence method 'processReplication' not implemented in single instance persistence");
    }

    /**
     * The only replication-related method that does work here. It runs cleanUp on the given
     * bucket, ignores affectedNodes because there are no vector clocks, and discards the returned
     * group names.
     */
    @NotNull
    @Override
    public ListenableFuture<Void> processReplicationCleanup(final long timestamp, final ImmutableList<String> affectedNodes, final int cleanupBucket) {
        return dispatcher.submitToBucket(cleanupBucket, new DispatcherProvider.BucketTask<Void>() {
            @Override
            public Void execute(final int bucketIndex, final ImmutableList<Integer> runningBuckets, final int targetBucketCount) {

                //Remove all the outdated client groups
                store.cleanUp(timestamp, bucketIndex);

                return null;
            }
        });
    }

    @NotNull
    @Override
    public ListenableFuture<Void> clearStore() {
        // Uses the local-only clearLocalBuckets from AbstractLocalPersistence instead of the
        // cluster clearBuckets.
        return super.clearLocalBuckets(store, dispatcher);
    }
}
