/*
 * Holds one client-group request together with its target node, so that it can be sent later
 * through RequestSender and the answer passed through the caller's callback.
 */
package replication;

import com.google.common.util.concurrent.ListenableFuture;

import request.ClientGroupRequest;
import response.ResponseCallback;
import transport.RequestSender;

//A replication request to one other node
public class ReplicationTask {

    private final RequestSender sender;
    private final ClientGroupRequest request;
    private final String node;

    public ReplicationTask(final RequestSender sender, final ClientGroupRequest request, final String node) {
        this.sender = sender;
        this.request = request;
        this.node = node;
    }

    @SuppressWarnings("unchecked")
    public <Q extends ClientGroupRequest> ListenableFuture<Void> send(final ResponseCallback<Void, Q> callback) {
        // The cast is unchecked: the caller's Q decides the type under which the stored request
        // reaches the callback. Void.class means the node's answer must be null, or type.cast in
        // RequestSender fails the future.
        return sender.send((Q) request, node, Void.class).handle(callback);
    }
}
