/*
 * Stores client-to-group membership in a cluster, partitioned by key into buckets and owned per
 * key by one node. Writes are routed: when this node owns the client's key the change is applied
 * in a bucket task together with a vector clock increment, and otherwise the request is sent to
 * the owner node. After a local write succeeds, the clock is sent to the other nodes through
 * replicate* calls, and those nodes apply it in the matching processReplicate* method. Incoming
 * requests that are older are dropped, newer ones are applied, and concurrent ones are kept as
 * conflicts. Whole-bucket transfer (getDataForReplication, processReplication,
 * removeLocalDataForReplication) and cleanup use the same vector clock store, keyed by group name
 * instead of client.
 */
package persistence.clientgroup;

import util.FutureUtils;

import callback.AddClientToGroupCallback;
import callback.GetAvailableGroupsCallback;
import callback.GetClientGroupsCallback;
import callback.RemoveClientFromGroupCallback;
import callback.ReplicateAddClientToGroupCallback;
import callback.ReplicateRemoveClientFromGroupCallback;

import request.AddClientToGroupRequest;
import request.ClientGroupReplicationData;
import request.ClientGroupReplicationEntry;
import request.GetAvailableGroupsRequest;
import request.GetClientGroupsRequest;
import request.RemoveClientFromGroupRequest;
import request.ReplicateAddClientToGroupRequest;
import request.ReplicateRemoveClientFromGroupRequest;

import bucket.BucketUtils;
import cluster.ClusterState;
import cluster.NodeIdentity;
import concurrent.PersistenceExecutor;
import configuration.ConfigurationService;
import qualifier.PersistenceQueue;
import queue.TaskQueue;
import replication.ReplicationTask;
import response.ResponseCallback;
import scope.PersistenceSingleton;
import store.ClientGroupLocalStore;
import transport.ResponseCallbackFactory;
import transport.TransportConfigService;
import types.ResultTypes;
import vectorclock.VectorClock;
import vectorclock.VectorClockComparator;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.spi.annotations.NotNull;

import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import persistence.AbstractClusterPersistence;
import persistence.BucketDispatcher;
import persistence.DispatcherProvider;
import persistence.ReplicationFilter;
import persistence.VectorClockStorage;
import persistence.VectorClockStore;

import groups.ClientGroup;
import groups.ClientGroupRemotePersistence;
import groups.ReplicablePersistence;

/**
 * Bucketed implementation of the client group persistence, used when running in a cluster.
 * Obtain the persistence through {@link ClientGroupPersistenceProvider}; without a cluster it provides
 * {@link SingleInstanceClientGroupPersistence} instead.
 */
@PersistenceSingleton
public class BucketedClientGroupPersistence extends AbstractClusterPersistence<ClientGroup> implements ClientGroupPersistence, ReplicablePersistence {

    private static final Logger log = LoggerFactory.getLogger(BucketedClientGroupPersistence.class);

    //Local persistence
    private final ClientGroupLocalStore store;
    /**
     * Answers membership checks and local removals directly, and is handed to the callbacks for
     * requests delegated to another node.
     */
    private final ClientGroupRemotePersistence remotePersistence;
    /**
     * Runs every store and vector clock access for a key inside a task for that key's bucket, so
     * the store change and its clock update happen in one task.
     */
    private final BucketDispatcher dispatcher;
    private final VectorClockComparator clockComparator;
    /**
     * Built by this instance from the injected storage. It holds clocks under client ids for the
     * add and remove paths and under group names for bulk replication and cleanup.
     */
    private final VectorClockStore vectorClockStore;
    private final NodeIdentity nodeId;
    /**
     * Taken from the cluster persistence configuration and reported by getBucketCount.
     */
    private final int clusterBucketCount;
    /**
     * Read from the persistence.bucket.count property. It is used only in
     * processReplicationCleanup to map a tracked clock key to its bucket.
     */
    private final int bucketCount;
    /**
     * Runs the aggregation callback in getDataForReplication and the merge in
     * removeLocalDataForReplication.
     */
    private final ListeningExecutorService executor;

    //Dynamic object creation factories
    private final AggregatorFactory aggregatorFactory;

    /**
     * The dispatcher is the client-group dispatcher from the provider. requestSender and
     * createReplicationTasks are used below but not declared here, so they come from
     * AbstractClusterPersistence.
     */
    @Inject
    BucketedClientGroupPersistence(final ClientGroupLocalStore store, final ClientGroupRemotePersistence remotePersistence, final DispatcherProvider dispatcherProvider, @PersistenceQueue final TaskQueue queue,
                                   final TransportConfigService configService, final VectorClockComparator clockComparator, final VectorClockStorage vectorClockStorage, final NodeIdentity nodeId,
                                   final ClusterState cluster, final ConfigurationService hiveMQConfigurationService, @PersistenceExecutor final ListeningExecutorService executor) {

        super(queue, configService, ClientGroup.class);
        this.store = store;
        this.remotePersistence = remotePersistence;
        this.dispatcher = dispatcherProvider.clientGroupDispatcher();
        this.clockComparator = clockComparator;
        this.vectorClockStore = new VectorClockStore(vectorClockStorage);
        this.nodeId = nodeId;
        // This value and the one below come from two different configuration sources and are kept
        // in separate fields.
        this.clusterBucketCount = cluster.getConfiguration().getPersistenceConfiguration().getClusterBucketCount();
        this.bucketCount = hiveMQConfigurationService.getIntProperty("persistence.bucket.count");
        this.executor = executor;

        // Kept as a single instance because getAvailableGroups passes it to every broadcast.
        this.aggregatorFactory = new AggregatorFactory();
    }

    /**
     * Does not route by owner node. It asks remotePersistence directly and passes the group first
     * and the client second, the reverse of this method's parameter order.
     */
    @Override
    @NotNull
    public ListenableFuture<Boolean> hasClientInGroup(@NotNull final String client, @NotNull final String group) {
        return remotePersistence.isClientInGroup(group, client);
    }

    /**
     * Finds the owner of the client's key. On the owner node the call does not wait for
     * replication, and on any other node it waits for the owner's reply.
     */
    @NotNull
    @Override
    public ListenableFuture<Void> addClientToGroup(@NotNull final String client, @NotNull final String group, final long timestamp) {

        // Check if local or remote bucket
        final String ownerNode = getOwnerNode(client);

        // Node ids are compared as strings. A null owner cannot match, so it falls through to the
        // remote path.
        if (nodeId.getId().equals(ownerNode)) {
            //The shards are local -> We can add client to group locally
            return addClientToLocalGroup(client, group);
        }

        //The shard is remote -> Delegate to shard owner
        final AddClientToGroupRequest request = new AddClientToGroupRequest(client, group);

        // The caller's timestamp is used only here, by the callback on the owner's reply. The
        // local path stamps the entry with the current time instead.
        return requestSender.send(request, ownerNode, Void.class).handle(new AddClientToGroupCallback(remotePersistence, timestamp));
    }

    /**
     * Entry point on the owner node, also reached when another node delegates an add to this node.
     * The returned future completes when the local write finishes, not when replication finishes.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> addClientToLocalGroup(@NotNull final String client, @NotNull final String group) {

        //Used for vector clock
        final long now = System.currentTimeMillis();

        //Add client to group locally
        final ListenableFuture<VectorClock> localPersistence = dispatcher.submitForKey(client, new DispatcherProvider.BucketTask<VectorClock>() {
            // Adding to the store and incrementing the client's clock in one bucket task means the
            // returned clock covers exactly this add, and that same clock is what gets replicated.
            @Override
            public VectorClock execute(final int bucketIndex, final ImmutableList<Integer> runningBuckets, final int targetBucketCount) {

                //Add client to local store
                store.addClient(client, group, now, bucketIndex);

                // The incremented clock becomes the localPersistence value that is passed to
                // replicateAddClientToGroup.
                return vectorClockStore.incrementVectorClock(client, nodeId.getId());
            }
        });

        //Replicate to remote
        final SettableFuture<Void> result = SettableFuture.create();

        //Replicate to remote
        FutureUtils.addCallback(localPersistence, new FutureCallback<VectorClock>() {

            // The result is completed before replication starts, so callers never wait on other
            // nodes.
            @Override
            public void onSuccess(@Nullable final VectorClock clock) {

                result.set(null);

                //Replicate to all other nodes
                final ListenableFuture<Void> remotePersistenceOperation = replicateAddClientToGroup(client, group, now, clock);
                // Replication failures are only logged and cannot fail the result, which has
                // already been set.
                FutureUtils.logFailures(remotePersistenceOperation);

            }

            @Override
            public void onFailure(final Throwable throwable) {
                // A failed local write fails the caller's future and skips replication completely.
                result.setException(throwable);
            }
        });

        return result;
    }

    /**
     * createReplicationTasks yields one task per target node. Each task gets its own callback, and
     * the merged future finishes when all sends are done. With no targets the list is empty and is
     * passed straight to mergeVoidFutures.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> replicateAddClientToGroup(@NotNull final String client, @NotNull final String group, final long timestamp,
                                                            @NotNull final VectorClock clock) {

        //Replicate the operation to all remote nodes in the cluster
        final ImmutableList<ReplicationTask> operations = createReplicationTasks(new ReplicateAddClientToGroupRequest(client, group, timestamp, clock));

        //Replicate for the remote nodes
        final ImmutableList.Builder<ListenableFuture<Void>> replicationResults = ImmutableList.builder();
        for (final ReplicationTask slaveOperation : operations) {
            final ReplicateAddClientToGroupCallback callback = new ReplicateAddClientToGroupCallback(this);
            replicationResults.add(slaveOperation.send(callback));
        }

        return FutureUtils.mergeVoidFutures(replicationResults.build());
    }

    /**
     * Runs on a receiving node in the bucket of the client key, so the comparison and the write
     * below use one snapshot of the clock.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> processReplicateAddClientToGroup(@NotNull final String client, @NotNull final String group, final long timestamp,
                                                                   @NotNull final VectorClock clock) {
        return dispatcher.submitForKey(client, new DispatcherProvider.BucketTask<Void>() {

            @Override
            public Void execute(final int bucketIndex, final ImmutableList<Integer> runningBuckets, final int targetBucketCount) {

                //Retrieve local vector clock for the group
                final VectorClock localClock = vectorClockStore.getVectorClock(client);

                // Drops a request whose clock is older than or equal to the stored clock. This
                // makes redelivering the same replication a no-op.
                if (clockComparator.isBefore(clock, localClock) || clock.equals(localClock)) {
                    //The request is older than or equal to the local state -> No modification needed
                    return null;
                }

                // When the stored clock is strictly older, the incoming add and its clock replace
                // the local state. If neither clock is before the other and they differ, the else
                // branch treats them as concurrent.
                if (clockComparator.isBefore(localClock, clock)) {
                    //No conflict found - use the given data.
                    store.addClient(client, group, timestamp, bucketIndex);

                    //Store the given vector clock
                    vectorClockStore.putVectorClock(client, clock);
                } else {
                    //Conflict found
                    log.trace("Conflict on client group add for group {} and client {}. Local vector clock={}, request vector clock={}.", client, group, localClock,
                            clock);

                    //Keep the conflicting entry for conflict resolution
                    store.markAddConflict(client, group, timestamp, bucketIndex);

                    //Update own node to vector clock
                    localClock.merge(clock);
                    // On conflict the entry is only marked, not applied. The stored clock becomes
                    // the merge of both clocks plus one step for this node, which records that
                    // this node has seen both histories.
                    localClock.increment(nodeId.getId());
                    vectorClockStore.putVectorClock(client, localClock);
                }

                return null;
            }
        });
    }

    /**
     * Same routing as addClientToGroup. Only the remote path uses the timestamp, passing it to the
     * callback.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> removeClientFromGroup(@NotNull final String client, @NotNull final String group, final long timestamp) {

        // Check if local or remote bucket
        final String ownerNode = getOwnerNode(client);

        if (nodeId.getId().equals(ownerNode)) {
            //The shards are local -> We can remove client from group locally
            return removeClientFromLocalGroup(client, group);
        }

        //The shard is remote -> Delegate to shard owner
        final RemoveClientFromGroupRequest request = new RemoveClientFromGroupRequest(client, group);

        // Sends the removal to the owner node. RemoveClientFromGroupCallback gets the timestamp
        // and remotePersistence to handle the reply.
        return requestSender.send(request, ownerNode, Void.class).handle(new RemoveClientFromGroupCallback(remotePersistence, timestamp));
    }

    /**
     * Mirrors addClientToLocalGroup for removal. The caller's future completes after the local
     * removal and clock increment, and replication runs afterwards.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> removeClientFromLocalGroup(@NotNull final String client, @NotNull final String group) {

        //Used for vector clock
        final long now = System.currentTimeMillis();

        //Remove client from group locally
        final ListenableFuture<VectorClock> localPersistence = dispatcher.submitForKey(client, new DispatcherProvider.BucketTask<VectorClock>() {
            @Override
            public VectorClock execute(final int bucketIndex, final ImmutableList<Integer> runningBuckets, final int targetBucketCount) {

                //Remove client from local store
                store.removeClient(client, group, now, bucketIndex);

                // The clock returned here is the one that replicateRemoveClientFromGroup sends
                // along with the removal.
                return vectorClockStore.incrementVectorClock(client, nodeId.getId());
            }
        });

        //Replicate to remote
        final SettableFuture<Void> result = SettableFuture.create();

        //Replicate to remote
        FutureUtils.addCallback(localPersistence, new FutureCallback<VectorClock>() {

            @Override
            public void onSuccess(@Nullable final VectorClock clock) {

                // Set before replication, so a slow or unreachable node does not delay the caller.
                result.set(null);

                //Replicate to all other nodes
                final ListenableFuture<Void> remotePersistenceOperation = replicateRemoveClientFromGroup(client, group, now, clock);
                // As with add, replication errors are only logged.
                FutureUtils.logFailures(remotePersistenceOperation);
            }

            @Override
            public void onFailure(final Throwable throwable) {
                // A failed local removal fails the result and is not replicated.
                result.setException(throwable);
            }
        });

        return result;
    }

    /**
     * Same fan-out as replicateAddClientToGroup, with removal requests and callbacks.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> replicateRemoveClientFromGroup(@NotNull final String client, @NotNull final String group, final long timestamp,
                                                                 @NotNull final VectorClock clock) {
        //Replicate the operation to all remote nodes in the cluster
        final ImmutableList<ReplicationTask> operations = createReplicationTasks(new ReplicateRemoveClientFromGroupRequest(client, group, timestamp, clock));

        //Replicate for the remote nodes
        final ImmutableList.Builder<ListenableFuture<Void>> replicationResults = ImmutableList.builder();
        for (final ReplicationTask slaveOperation : operations) {
            final ReplicateRemoveClientFromGroupCallback callback = new ReplicateRemoveClientFromGroupCallback(this);
            replicationResults.add(slaveOperation.send(callback));
        }

        return FutureUtils.mergeVoidFutures(replicationResults.build());
    }

    /**
     * Goes straight to remotePersistence with the group first. It does not go through the
     * dispatcher, change a vector clock or replicate.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> removeLocalClientFromGroup(@NotNull final String client, @NotNull final String group) {
        return remotePersistence.deleteClientFromGroup(group, client);
    }

    /**
     * Receiver side of a replicated removal. It uses the same three-way clock decision as
     * processReplicateAddClientToGroup, but marks a remove conflict instead of an add conflict.
     */
    @NotNull
    @Override
    public ListenableFuture<Void> processReplicateRemoveClientFromGroup(@NotNull final String client, @NotNull final String group, final long timestamp,
                                                                        @NotNull final VectorClock clock) {
        return dispatcher.submitForKey(client, new DispatcherProvider.BucketTask<Void>() {

            @Override
            public Void execute(final int bucketIndex, final ImmutableList<Integer> runningBuckets, final int targetBucketCount) {

                //Retrieve local vector clock for the group
                final VectorClock localClock = vectorClockStore.getVectorClock(client);

                // Stale or duplicate removals leave the store and clock unchanged.
                if (clockComparator.isBefore(clock, localClock) || clock.equals(localClock)) {
                    //The request is older than or equal to the local state -> No modification needed
                    return null;
                }

                // A strictly newer incoming clock means the removal is applied with the sender's
                // timestamp, and the sender's clock is stored.
                if (clockComparator.isBefore(localClock, clock)) {
                    //No conflict found - use the given data.
                    store.removeClient(client, group, timestamp, bucketIndex);

                    //Store the given vector clock
                    vectorClockStore.putVectorClock(client, clock);
                } else {
                    //Conflict found
                    log.trace("Conflict on client group add for group {} and client {}. Local vector clock={}, request vector clock={}.", client, group, localClock,
                            clock);

                    //Keep the conflicting entry for conflict resolution
                    store.markRemoveConflict(client, group, timestamp, bucketIndex);

                    //Update own node to vector clock
                    localClock.merge(clock);
                    // The conflict path stores the merged clock with this node's entry advanced,
                    // as on the add path.
                    localClock.increment(nodeId.getId());
                    vectorClockStore.putVectorClock(client, localClock);
                }

                return null;
            }
        });
    }

    /**
     * Routes by the client's owner node. Locally the answer comes from getLocalClientsForGroup,
     * which reads the client's bucket. Remotely the owner answers and GetClientGroupsCallback is
     * given this instance.
     */
    @Override
    @NotNull
    public ListenableFuture<ImmutableSet<String>> getClientGroupsForClient(@NotNull final String client) {

        // Check if local or remote bucket
        final String ownerNode = getOwnerNode(client);

        if (nodeId.getId().equals(ownerNode)) {
            //The shard for the client is local -> We can get the client groups locally
            return getLocalClientsForGroup(client);
        }

        //The shard is remote -> Delegate to shard owner
        final GetClientGroupsRequest request = new GetClientGroupsRequest(client);

        return requestSender.send(request, ownerNode, ResultTypes.stringSet()).handle(new GetClientGroupsCallback(this));
    }

    /**
     * Reads the store for the client's key in the client's bucket. It never contacts other nodes.
     */
    @Override
    @NotNull
    public ListenableFuture<ImmutableSet<String>> getLocalClientsForGroup(@NotNull final String client) {
        return dispatcher.submitForKey(client, new DispatcherProvider.BucketTask<ImmutableSet<String>>() {
            @Override
            public ImmutableSet<String> execute(final int bucketIndex, final ImmutableList<Integer> runningBuckets, final int targetBucketCount) {
                return store.getClients(client, bucketIndex);
            }
        });
    }

    /**
     * Builds the union of this node's groups and every other node's groups. The broadcast is
     * started before the local result is known, so the two run at the same time.
     */
    @NotNull
    @Override
    public ListenableFuture<ImmutableSet<String>> getAvailableGroups() {

        final ListenableFuture<ImmutableSet<String>> localGroups = getLocalAvailableGroups();
        final GetAvailableGroupsRequest request = new GetAvailableGroupsRequest();
        // Each node's reply goes to a callback from aggregatorFactory, and the list holds one set
        // per responding node.
        final ListenableFuture<List<ImmutableSet<String>>> remoteGroups = requestSender.broadcast(request, ResultTypes.stringSet(), aggregatorFactory, true);

        final SettableFuture<ImmutableSet<String>> future = SettableFuture.create();
        // The remote result is handled only after the local result succeeds. If either fails, the
        // combined future fails with that error and no partial set is returned.
        FutureUtils.addCallback(localGroups, new FutureCallback<ImmutableSet<String>>() {
            @Override
            public void onSuccess(final ImmutableSet<String> localGroups) {
                final ImmutableSet.Builder<String> resultBuilder = new ImmutableSet.Builder<>();
                resultBuilder.addAll(localGroups);

                FutureUtils.addCallback(remoteGroups, new FutureCallback<List<ImmutableSet<String>>>() {
                    @Override
                    public void onSuccess(final List<ImmutableSet<String>> remoteGroups) {

                        // Collecting into one ImmutableSet builder removes duplicates. A group
                        // known locally and on two other nodes appears once.
                        for (final ImmutableSet<String> remoteGroup : remoteGroups) {
                            resultBuilder.addAll(remoteGroup);
                        }

                        future.set(resultBuilder.build());
                    }

                    @Override
                    public void onFailure(final Throwable throwable) {
                        future.setException(throwable);
                    }
                });

            }

            @Override
            public void onFailure(final Throwable throwable) {
                future.setException(throwable);
            }
        });

        return future;
    }

    /**
     * Collects group names from every running bucket on this node. Each bucket task returns a set,
     * and the callback unions them.
     */
    @NotNull
    @Override
    public ListenableFuture<ImmutableSet<String>> getLocalAvailableGroups() {

        final ListenableFuture<List<ImmutableSet<String>>> localGroups = dispatcher.submitToAllBuckets(new DispatcherProvider.BucketTask<ImmutableSet<String>>() {
            @Override
            public ImmutableSet<String> execute(final int bucketIndex, final ImmutableList<Integer> runningBuckets, final int targetBucketCount) {
                final ImmutableSet.Builder<String> bucketGroups = new ImmutableSet.Builder<>();
                // Each task loops over all runningBuckets rather than only its own bucketIndex.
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
                // A null or empty list of bucket results yields an empty set rather than a
                // failure.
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
                result.setException(throwable);
            }
        });

        return result;
    }

    /**
     * Gathers every group matching the filter, together with its clock, into one batch for another
     * node. One task is submitted per bucket, and the futures are joined with allAsList.
     */
    @NotNull
    @Override
    public ListenableFuture<ClientGroupReplicationData> getDataForReplication(@NotNull final ReplicationFilter request) {
        final List<ListenableFuture<ImmutableList<ClientGroupReplicationEntry>>> futures = dispatcher.submitToEachBucket(new DispatcherProvider.BucketTask<ImmutableList<ClientGroupReplicationEntry>>() {
            @Override
            public ImmutableList<ClientGroupReplicationEntry> execute(final int bucketIndex, final ImmutableList<Integer> runningBuckets, final int targetBucketCount) {

                final ImmutableList.Builder<ClientGroupReplicationEntry> replications = ImmutableList.builder();

                for (final int bucket : runningBuckets) {
                    final ImmutableList<ClientGroup> clientGroups = store.getForReplication(request, bucket);

                    for (final ClientGroup clientGroup : clientGroups) {
                        //Get vector clock for client group
                        final VectorClock vectorClock = vectorClockStore.loadVectorClock(clientGroup.getName());

                        // A group that has never had a clock entry gets this node's entry, and the
                        // clock is stored before it is sent. The receiver in processReplication
                        // then compares against a non-empty clock.
                        if (vectorClock.getEntries().isEmpty()) {
                            //No vector clock entries yet: add this node to the vector clock
                            vectorClock.increment(nodeId.getId());
                            vectorClockStore.putVectorClock(clientGroup.getName(), vectorClock);
                        }

                        replications.add(new ClientGroupReplicationEntry(clientGroup, vectorClock));
                    }

                }

                return replications.build();
            }
        });

        final SettableFuture<ClientGroupReplicationData> future = SettableFuture.create();

        // allAsList fails as soon as any bucket task fails, so a partial batch is never produced.
        // The callback runs on the persistence executor.
        Futures.addCallback(Futures.allAsList(futures), new FutureCallback<List<ImmutableList<ClientGroupReplicationEntry>>>() {
            @Override
            public void onSuccess(@Nullable final List<ImmutableList<ClientGroupReplicationEntry>> bucketEntries) {

                final ImmutableList.Builder<ClientGroupReplicationEntry> clientGroupsForReplication = new ImmutableList.Builder<ClientGroupReplicationEntry>();

                // Entries are flattened in bucket-future order, and within each list in the order
                // the store returned them.
                for (final ImmutableList<ClientGroupReplicationEntry> clientGroups : bucketEntries) {
                    for (final ClientGroupReplicationEntry clientGroup : clientGroups) {
                        clientGroupsForReplication.add(clientGroup);
                    }
                }

                future.set(new ClientGroupReplicationData(clientGroupsForReplication.build()));

            }

            @Override
            public void onFailure(final Throwable throwable) {
                future.setException(throwable);
            }
        }, executor);

        return future;
    }

    /**
     * Removes every entry matching the filter from each running bucket. The clocks of the removed
     * groups are dropped so that no stale clock outlives its data.
     */
    @NotNull
    @Override
    public ListenableFuture<Void> removeLocalDataForReplication(@NotNull final ReplicationFilter request) {

        final List<ListenableFuture<Void>> futures = dispatcher.submitToEachBucket(new DispatcherProvider.BucketTask<Void>() {
            @Override
            public Void execute(final int bucketIndex, final ImmutableList<Integer> runningBuckets, final int targetBucketCount) {

                for (final int bucket : runningBuckets) {

                    final ImmutableList<String> groups = store.removeForReplication(request, bucket);

                    for (final String group : groups) {
                        // Clocks here are keyed by the group names that removeForReplication
                        // returns.
                        vectorClockStore.removeVectorClock(group);
                    }
                }

                return null;
            }
        });

        // The per-bucket futures are merged on the persistence executor into one Void future.
        return FutureUtils.mergeVoidFuturesOn(ImmutableList.copyOf(futures), executor);
    }

    /**
     * Applies one replicated group on the receiving node. Unlike the add and remove paths it is
     * keyed by group name, so the bucket and the clock both come from the group key.
     */
    @NotNull
    @Override
    public ListenableFuture<Void> processReplication(@NotNull final ClientGroup clientGroup, @NotNull final VectorClock clock) {

        final String group = clientGroup.getName();

        return dispatcher.submitForKey(group, new DispatcherProvider.BucketTask<Void>() {
            @Override
            public Void execute(final int bucketIndex, final ImmutableList<Integer> runningBuckets, final int targetBucketCount) {

                //Retrieve local vector clock for the stored client group
                final VectorClock localClock = vectorClockStore.getVectorClock(group);

                // Older or equal incoming groups are ignored, which makes repeated bulk
                // replication idempotent.
                if (clockComparator.isBefore(clock, localClock) || clock.equals(localClock)) {
                    //The client group is older than or equal to the locally stored client group -> No modification needed
                    return null;
                }

                // A strictly newer clock replaces the stored group with the incoming one and
                // stores that clock.
                if (clockComparator.isBefore(localClock, clock)) {
                    //No conflict found - use the given client group.
                    store.put(clientGroup, bucketIndex);

                    //Store the given vector clock
                    vectorClockStore.putVectorClock(group, clock);
                } else {

                    //Conflict found
                    log.trace("Conflict on client group replication for group {}. Local vector clock={}, request vector clock={}.", group, localClock, clock);

                    //Keep the conflicting client group for conflict resolution
                    store.putConflicting(clientGroup, bucketIndex);

                    //Update own node to vector clock
                    localClock.merge(clock);
                    // Concurrent groups are stored as conflicting, and the clock becomes the merge
                    // of both with this node advanced one step.
                    localClock.increment(nodeId.getId());
                    vectorClockStore.putVectorClock(group, localClock);
                }

                return null;

            }
        });
    }

    @NotNull
    @Override
    public ListenableFuture<Void> processReplicationCleanup(final long timestamp, final ImmutableList<String> affectedNodes, final int cleanupBucket) {
        // Only the single bucket given by cleanupBucket is cleaned in each call.
        return dispatcher.submitToBucket(cleanupBucket, new DispatcherProvider.BucketTask<Void>() {
            @Override
            public Void execute(final int bucketIndex, final ImmutableList<Integer> runningBuckets, final int targetBucketCount) {

                //Remove all the outdated client groups
                final ImmutableList<String> groups = store.cleanUp(timestamp, bucketIndex);

                //Remove used vector clocks for the groups
                for (final String group : groups) {
                    // Dropped clocks match the group names that cleanUp removed from this bucket.
                    vectorClockStore.removeVectorClock(group);
                }

                //Remove the affected nodes from the vector clocks tracked in this bucket
                final ImmutableList<String> trackedKeys = vectorClockStore.getTrackedKeys();
                // getTrackedKeys covers keys in every bucket, so the filter below limits the work
                // to the bucket being cleaned.
                for (final String trackedKey : trackedKeys) {
                    // Uses the configured bucketCount. For example, a key that maps to bucket 3 is
                    // skipped while bucket 5 is being cleaned.
                    final int trackedKeyBucket = BucketUtils.getBucket(trackedKey, bucketCount);

                    if (trackedKeyBucket != bucketIndex) {
                        continue;
                    }

                    for (final String affectedNode : affectedNodes) {
                        // Each affected node id is removed from every clock tracked in this
                        // bucket.
                        vectorClockStore.getVectorClock(trackedKey).removeNode(affectedNode);
                    }
                }

                return null;
            }
        });
    }

    /**
     * Delegates to the inherited clearBuckets with this store and dispatcher.
     */
    @NotNull
    @Override
    public ListenableFuture<Void> clearStore() {
        return super.clearBuckets(store, dispatcher);
    }

    @Override
    protected String getPersistenceName() {
        return "client-group";
    }

    /**
     * Returns the cluster-configured count, not the bucketCount read from the property.
     */
    @Override
    protected int getBucketCount() {
        return clusterBucketCount;
    }

    /**
     * Creates a new GetAvailableGroupsCallback bound to the enclosing persistence each time the
     * broadcast asks for one.
     */
    private class AggregatorFactory implements ResponseCallbackFactory<ImmutableSet<String>, GetAvailableGroupsRequest> {
        @Override
        public ResponseCallback<ImmutableSet<String>, GetAvailableGroupsRequest> create() {
            return new GetAvailableGroupsCallback(BucketedClientGroupPersistence.this);
        }
    }
}
