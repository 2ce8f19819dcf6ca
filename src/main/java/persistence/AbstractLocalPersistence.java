/*
 * Base for persistences whose data sits in a bucketed local store. clearLocalBuckets queues one
 * clear task on the thread of each bucket and merges the resulting futures into one Void future.
 */
package persistence;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;

import store.ClientGroupLocalStore;
import util.FutureUtils;

public abstract class AbstractLocalPersistence {

    //Empties every bucket of the store, each on its own thread
    protected ListenableFuture<Void> clearLocalBuckets(final ClientGroupLocalStore store, final BucketDispatcher dispatcher) {
        // Each clear waits on its bucket thread behind any tasks already queued there. copyOf
        // turns the returned mutable list into an immutable one for the merge.
        return FutureUtils.mergeVoidFutures(ImmutableList.copyOf(dispatcher.submitToEachBucket(new DispatcherProvider.BucketTask<Void>() {
            @Override
            public Void execute(final int bucketIndex, final ImmutableList<Integer> runningBuckets, final int targetBucketCount) {
                store.clear(bucketIndex);
                return null;
            }
        })));
    }
}
