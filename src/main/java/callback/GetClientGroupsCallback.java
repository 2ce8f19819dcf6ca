/*
 * Overrides only the failure path of a GetClientGroupsRequest. It ignores the throwable and, for
 * every failure, returns the future of this node's local data for the request's client.
 */
package callback;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;

import persistence.clientgroup.ClientGroupPersistence;
import request.GetClientGroupsRequest;
import response.ResponseCallback;

//When the owner node fails, this node answers from its own data
public class GetClientGroupsCallback extends ResponseCallback<ImmutableSet<String>, GetClientGroupsRequest> {

    private final ClientGroupPersistence persistence;

    public GetClientGroupsCallback(final ClientGroupPersistence persistence) {
        this.persistence = persistence;
    }

    @Override
    public ListenableFuture<ImmutableSet<String>> onFailure(final Throwable throwable, final GetClientGroupsRequest request) {
        // The request's client is the argument here, not a group name.
        return persistence.getLocalClientsForGroup(request.getClient());
    }
}
