/*
 * Builds this node's single client-group bucket dispatcher, sized by the configured bucket count,
 * and hands it out unchanged; BucketTask is the work a dispatcher runs on one bucket's thread.
 */
package persistence;

import com.google.common.collect.ImmutableList;

import configuration.ConfigurationService;

import javax.inject.Inject;

import scope.PersistenceSingleton;

@PersistenceSingleton
public class DispatcherProvider {

    private final BucketDispatcher clientGroupDispatcher;

    @Inject
    DispatcherProvider(final ConfigurationService configurationService) {
        // ClientGroupLocalStore reads the same property, so a bucket index from this dispatcher
        // names the same bucket map there.
        this.clientGroupDispatcher = new BucketDispatcher("client-group", configurationService.getIntProperty("persistence.bucket.count"));
    }

    public BucketDispatcher clientGroupDispatcher() {
        return clientGroupDispatcher;
    }

    /**
     * A task that runs on the thread of one bucket.
     */
    public interface BucketTask<T> {
        /**
         * Gets its own bucket index, the list of running buckets and the target bucket count, and
         * returns the result of that bucket's work.
         */
        T execute(int bucketIndex, ImmutableList<Integer> runningBuckets, int targetBucketCount);
    }
}
