/*
 * Sends client-group requests by pushing each one onto the shared TaskQueue. On the queue thread,
 * the request is processed against the target node's persistence, and the result is cast to the
 * expected type. Response then holds that answer until handle passes it through a
 * ResponseCallback, which decides the sender's result. broadcast does the same for every listed
 * node and gathers the handled answers.
 */
package transport;

import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncCallable;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import queue.TaskQueue;
import request.ClientGroupRequest;
import response.ResponseCallback;
import util.FutureUtils;

/**
 * Sends requests to the nodes of the cluster; the receiving node handles each on another thread.
 */
public class RequestSender {

    private final TaskQueue queue;
    private final TransportConfigService configService;

    public RequestSender(final TaskQueue queue, final TransportConfigService configService) {
        this.queue = queue;
        this.configService = configService;
    }

    public <R, Q extends ClientGroupRequest> Response<R, Q> send(final Q request, final String node, final Class<R> type) {
        // Submitting through the single-threaded queue keeps requests in send order. If
        // getPersistence throws for a node with no persistence, submitAsync turns that into a
        // failed future.
        final ListenableFuture<R> answer = queue.submit(new AsyncCallable<R>() {
            @Override
            public ListenableFuture<R> call() {
                // The transform runs directly on the thread that completes the node's future, so
                // it adds no hop to another executor.
                return Futures.transform(request.process(configService.getPersistence(node)), new Function<Object, R>() {
                    @Override
                    public R apply(@Nullable final Object result) {
                        // A result of the wrong type fails the answer with ClassCastException,
                        // while a null result passes as null.
                        return type.cast(result);
                    }
                }, MoreExecutors.directExecutor());
            }
        });
        return new Response<>(answer, request);
    }

    //Sends the request to every node, or to every other node, and gives the list of answers
    public <R, Q extends ClientGroupRequest> ListenableFuture<List<R>> broadcast(final Q request, final Class<R> type,
                                                                              final ResponseCallbackFactory<R, Q> factory, final boolean otherNodesOnly) {
        final List<ListenableFuture<R>> answers = new ArrayList<>();
        // Answers are listed in the order of getNodes, and each node gets a new callback from the
        // factory.
        for (final String node : configService.getNodes()) {
            if (!otherNodesOnly || !node.equals(configService.getOwnNode())) {
                answers.add(send(request, node, type).handle(factory.create()));
            }
        }
        // This fails if any handled answer fails, unless its callback turned the failure into a
        // value. An empty node list gives an empty list at once.
        return Futures.allAsList(answers);
    }

    /**
     * The answer of a node, until a callback decides what the sender gets from it.
     */
    public static class Response<R, Q> {

        private final ListenableFuture<R> answer;
        private final Q request;

        Response(final ListenableFuture<R> answer, final Q request) {
            this.answer = answer;
            this.request = request;
        }

        public ListenableFuture<R> handle(final ResponseCallback<R, Q> callback) {
            // The result follows whatever future the callback returns, so a callback can replace a
            // failure with a value or a value with a failure.
            final SettableFuture<R> result = SettableFuture.create();
            FutureUtils.addCallback(answer, new FutureCallback<R>() {
                @Override
                public void onSuccess(@Nullable final R value) {
                    // The original request goes to the callback as well, so it can act on what was
                    // asked.
                    result.setFuture(callback.onSuccess(value, request));
                }

                @Override
                public void onFailure(final Throwable throwable) {
                    result.setFuture(callback.onFailure(throwable, request));
                }
            });
            return result;
        }
    }
}
