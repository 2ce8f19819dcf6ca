/*
 * Creates one single-thread executor per bucket and sends tasks to a bucket in one of three ways:
 * by the hash of a key, to a given index, or to every bucket. Because each bucket has one thread,
 * the tasks of a bucket run in submission order and never overlap, while different buckets run in
 * parallel. Every task receives its own bucket index, the list of all bucket indexes and the
 * bucket count.
 */
package persistence;

import bucket.BucketUtils;

import com.google.common.collect.ContiguousSet;
import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * One single thread per bucket, so the tasks of one bucket never run at the same time.
 */
public class BucketDispatcher {

    private final ImmutableList<ListeningExecutorService> executors;
    private final ImmutableList<Integer> runningBuckets;

    public BucketDispatcher(final String name, final int bucketCount) {
        final ImmutableList.Builder<ListeningExecutorService> executors = ImmutableList.builder();
        // Threads are daemons named name + "-bucket-" + i, so the name "x" with 3 buckets gives
        // x-bucket-0 to x-bucket-2.
        for (int i = 0; i < bucketCount; i++) {
            executors.add(MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor(
                    new ThreadFactoryBuilder().setDaemon(true).setNameFormat(name + "-bucket-" + i).build())));
        }
        this.executors = executors.build();
        // The indexes 0 up to bucketCount minus 1 as a list, so a count of 4 gives [0, 1, 2, 3].
        this.runningBuckets = ContiguousSet.create(Range.closedOpen(0, bucketCount), DiscreteDomain.integers()).asList();
    }

    public <T> ListenableFuture<T> submitForKey(final String key, final DispatcherProvider.BucketTask<T> task) {
        // floorMod keeps the index in range even for negative hashes: a hashCode of -7 with 4
        // buckets gives bucket 1.
        return submitToBucket(BucketUtils.getBucket(key, executors.size()), task);
    }

    public <T> ListenableFuture<T> submitToBucket(final int bucketIndex, final DispatcherProvider.BucketTask<T> task) {
        // An index outside the range fails with IndexOutOfBoundsException from get, before
        // anything is submitted.
        return executors.get(bucketIndex).submit(new Callable<T>() {
            @Override
            public T call() {
                // The task gets the full list of buckets, not just its own one.
                return task.execute(bucketIndex, runningBuckets, executors.size());
            }
        });
    }

    public <T> List<ListenableFuture<T>> submitToEachBucket(final DispatcherProvider.BucketTask<T> task) {
        final List<ListenableFuture<T>> futures = new ArrayList<>();
        // Submitted in ascending bucket order; each future completes on its own.
        for (final int bucket : runningBuckets) {
            futures.add(submitToBucket(bucket, task));
        }
        return futures;
    }

    public <T> ListenableFuture<List<T>> submitToAllBuckets(final DispatcherProvider.BucketTask<T> task) {
        // The combined future holds the results in bucket order and fails if any bucket's task
        // fails.
        return Futures.allAsList(submitToEachBucket(task));
    }
}
