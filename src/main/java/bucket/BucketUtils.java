package bucket;

public final class BucketUtils {

    private BucketUtils() {
    }

    //Returns the bucket of the key, stable across runs and never negative
    public static int getBucket(final String key, final int bucketCount) {
        // floorMod, not %: a hash of -7 with 16 buckets gives 9, not -7. A count of 0 throws.
        return Math.floorMod(key.hashCode(), bucketCount);
    }
}
