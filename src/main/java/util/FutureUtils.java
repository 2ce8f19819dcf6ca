/*
 * Helpers for Guava listenable futures. They attach callbacks that run on the completing thread,
 * log failures of futures whose results are never read, and merge a list of void futures into one.
 * logFailures is built on addCallback, and mergeVoidFutures is mergeVoidFuturesOn with the direct
 * executor.
 */
package util;

import com.google.common.base.Functions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FutureUtils {

    private static final Logger log = LoggerFactory.getLogger(FutureUtils.class);

    private FutureUtils() {
    }

    //Runs the callback on the thread that completes the future
    public static <T> void addCallback(final ListenableFuture<T> future, final FutureCallback<? super T> callback) {
        // With the direct executor, a future that is already done runs the callback at once on the
        // calling thread, so callbacks here should stay short.
        Futures.addCallback(future, callback, MoreExecutors.directExecutor());
    }

    //Logs the failure of a future that nobody waits for
    public static void logFailures(final ListenableFuture<?> future) {
        addCallback(future, new FutureCallback<Object>() {
            @Override
            public void onSuccess(final Object result) {
            }

            @Override
            public void onFailure(final Throwable throwable) {
                log.error("Operation failed", throwable);
            }
        });
    }

    //Succeeds when all futures succeed, fails when one fails
    public static ListenableFuture<Void> mergeVoidFutures(final ImmutableList<ListenableFuture<Void>> futures) {
        return mergeVoidFuturesOn(futures, MoreExecutors.directExecutor());
    }

    public static ListenableFuture<Void> mergeVoidFuturesOn(final ImmutableList<ListenableFuture<Void>> futures, final Executor executor) {
        // allAsList fails as soon as any input fails, and the constant function turns its list of
        // nulls into a single null, run on the given executor; an empty list gives a future that
        // succeeds at once.
        return Futures.transform(Futures.allAsList(futures), Functions.<Void>constant(null), executor);
    }
}
