package persistence;

import bucket.BucketUtils;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;

import queue.TaskQueue;
import replication.ReplicationTask;
import request.ClientGroupRequest;
import store.ClientGroupLocalStore;
import transport.RequestSender;
import transport.TransportConfigService;

/**
 * A persistence whose data is spread over the nodes of the cluster by cluster bucket.
 *
 * @param <T> the type of the replicated data; the transport in this JVM needs no serializer for it
 */
public abstract class AbstractClusterPersistence<T> extends AbstractLocalPersistence {

    protected final RequestSender requestSender;
    private final TransportConfigService configService;

    protected AbstractClusterPersistence(final TaskQueue queue, final TransportConfigService configService, final Class<T> type) {
        this.requestSender = new RequestSender(queue, configService);
        this.configService = configService;
    }

    //The node that owns the key's cluster bucket
    protected String getOwnerNode(final String key) {
        final ImmutableList<String> nodes = configService.getNodes();
        // All nodes share one node list, so they agree on the owner. With 16 buckets and 3 nodes,
        // bucket 7 maps to index 1, which is node-2.
        return nodes.get(BucketUtils.getBucket(key, getBucketCount()) % nodes.size());
    }

    //One task per other node
    protected ImmutableList<ReplicationTask> createReplicationTasks(final ClientGroupRequest request) {
        final ImmutableList.Builder<ReplicationTask> tasks = ImmutableList.builder();
        for (final String node : configService.getNodes()) {
            // Skips this node; a single node gets no tasks.
            if (!node.equals(configService.getOwnNode())) {
                tasks.add(new ReplicationTask(requestSender, request, node));
            }
        }
        return tasks.build();
    }

    //Each node clears its own buckets
    protected ListenableFuture<Void> clearBuckets(final ClientGroupLocalStore store, final BucketDispatcher dispatcher) {
        // Clears only this node's store; each other node clears its own when it runs this.
        return clearLocalBuckets(store, dispatcher);
    }

    protected abstract String getPersistenceName();

    protected abstract int getBucketCount();
}
