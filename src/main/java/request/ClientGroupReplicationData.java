/*
 * Holds the entries of one group replication transfer as the list it is given; the getter returns
 * that same list.
 */
package request;

import com.google.common.collect.ImmutableList;

public class ClientGroupReplicationData {

    private final ImmutableList<ClientGroupReplicationEntry> entries;

    public ClientGroupReplicationData(final ImmutableList<ClientGroupReplicationEntry> entries) {
        this.entries = entries;
    }

    public ImmutableList<ClientGroupReplicationEntry> getEntries() {
        return entries;
    }
}
