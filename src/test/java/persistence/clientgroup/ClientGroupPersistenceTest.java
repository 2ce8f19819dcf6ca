/*
 * Tests client-group persistence on in-process clusters started by NodeModule.startCluster with a
 * node count and 16 buckets. One node gets the single-instance implementation, while several get
 * the bucketed one, which routes writes to an owner and replicates changes. The tests cover add,
 * remove and clear, clean-up of the local store, vector-clock ordering of replicated changes,
 * moving a bucket between nodes, and fallback when the owner is away. Every future is read through
 * get with a 5 second limit, and awaitOnEachNode polls each node until the replicated state
 * agrees.
 */
package persistence.clientgroup;

import app.NodeModule;

import bucket.BucketUtils;

import cluster.ClusterState;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import persistence.PersistenceMethodNotImplementedException;
import persistence.ReplicationFilter;
import persistence.VectorClockStorage;
import request.ClientGroupReplicationEntry;
import store.ClientGroupLocalStore;
import vectorclock.VectorClock;
import vectorclock.VectorClockComparator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

//Nodes built by the node module; with 2 nodes, c1 is owned by node-1 and c2 by node-2
public class ClientGroupPersistenceTest {

    @Test
    public void singleInstanceAddsRemovesDisconnectsAndClears() throws Exception {
        // One node with 16 buckets yields the single-instance implementation.
        final ClientGroupPersistence node = persistence(NodeModule.startCluster(1, 16).get(0));
        assertTrue(node instanceof SingleInstanceClientGroupPersistence);
        get(node.addClientToGroup("c1", "g1", 0));
        get(node.addClientToGroup("c1", "g2", 0));
        get(node.addClientToGroup("c2", "g1", 0));
        assertTrue(get(node.hasClientInGroup("c1", "g1")));
        assertEquals(ImmutableSet.of("g1", "g2"), get(node.getClientGroupsForClient("c1")));
        // Available groups are the union over all clients: g1 and g2 from c1, plus g1 from c2.
        assertEquals(ImmutableSet.of("g1", "g2"), get(node.getAvailableGroups()));

        get(node.removeClientFromGroup("c1", "g1", 0));
        assertFalse(get(node.hasClientInGroup("c1", "g1")));
        get(node.removeLocalClientFromGroup("c1", "g2"));
        assertEquals(ImmutableSet.of(), get(node.getClientGroupsForClient("c1")));
        // After the two removals g2 has no clients and leaves the available groups, while g1 stays
        // for c2.
        assertEquals(ImmutableSet.of("g1"), get(node.getAvailableGroups()));
        get(node.clearStore());
        // clearStore empties everything, c2's membership included.
        assertEquals(ImmutableSet.of(), get(node.getAvailableGroups()));
    }

    @Test(expected = PersistenceMethodNotImplementedException.class)
    public void singleInstanceRefusesClusterCalls() {
        // The call itself throws on a single node, before any future exists, so the expected
        // exception comes straight from it.
        persistence(NodeModule.startCluster(1, 16).get(0)).getDataForReplication(new ReplicationFilter(ImmutableSet.of(0), 16));
    }

    @Test
    public void cleanUpDropsRemovalsOlderThanItsTimestampAndEmptyGroups() throws Exception {
        final Injector injector = NodeModule.startCluster(1, 16).get(0);
        // The store is addressed by a bucket out of 4, while replication filters use buckets out
        // of 16, as the calls below show.
        final ClientGroupLocalStore store = injector.getInstance(ClientGroupLocalStore.class);
        final int bucket = BucketUtils.getBucket("g", 4);
        // c1 is removed from g at time 5, c2 is added to and removed from h at time 1, and c3
        // remains in h.
        store.addClient("c1", "g", 1, 0);
        store.removeClient("c1", "g", 5, 0);
        store.addClient("c2", "h", 1, 0);
        store.removeClient("c2", "h", 1, 0);
        store.addClient("c3", "h", 1, 0);
        // A cleanUp at 5 returns an empty list; the cleanup at 6 that follows is past both
        // removals.
        assertEquals(ImmutableList.of(), store.cleanUp(5, bucket));
        get(persistence(injector).processReplicationCleanup(6, ImmutableList.<String>of(), bucket));
        // g, left with no clients, no longer appears for replication.
        assertEquals(ImmutableList.of(), store.getForReplication(new ReplicationFilter(ImmutableSet.of(BucketUtils.getBucket("g", 16)), 16), bucket));
        // h keeps only c3, with its add time of 1; c2's removal record is gone.
        assertEquals(ImmutableMap.of("c3", 1L), store.getForReplication(new ReplicationFilter(ImmutableSet.of(BucketUtils.getBucket("h", 16)), 16),
                BucketUtils.getBucket("h", 4)).get(0).getClients());
    }

    @Test
    public void changesOnAnyNodeReachEveryNode() throws Exception {
        // Three nodes give the bucketed implementation.
        final ImmutableList<Injector> nodes = NodeModule.startCluster(3, 16);
        assertTrue(persistence(nodes.get(0)) instanceof BucketedClientGroupPersistence);
        get(persistence(nodes.get(1)).addClientToGroup("c1", "g1", System.currentTimeMillis()));
        get(persistence(nodes.get(2)).addClientToGroup("c2", "g1", System.currentTimeMillis()));
        get(persistence(nodes.get(0)).addClientToGroup("c1", "g2", System.currentTimeMillis()));
        // Every node must show c1 in g1 and g2 and list both groups, whichever node made each
        // write.
        awaitOnEachNode(nodes, true, ImmutableSet.of("g1", "g2"), ImmutableSet.of("g1", "g2"));

        get(persistence(nodes.get(2)).removeClientFromGroup("c1", "g1", System.currentTimeMillis()));
        // The removal made on the third node reaches every node, and g1 stays available because c2
        // is still in it.
        awaitOnEachNode(nodes, false, ImmutableSet.of("g2"), ImmutableSet.of("g1", "g2"));
    }

    @Test
    public void ownerNodeAppliesAChangeBeforeTheSenderRecordsIt() throws Exception {
        // c2's owner is node-2, so a write sent from node-1 is applied there before node-1's
        // future completes, and both nodes see it without polling.
        final ImmutableList<Injector> nodes = NodeModule.startCluster(2, 16);
        get(persistence(nodes.get(0)).addClientToGroup("c2", "g", System.currentTimeMillis()));
        // The owner node has applied the change.
        assertEquals(ImmutableSet.of("g"), get(persistence(nodes.get(1)).getLocalClientsForGroup("c2")));
        assertEquals(ImmutableSet.of("g"), get(persistence(nodes.get(0)).getLocalClientsForGroup("c2")));
    }

    @Test
    public void replicatedChangeAppliesWhenNewerAndConflictsResolveByTimestamp() throws Exception {
        // The stored clock decides first: a change whose clock is not after it is ignored, and
        // only concurrent clocks fall back to the timestamp.
        final ClientGroupPersistence node = persistence(NodeModule.startCluster(2, 16).get(0));
        get(node.processReplicateAddClientToGroup("c", "g", 100, clock(ImmutableMap.of("node-2", 1))));
        assertTrue(get(node.hasClientInGroup("c", "g")));
        //Equal clock
        get(node.processReplicateRemoveClientFromGroup("c", "g", 200, clock(ImmutableMap.of("node-2", 1))));
        // An equal clock is not newer, so the remove is ignored despite its later timestamp.
        assertTrue(get(node.hasClientInGroup("c", "g")));
        get(node.processReplicateRemoveClientFromGroup("c", "g", 200, clock(ImmutableMap.of("node-2", 2))));
        // A node-2 count of 2 is after the stored 1, so the remove applies.
        assertFalse(get(node.hasClientInGroup("c", "g")));
        //Older clock
        get(node.processReplicateAddClientToGroup("c", "g", 300, clock(ImmutableMap.of("node-2", 1))));
        // An older clock loses even with the highest timestamp, 300.
        assertFalse(get(node.hasClientInGroup("c", "g")));
        //Concurrent clocks: the later of the remove and the add wins
        get(node.processReplicateAddClientToGroup("c", "g", 150, clock(ImmutableMap.of("node-3", 1))));
        // node-3 at 1 against node-2 at 2 is concurrent, and 150 is earlier than the remove at
        // 200, so c stays out.
        assertFalse(get(node.hasClientInGroup("c", "g")));
        get(node.processReplicateAddClientToGroup("c", "g", 250, clock(ImmutableMap.of("node-3", 2))));
        // The clocks are still concurrent, and 250 is later than 200, so the add wins.
        assertTrue(get(node.hasClientInGroup("c", "g")));
    }

    @Test
    public void movesTheSelectedGroupsWithAllTheirClients() throws Exception {
        final ImmutableList<Injector> nodes = NodeModule.startCluster(2, 16);
        final ClientGroupPersistence from = persistence(nodes.get(0));
        final ClientGroupPersistence to = persistence(nodes.get(1));
        //Replicated changes stay on the node that processes them
        get(from.processReplicateAddClientToGroup("c1", "moving", 1, clock(ImmutableMap.of("node-2", 1))));
        get(from.processReplicateAddClientToGroup("c2", "moving", 1, clock(ImmutableMap.of("node-2", 1))));
        get(from.processReplicateAddClientToGroup("c3", "staying", 1, clock(ImmutableMap.of("node-2", 1))));
        // The filter selects only moving's cluster bucket; the test relies on staying falling in a
        // different one.
        final ReplicationFilter filter = new ReplicationFilter(ImmutableSet.of(BucketUtils.getBucket("moving", 16)), 16);

        //Each bucket task reads every bucket, so the group comes once per bucket
        for (final ClientGroupReplicationEntry entry : get(from.getDataForReplication(filter)).getEntries()) {
            // Every entry still lists both clients, so removing c1 from a processed entry does not
            // change the next entry.
            assertEquals(ImmutableSet.of("c1", "c2"), entry.getClientGroup().getClients().keySet());
            get(to.processReplication(entry.getClientGroup(), entry.getVectorClock()));
            //What the other node stored is its own
            entry.getClientGroup().removeClient("c1", 2);
        }
        get(from.removeLocalDataForReplication(filter));

        // c1 is still in moving on the target node, so removing it from the entry after processing
        // did not touch what that node stored.
        assertEquals(ImmutableSet.of("moving"), get(to.getLocalAvailableGroups()));
        assertEquals(ImmutableSet.of("moving"), get(to.getLocalClientsForGroup("c1")));
        assertEquals(ImmutableSet.of("moving"), get(to.getLocalClientsForGroup("c2")));
        // Removing the filtered data leaves the source node with only staying.
        assertEquals(ImmutableSet.of("staying"), get(from.getLocalAvailableGroups()));
    }

    @Test
    public void cleanUpRemovesDepartedNodesFromTheClocks() throws Exception {
        final Injector injector = NodeModule.startCluster(2, 16).get(0);
        get(persistence(injector).processReplicateAddClientToGroup("c", "g", 1, clock(ImmutableMap.of("node-2", 1, "node-3", 4))));
        get(persistence(injector).processReplicationCleanup(0, ImmutableList.of("node-3"), BucketUtils.getBucket("c", 4)));
        // Cleanup naming node-3 as departed strips it from c's clock and keeps node-2's count; the
        // clock is stored under the client c.
        assertEquals(ImmutableMap.of("node-2", 1), injector.getInstance(VectorClockStorage.class).get("c").getEntries());
    }

    @Test
    public void readsFallBackToThisNodeWhenTheOwnerFailsAndWritesFail() throws Exception {
        // Both nodes are listed but only node-1 joins, so node-2, the owner of c2, is absent.
        final ClusterState cluster = new ClusterState(ImmutableList.of("node-1", "node-2"), 16);
        final ClientGroupPersistence node = persistence(Guice.createInjector(new NodeModule("node-1", cluster)));
        cluster.join("node-1", node);
        get(node.processReplicateAddClientToGroup("c2", "g", 1, clock(ImmutableMap.of("node-2", 1))));
        // Reads for c2 fall back to node-1's own data, which holds the replicated add.
        assertEquals(ImmutableSet.of("g"), get(node.getClientGroupsForClient("c2")));
        assertEquals(ImmutableSet.of("g"), get(node.getAvailableGroups()));
        // Writes have no fallback: the add to h fails with an ExecutionException from get, and
        // node-1's local data still shows only g.
        try {
            get(node.addClientToGroup("c2", "h", 2));
            fail();
        } catch (final ExecutionException e) {
            assertEquals(ImmutableSet.of("g"), get(node.getLocalClientsForGroup("c2")));
        }
    }

    @Test
    public void clockIsBeforeOnlyWhenNoCounterIsHigherAndOneIsLower() {
        final VectorClockComparator comparator = new VectorClockComparator();
        // a is 1 on both sides and b is 0 against 1: nothing is higher and one is lower, so a is
        // before b.
        assertTrue(comparator.isBefore(clock(ImmutableMap.of("a", 1)), clock(ImmutableMap.of("a", 1, "b", 1))));
        // Equal clocks have no lower counter, so neither is before the other.
        assertFalse(comparator.isBefore(clock(ImmutableMap.of("a", 1)), clock(ImmutableMap.of("a", 1))));
        // a is 2 against 1, higher, so a is not before b even though b is lower.
        assertFalse(comparator.isBefore(clock(ImmutableMap.of("a", 2)), clock(ImmutableMap.of("a", 1, "b", 1))));
    }

    //Waits until every node answers alike for c1
    private static void awaitOnEachNode(final ImmutableList<Injector> nodes, final boolean c1InG1, final ImmutableSet<String> groupsOfC1,
                                        final ImmutableSet<String> allGroups) throws Exception {
        for (final Injector injector : nodes) {
            final ClientGroupPersistence node = persistence(injector);
            // Re-reads both c1 answers up to 500 times, 10 ms apart; available groups are asserted
            // only afterwards, so they must have arrived by the time c1's answers have.
            for (int i = 0; i < 500 && !(get(node.hasClientInGroup("c1", "g1")) == c1InG1 && get(node.getClientGroupsForClient("c1")).equals(groupsOfC1)); i++) {
                Thread.sleep(10);
            }
            assertEquals(c1InG1, get(node.hasClientInGroup("c1", "g1")));
            assertEquals(groupsOfC1, get(node.getClientGroupsForClient("c1")));
            assertEquals(allGroups, get(node.getAvailableGroups()));
        }
    }

    private static ClientGroupPersistence persistence(final Injector node) {
        return node.getInstance(ClientGroupPersistence.class);
    }

    /**
     * getEntries hands out the clock's own map, so putAll fills this clock directly.
     */
    private static VectorClock clock(final ImmutableMap<String, Integer> entries) {
        final VectorClock clock = new VectorClock();
        clock.getEntries().putAll(entries);
        return clock;
    }

    private static <T> T get(final ListenableFuture<T> future) throws Exception {
        // A hung future fails the test with a TimeoutException after 5 seconds, and a failed one
        // throws the ExecutionException that the fallback test catches.
        return future.get(5, TimeUnit.SECONDS);
    }
}
