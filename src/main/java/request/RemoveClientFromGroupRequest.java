/*
 * Carries a client and a group to another node, where process removes the client from that node's
 * local group through removeClientFromLocalGroup.
 */
package request;

import com.google.common.util.concurrent.ListenableFuture;

import persistence.clientgroup.ClientGroupPersistence;

public class RemoveClientFromGroupRequest extends ClientGroupRequest {

    public RemoveClientFromGroupRequest(final String client, final String group) {
        super(client, group);
    }

    @Override
    public ListenableFuture<Void> process(final ClientGroupPersistence persistence) {
        return persistence.removeClientFromLocalGroup(getClient(), getGroup());
    }
}
