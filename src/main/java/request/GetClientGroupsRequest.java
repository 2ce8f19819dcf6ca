/*
 * Carries only a client id; on the receiving node process passes it to getLocalClientsForGroup,
 * and the group getter returns null.
 */
package request;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;

import persistence.clientgroup.ClientGroupPersistence;

public class GetClientGroupsRequest extends ClientGroupRequest {

    public GetClientGroupsRequest(final String client) {
        super(client, null);
    }

    @Override
    public ListenableFuture<ImmutableSet<String>> process(final ClientGroupPersistence persistence) {
        return persistence.getLocalClientsForGroup(getClient());
    }
}
