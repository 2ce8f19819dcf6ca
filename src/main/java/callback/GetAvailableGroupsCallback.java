/*
 * Overrides only the failure path of a GetAvailableGroupsRequest. Whatever the throwable is, it
 * returns the future of the groups this node holds locally, so the caller gets the local view of
 * the groups. That view may be partial compared with what the other node would have answered.
 */
package callback;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;

import persistence.clientgroup.ClientGroupPersistence;
import request.GetAvailableGroupsRequest;
import response.ResponseCallback;

//When another node fails, this node's own groups stand in for its answer
public class GetAvailableGroupsCallback extends ResponseCallback<ImmutableSet<String>, GetAvailableGroupsRequest> {

    private final ClientGroupPersistence persistence;

    public GetAvailableGroupsCallback(final ClientGroupPersistence persistence) {
        this.persistence = persistence;
    }

    @Override
    public ListenableFuture<ImmutableSet<String>> onFailure(final Throwable throwable, final GetAvailableGroupsRequest request) {
        return persistence.getLocalAvailableGroups();
    }
}
