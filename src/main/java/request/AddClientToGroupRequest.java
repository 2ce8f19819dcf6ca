/*
 * Carries a client and a group to another node, where process adds the client to that node's local
 * group through addClientToLocalGroup.
 */
package request;

import com.google.common.util.concurrent.ListenableFuture;

import persistence.clientgroup.ClientGroupPersistence;

public class AddClientToGroupRequest extends ClientGroupRequest {

    public AddClientToGroupRequest(final String client, final String group) {
        super(client, group);
    }

    @Override
    public ListenableFuture<Void> process(final ClientGroupPersistence persistence) {
        return persistence.addClientToLocalGroup(getClient(), getGroup());
    }
}
