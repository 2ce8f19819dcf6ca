/*
 * After the request to the owner node succeeds, repeats the removal in this node's store through
 * ClientGroupRemotePersistence. It uses the timestamp given at construction, so the local removal
 * carries the same time as the original request. The returned future completes when the store
 * write on the client's bucket thread has finished.
 */
package callback;

import com.google.common.util.concurrent.ListenableFuture;

import groups.ClientGroupRemotePersistence;

import javax.annotation.Nullable;

import request.RemoveClientFromGroupRequest;
import response.ResponseCallback;

//Once the owner node removes the client, this node records it too, so it answers at once
public class RemoveClientFromGroupCallback extends ResponseCallback<Void, RemoveClientFromGroupRequest> {

    private final ClientGroupRemotePersistence remotePersistence;
    private final long timestamp;

    public RemoveClientFromGroupCallback(final ClientGroupRemotePersistence remotePersistence, final long timestamp) {
        this.remotePersistence = remotePersistence;
        this.timestamp = timestamp;
    }

    @Override
    public ListenableFuture<Void> onSuccess(@Nullable final Void result, final RemoveClientFromGroupRequest request) {
        return remotePersistence.removeClient(request.getGroup(), request.getClient(), timestamp);
    }
}
