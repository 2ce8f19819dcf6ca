/*
 * Carries a removal made on the sending node, with its timestamp and vector clock, to another
 * node, where process hands all four to processReplicateRemoveClientFromGroup.
 */
package request;

import com.google.common.util.concurrent.ListenableFuture;

import persistence.clientgroup.ClientGroupPersistence;
import vectorclock.VectorClock;

public class ReplicateRemoveClientFromGroupRequest extends ClientGroupRequest {

    private final long timestamp;
    private final VectorClock clock;

    public ReplicateRemoveClientFromGroupRequest(final String client, final String group, final long timestamp, final VectorClock clock) {
        super(client, group);
        this.timestamp = timestamp;
        // The clock is held as given, so the receiving node gets this same object.
        this.clock = clock;
    }

    @Override
    public ListenableFuture<Void> process(final ClientGroupPersistence persistence) {
        return persistence.processReplicateRemoveClientFromGroup(getClient(), getGroup(), timestamp, clock);
    }
}
