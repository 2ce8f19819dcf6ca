/*
 * Holds the fixed list of node ids and the cluster bucket count, plus a concurrent map from node
 * id to that node's ClientGroupPersistence, which fills as nodes start. Every node gets the same
 * instance. A node id is in getNodes from construction on, but getPersistence returns null for it
 * until join has been called with that id.
 */
package cluster;

import com.google.common.collect.ImmutableList;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import persistence.clientgroup.ClientGroupPersistence;

/**
 * The nodes of the cluster, all in this JVM, and its configuration. Shared by the nodes.
 */
public class ClusterState {

    private final ImmutableList<String> nodes;
    private final Configuration configuration;
    //The client group persistence of each started node, by node id
    private final Map<String, ClientGroupPersistence> startedNodes = new ConcurrentHashMap<>();

    public ClusterState(final ImmutableList<String> nodes, final int clusterBucketCount) {
        this.nodes = nodes;
        // The bucket count is wrapped twice, first in a PersistenceConfiguration and then in a
        // Configuration.
        this.configuration = new Configuration(new PersistenceConfiguration(clusterBucketCount));
    }

    public boolean isClusterEnabled() {
        // A single node counts as no cluster; clustering is on from two nodes up.
        return nodes.size() > 1;
    }

    public ImmutableList<String> getNodes() {
        return nodes;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    //Makes a started node reachable for the others
    public void join(final String node, final ClientGroupPersistence persistence) {
        // Joining the same id again replaces the earlier persistence.
        startedNodes.put(node, persistence);
    }

    @Nullable
    public ClientGroupPersistence getPersistence(final String node) {
        // Returns null for an unknown id or for a node that has not joined yet.
        return startedNodes.get(node);
    }

    public static class Configuration {

        private final PersistenceConfiguration persistenceConfiguration;

        /**
         * Package-private, so only ClusterState creates configurations.
         */
        Configuration(final PersistenceConfiguration persistenceConfiguration) {
            this.persistenceConfiguration = persistenceConfiguration;
        }

        public PersistenceConfiguration getPersistenceConfiguration() {
            return persistenceConfiguration;
        }
    }

    public static class PersistenceConfiguration {

        private final int clusterBucketCount;

        PersistenceConfiguration(final int clusterBucketCount) {
            this.clusterBucketCount = clusterBucketCount;
        }

        public int getClusterBucketCount() {
            return clusterBucketCount;
        }
    }
}
