/*
 * Declares what the cluster's housekeeping calls on a persistence to move and tidy client group
 * data between nodes. It reads or drops local data selected by a ReplicationFilter, applies an
 * incoming ClientGroup together with its VectorClock, and runs a cleanup for one timestamp, a list
 * of affected nodes and one bucket. Every result is a non-null future.
 */
package groups;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.spi.annotations.NotNull;

import persistence.ReplicationFilter;
import request.ClientGroupReplicationData;
import vectorclock.VectorClock;

/**
 * The part of a persistence that the cluster's housekeeping moves between nodes and cleans up.
 */
public interface ReplicablePersistence {

    @NotNull
    ListenableFuture<ClientGroupReplicationData> getDataForReplication(@NotNull ReplicationFilter request);

    @NotNull
    ListenableFuture<Void> removeLocalDataForReplication(@NotNull ReplicationFilter request);

    @NotNull
    ListenableFuture<Void> processReplication(@NotNull ClientGroup clientGroup, @NotNull VectorClock clock);

    @NotNull
    ListenableFuture<Void> processReplicationCleanup(long timestamp, ImmutableList<String> affectedNodes, int cleanupBucket);
}
