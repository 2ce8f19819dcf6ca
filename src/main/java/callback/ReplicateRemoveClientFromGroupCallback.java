package callback;

import persistence.clientgroup.ClientGroupPersistence;
import request.ReplicateRemoveClientFromGroupRequest;
import response.ResponseCallback;

//The sender gets the node's answer as it is; the replicating node logs a failure
public class ReplicateRemoveClientFromGroupCallback extends ResponseCallback<Void, ReplicateRemoveClientFromGroupRequest> {

    /**
     * The persistence is not kept; all behaviour is that of ResponseCallback.
     */
    public ReplicateRemoveClientFromGroupCallback(final ClientGroupPersistence persistence) {
    }
}
