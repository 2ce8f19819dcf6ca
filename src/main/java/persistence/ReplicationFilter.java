package persistence;

import bucket.BucketUtils;

import com.google.common.collect.ImmutableSet;

/**
 * Selects the groups whose name falls in the given cluster buckets: the part that moves to another node.
 */
public class ReplicationFilter {

    private final ImmutableSet<Integer> clusterBuckets;
    private final int clusterBucketCount;

    public ReplicationFilter(final ImmutableSet<Integer> clusterBuckets, final int clusterBucketCount) {
        this.clusterBuckets = clusterBuckets;
        this.clusterBucketCount = clusterBucketCount;
    }

    /**
     * The count must be the one the bucket set was chosen from. An empty bucket set matches no
     * group.
     */
    public boolean matches(final String group) {
        return clusterBuckets.contains(BucketUtils.getBucket(group, clusterBucketCount));
    }
}
