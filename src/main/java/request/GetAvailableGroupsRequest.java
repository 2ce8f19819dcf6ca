/*
 * Asks a node for its local available groups; it carries neither client nor group, so both getters
 * return null.
 */
package request;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;

import persistence.clientgroup.ClientGroupPersistence;

public class GetAvailableGroupsRequest extends ClientGroupRequest {

    public GetAvailableGroupsRequest() {
        super(null, null);
    }

    @Override
    public ListenableFuture<ImmutableSet<String>> process(final ClientGroupPersistence persistence) {
        return persistence.getLocalAvailableGroups();
    }
}
