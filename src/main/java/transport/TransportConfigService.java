package transport;

import cluster.ClusterState;
import cluster.NodeIdentity;

import com.google.common.collect.ImmutableList;

import javax.inject.Inject;

import persistence.clientgroup.ClientGroupPersistence;

/**
 * Where this node's requests can go: the nodes of the cluster, all in this JVM.
 */
public class TransportConfigService {

    private final NodeIdentity nodeIdentity;
    private final ClusterState cluster;

    @Inject
    TransportConfigService(final NodeIdentity nodeIdentity, final ClusterState cluster) {
        this.nodeIdentity = nodeIdentity;
        this.cluster = cluster;
    }

    public String getOwnNode() {
        return nodeIdentity.getId();
    }

    public ImmutableList<String> getNodes() {
        return cluster.getNodes();
    }

    //The client group persistence that handles requests to the node
    ClientGroupPersistence getPersistence(final String node) {
        // Package-private, so only the transport package reaches another node's persistence
        // directly.
        final ClientGroupPersistence persistence = cluster.getPersistence(node);
        // Inside send, this exception becomes a failed answer rather than being thrown to the
        // caller.
        if (persistence == null) {
            throw new IllegalStateException("Node " + node + " is not reachable");
        }
        return persistence;
    }
}
