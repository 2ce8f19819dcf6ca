package callback;

import persistence.clientgroup.ClientGroupPersistence;
import request.ReplicateAddClientToGroupRequest;
import response.ResponseCallback;

//The sender gets the node's answer as it is; the replicating node logs a failure
public class ReplicateAddClientToGroupCallback extends ResponseCallback<Void, ReplicateAddClientToGroupRequest> {

    /**
     * The persistence is not kept; all behaviour comes from ResponseCallback.
     */
    public ReplicateAddClientToGroupCallback(final ClientGroupPersistence persistence) {
    }
}
