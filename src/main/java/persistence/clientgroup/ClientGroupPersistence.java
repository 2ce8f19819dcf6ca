/*
 * Declares the asynchronous operations on shared subscription group membership, each returning a
 * future. A change comes in four forms: the timestamped operation, a local form that request
 * classes call on the receiving node, a replicate form that carries a vector clock, and a
 * processReplicate form that the replicate requests call on the receiving node. Reads likewise
 * pair a cluster-wide form with a local one.
 */
package persistence.clientgroup;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.spi.annotations.NotNull;

import groups.ReplicablePersistence;

import vectorclock.VectorClock;

/**
 * The members of the shared subscription groups.
 */
public interface ClientGroupPersistence extends ReplicablePersistence {

    @NotNull
    ListenableFuture<Boolean> hasClientInGroup(@NotNull String client, @NotNull String group);

    @NotNull
    ListenableFuture<Void> addClientToGroup(@NotNull String client, @NotNull String group, long timestamp);

    /**
     * AddClientToGroupRequest.process lands here on the receiving node.
     */
    @NotNull
    ListenableFuture<Void> addClientToLocalGroup(@NotNull String client, @NotNull String group);

    @NotNull
    ListenableFuture<Void> replicateAddClientToGroup(@NotNull String client, @NotNull String group, long timestamp, @NotNull VectorClock clock);

    /**
     * ReplicateAddClientToGroupRequest.process lands here, with the sender's timestamp and clock.
     */
    @NotNull
    ListenableFuture<Void> processReplicateAddClientToGroup(@NotNull String client, @NotNull String group, long timestamp, @NotNull VectorClock clock);

    @NotNull
    ListenableFuture<Void> removeClientFromGroup(@NotNull String client, @NotNull String group, long timestamp);

    @NotNull
    ListenableFuture<Void> removeClientFromLocalGroup(@NotNull String client, @NotNull String group);

    @NotNull
    ListenableFuture<Void> replicateRemoveClientFromGroup(@NotNull String client, @NotNull String group, long timestamp, @NotNull VectorClock clock);

    @NotNull
    ListenableFuture<Void> processReplicateRemoveClientFromGroup(@NotNull String client, @NotNull String group, long timestamp, @NotNull VectorClock clock);

    //Removes the client on this node only, as when it disconnects
    @NotNull
    ListenableFuture<Void> removeLocalClientFromGroup(@NotNull String client, @NotNull String group);

    @NotNull
    ListenableFuture<ImmutableSet<String>> getClientGroupsForClient(@NotNull String client);

    /**
     * GetClientGroupsRequest.process calls this with a client id as the argument.
     */
    @NotNull
    ListenableFuture<ImmutableSet<String>> getLocalClientsForGroup(@NotNull String client);

    @NotNull
    ListenableFuture<ImmutableSet<String>> getAvailableGroups();

    /**
     * GetAvailableGroupsRequest.process answers with this on the receiving node.
     */
    @NotNull
    ListenableFuture<ImmutableSet<String>> getLocalAvailableGroups();

    @NotNull
    ListenableFuture<Void> clearStore();
}
