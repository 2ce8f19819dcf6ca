/*
 * Carries an add made on the sending node, with its timestamp and vector clock, to another node,
 * where process hands all four to processReplicateAddClientToGroup.
 */
package request;

import com.google.common.util.concurrent.ListenableFuture;

import persistence.clientgroup.ClientGroupPersistence;
import vectorclock.VectorClock;

public class ReplicateAddClientToGroupRequest extends ClientGroupRequest {

    private final long timestamp;
    private final VectorClock clock;

    public ReplicateAddClientToGroupRequest(final String client, final String group, final long timestamp, final VectorClock clock) {
        super(client, group);
        this.timestamp = timestamp;
        // The clock is held as given, so the receiving node gets this same object.
        this.clock = clock;
    }

    @Override
    public ListenableFuture<Void> process(final ClientGroupPersistence persistence) {
        return persistence.processReplicateAddClientToGroup(getClient(), getGroup(), timestamp, clock);
    }
}
