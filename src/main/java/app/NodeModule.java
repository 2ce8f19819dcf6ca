/*
 * Builds one Guice injector per node and connects all of them through a single shared
 * ClusterState. startCluster names the nodes, creates the ClusterState, and then handles each node
 * in turn: it creates the node's injector from a NodeModule and joins that node's
 * ClientGroupPersistence to the cluster. A node therefore finds the nodes started before it
 * through ClusterState.getPersistence, but it finds later nodes only once they have joined.
 * configure binds what differs per node, such as the node id and the persistence executor, next to
 * the shared cluster.
 */
package app;

import cluster.ClusterState;
import cluster.NodeIdentity;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Scopes;

import concurrent.PersistenceExecutor;

import java.util.concurrent.Executors;

import persistence.clientgroup.ClientGroupPersistence;
import persistence.clientgroup.ClientGroupPersistenceProvider;
import qualifier.PersistenceQueue;
import queue.TaskQueue;
import scope.PersistenceSingleton;

/**
 * Builds one node of the broker.
 */
public class NodeModule extends AbstractModule {

    private final String nodeId;
    private final ClusterState cluster;

    public NodeModule(final String nodeId, final ClusterState cluster) {
        this.nodeId = nodeId;
        this.cluster = cluster;
    }

    @Override
    protected void configure() {
        // Objects in the PersistenceSingleton scope are created once per injector, so once per
        // node rather than once per JVM.
        bindScope(PersistenceSingleton.class, Scopes.SINGLETON);
        bind(NodeIdentity.class).toInstance(new NodeIdentity(nodeId));
        bind(ClusterState.class).toInstance(cluster);
        // Threads are daemons and carry the node id in their names, so "node-2" gives
        // "node-2-persistence-0", then "-1" and so on.
        bind(ListeningExecutorService.class).annotatedWith(PersistenceExecutor.class).toInstance(MoreExecutors.listeningDecorator(
                Executors.newCachedThreadPool(new ThreadFactoryBuilder().setDaemon(true).setNameFormat(nodeId + "-persistence-%d").build())));
        bind(TaskQueue.class).annotatedWith(PersistenceQueue.class).to(TaskQueue.class);
        bind(ClientGroupPersistence.class).toProvider(ClientGroupPersistenceProvider.class);
    }

    //Starts the nodes of a cluster in this JVM, each reachable by the others; one node is a single instance
    public static ImmutableList<Injector> startCluster(final int nodeCount, final int clusterBucketCount) {
        final ImmutableList.Builder<String> ids = ImmutableList.builder();
        // Ids are 1-based. A nodeCount of 3 gives node-1, node-2 and node-3; zero or a negative
        // count gives no ids and no injectors.
        for (int i = 1; i <= nodeCount; i++) {
            ids.add("node-" + i);
        }
        final ClusterState cluster = new ClusterState(ids.build(), clusterBucketCount);
        final ImmutableList.Builder<Injector> nodes = ImmutableList.builder();
        for (final String id : cluster.getNodes()) {
            final Injector node = Guice.createInjector(new NodeModule(id, cluster));
            // Asking for the persistence here creates it inside this node's injector, and joining
            // makes it reachable before the next node starts.
            cluster.join(id, node.getInstance(ClientGroupPersistence.class));
            nodes.add(node);
        }
        return nodes.build();
    }
}
