package request;

import com.google.common.util.concurrent.ListenableFuture;

import javax.annotation.Nullable;

import persistence.clientgroup.ClientGroupPersistence;

/**
 * A request from one node to another about client groups.
 */
public abstract class ClientGroupRequest {

    @Nullable
    private final String client;
    @Nullable
    private final String group;

    /**
     * Either may be null: GetAvailableGroupsRequest passes both as null, and
     * GetClientGroupsRequest passes a null group.
     */
    protected ClientGroupRequest(@Nullable final String client, @Nullable final String group) {
        this.client = client;
        this.group = group;
    }

    @Nullable
    public String getClient() {
        return client;
    }

    @Nullable
    public String getGroup() {
        return group;
    }

    //Handles the request on the node that receives it
    public abstract ListenableFuture<?> process(ClientGroupPersistence persistence);
}
