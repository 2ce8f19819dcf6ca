package response;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import javax.annotation.Nullable;

/**
 * Decides what the sender of a request gets from the node's answer: by default the answer itself.
 *
 * @param <T> the answer
 * @param <R> the request
 */
public abstract class ResponseCallback<T, R> {

    /**
     * Passes the answer through; null is allowed, as with Void answers.
     */
    public ListenableFuture<T> onSuccess(@Nullable final T result, final R request) {
        return Futures.immediateFuture(result);
    }

    /**
     * Keeps the failure. Override this to turn one node's failure into a result.
     */
    public ListenableFuture<T> onFailure(final Throwable throwable, final R request) {
        return Futures.immediateFailedFuture(throwable);
    }
}
