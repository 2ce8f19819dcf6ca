/*
 * Reads and writes group membership in this node's ClientGroupLocalStore. Each operation goes to
 * the bucket thread chosen from the client id, so all operations for one client run one at a time,
 * in the order they were submitted. Writes carry a timestamp supplied by the caller, while
 * deleteClientFromGroup stamps the current time. Each result is a future that completes when its
 * bucket task has run.
 */
package groups;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;

import javax.inject.Inject;

import persistence.BucketDispatcher;
import persistence.DispatcherProvider;
import store.ClientGroupLocalStore;

/**
 * This node's answer to who is in which group, from this node's store alone.
 */
public class ClientGroupRemotePersistence {

    private final ClientGroupLocalStore store;
    private final BucketDispatcher dispatcher;

    @Inject
    ClientGroupRemotePersistence(final ClientGroupLocalStore store, final DispatcherProvider dispatcherProvider) {
        this.store = store;
        this.dispatcher = dispatcherProvider.clientGroupDispatcher();
    }

    public ListenableFuture<Boolean> isClientInGroup(final String group, final String client) {
        // Keyed by client, not by group, so the bucket read here is the same bucket that addClient
        // and removeClient write for that client.
        return dispatcher.submitForKey(client, new DispatcherProvider.BucketTask<Boolean>() {
            @Override
            public Boolean execute(final int bucketIndex, final ImmutableList<Integer> runningBuckets, final int targetBucketCount) {
                // True when the collection the store returns for this client and bucket contains
                // the group.
                return store.getClients(client, bucketIndex).contains(group);
            }
        });
    }

    public ListenableFuture<Void> deleteClientFromGroup(final String group, final String client) {
        // The time is taken on the caller's thread at call time, not when the bucket task runs.
        return removeClient(group, client, System.currentTimeMillis());
    }

    public ListenableFuture<Void> addClient(final String group, final String client, final long timestamp) {
        return dispatcher.submitForKey(client, new DispatcherProvider.BucketTask<Void>() {
            @Override
            public Void execute(final int bucketIndex, final ImmutableList<Integer> runningBuckets, final int targetBucketCount) {
                // The store takes the client before the group, the reverse of this method's
                // parameters.
                store.addClient(client, group, timestamp, bucketIndex);
                return null;
            }
        });
    }

    public ListenableFuture<Void> removeClient(final String group, final String client, final long timestamp) {
        return dispatcher.submitForKey(client, new DispatcherProvider.BucketTask<Void>() {
            @Override
            public Void execute(final int bucketIndex, final ImmutableList<Integer> runningBuckets, final int targetBucketCount) {
                store.removeClient(client, group, timestamp, bucketIndex);
                return null;
            }
        });
    }
}
