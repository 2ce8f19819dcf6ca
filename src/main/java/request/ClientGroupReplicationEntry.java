/*
 * Pairs a ClientGroup with a VectorClock and keeps the references it is given, without copying
 * either, so changes made through other references to either object show here.
 */
package request;

import groups.ClientGroup;

import vectorclock.VectorClock;

//A group that moves to another node, with its vector clock
public class ClientGroupReplicationEntry {

    private final ClientGroup clientGroup;
    private final VectorClock vectorClock;

    public ClientGroupReplicationEntry(final ClientGroup clientGroup, final VectorClock vectorClock) {
        this.clientGroup = clientGroup;
        this.vectorClock = vectorClock;
    }

    public ClientGroup getClientGroup() {
        return clientGroup;
    }

    public VectorClock getVectorClock() {
        return vectorClock;
    }
}
