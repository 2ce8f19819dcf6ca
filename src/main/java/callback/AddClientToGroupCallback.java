/*
 * After the request to the owner node succeeds, repeats the same add in this node's store through
 * ClientGroupRemotePersistence. It uses the timestamp fixed at construction, not the time the
 * answer came back. The returned future completes when the local write has run on the client's
 * bucket thread.
 */
package callback;

import com.google.common.util.concurrent.ListenableFuture;

import groups.ClientGroupRemotePersistence;

import javax.annotation.Nullable;

import request.AddClientToGroupRequest;
import response.ResponseCallback;

//Once the owner node adds the client, this node records it too, so it answers at once
public class AddClientToGroupCallback extends ResponseCallback<Void, AddClientToGroupRequest> {

    private final ClientGroupRemotePersistence remotePersistence;
    private final long timestamp;

    public AddClientToGroupCallback(final ClientGroupRemotePersistence remotePersistence, final long timestamp) {
        this.remotePersistence = remotePersistence;
        this.timestamp = timestamp;
    }

    @Override
    public ListenableFuture<Void> onSuccess(@Nullable final Void result, final AddClientToGroupRequest request) {
        // The request's group and client are passed in that order; the store write is keyed by the
        // client.
        return remotePersistence.addClient(request.getGroup(), request.getClient(), timestamp);
    }
}
