/*
 * Chooses the client group persistence by cluster mode: the bucketed version when clustering is
 * enabled, otherwise the single-instance version.
 */
package persistence.clientgroup;

import com.google.inject.Inject;

import cluster.ClusterState;
import scope.PersistenceSingleton;

/**
 * Provides {@link BucketedClientGroupPersistence} if run in a cluster, and {@link SingleInstanceClientGroupPersistence} if not.
 *
 */
@PersistenceSingleton
public class ClientGroupPersistenceProvider implements com.google.inject.Provider<ClientGroupPersistence> {

    private final ClusterState clusterState;
    private final com.google.inject.Provider<SingleInstanceClientGroupPersistence> singleInstancePersistence;
    private final com.google.inject.Provider<BucketedClientGroupPersistence> clusterPersistence;

    /**
     * Both implementations are injected as providers, so only the one that is chosen gets created.
     */
    @Inject
    ClientGroupPersistenceProvider(final ClusterState clusterState, final com.google.inject.Provider<SingleInstanceClientGroupPersistence> singleInstancePersistence,
                                   final com.google.inject.Provider<BucketedClientGroupPersistence> clusterPersistence) {
        this.clusterState = clusterState;
        this.singleInstancePersistence = singleInstancePersistence;
        this.clusterPersistence = clusterPersistence;
    }

    public ClientGroupPersistence getPersistence() {
        // The cluster flag is checked on every call, not cached.
        return clusterState.isClusterEnabled() ? clusterPersistence.get() : singleInstancePersistence.get();
    }

    @Override
    public ClientGroupPersistence get() {
        // This Guice entry point gives the same result as getPersistence.
        return getPersistence();
    }
}
