// Stand-in for the rest of the broker: its client traffic and its cluster housekeeping. It turns typed
// lines into the calls that those make on a node, and prints each answer.
package broker;

import cluster.ClusterState;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;
import com.google.inject.Injector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import messagedrop.DropReason;
import persistence.PersistenceMethodNotImplementedException;
import persistence.ReplicationFilter;
import persistence.clientgroup.ClientGroupPersistence;
import request.ClientGroupReplicationData;
import request.ClientGroupReplicationEntry;
import service.MessageDroppedService;

public class BrokerStandIn {

    private static final String USAGE = "usage: [NODE] subscribe|unsubscribe|disconnect|in-group CLIENT GROUP | groups CLIENT | all-groups | clear"
            + " | cleanup BUCKET [DEPARTED_NODE...] | move CLUSTER_BUCKET TO_NODE | drop-client CLIENT REASON | drop-group GROUP REASON"
            + " (REASON: internal-error, before-publish-send, client-not-connected, offline-queue-full, inflight-queue-full,"
            + " qos0-queue-not-empty, qos0-channel-not-writable)";

    private final ImmutableList<Injector> nodes;

    public BrokerStandIn(final ImmutableList<Injector> nodes) {
        this.nodes = nodes;
    }

    public void run(final BufferedReader in, final PrintStream out) throws IOException, InterruptedException {
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().isEmpty()) {
                continue;
            }
            try {
                out.println(answer(line.trim().split("\\s+")));
            } catch (final IllegalArgumentException | IndexOutOfBoundsException e) {
                out.println(USAGE);
            } catch (final ExecutionException e) {
                out.println("failed: " + e.getCause().getMessage());
            } catch (final PersistenceMethodNotImplementedException e) {
                out.println("failed: " + e.getMessage());
            }
        }
    }

    private String answer(final String[] words) throws ExecutionException, InterruptedException {
        //A line may start with the number of its node
        final boolean named = words[0].matches("\\d+");
        final Injector node = nodes.get(named ? Integer.parseInt(words[0]) - 1 : 0);
        final List<String> args = Arrays.asList(words).subList(named ? 1 : 0, words.length);
        final ClientGroupPersistence persistence = node.getInstance(ClientGroupPersistence.class);
        final ClusterState cluster = node.getInstance(ClusterState.class);
        final long now = System.currentTimeMillis();
        switch (args.get(0)) {
            case "subscribe":
                persistence.addClientToGroup(args.get(1), args.get(2), now).get();
                return "ok";
            case "unsubscribe":
                persistence.removeClientFromGroup(args.get(1), args.get(2), now).get();
                return "ok";
            case "disconnect":
                persistence.removeLocalClientFromGroup(args.get(1), args.get(2)).get();
                return "ok";
            case "in-group":
                return String.valueOf(persistence.hasClientInGroup(args.get(1), args.get(2)).get());
            case "groups":
                return Ordering.natural().sortedCopy(persistence.getClientGroupsForClient(args.get(1)).get()).toString();
            case "all-groups":
                return Ordering.natural().sortedCopy(persistence.getAvailableGroups().get()).toString();
            case "clear":
                persistence.clearStore().get();
                return "ok";
            case "cleanup":
                final ImmutableList.Builder<String> departed = ImmutableList.builder();
                for (final String departedNode : args.subList(2, args.size())) {
                    departed.add(cluster.getNodes().get(Integer.parseInt(departedNode) - 1));
                }
                persistence.processReplicationCleanup(now, departed.build(), Integer.parseInt(args.get(1))).get();
                return "ok";
            case "move":
                final ReplicationFilter filter = new ReplicationFilter(ImmutableSet.of(Integer.parseInt(args.get(1))),
                        cluster.getConfiguration().getPersistenceConfiguration().getClusterBucketCount());
                final ClientGroupPersistence target = nodes.get(Integer.parseInt(args.get(2)) - 1).getInstance(ClientGroupPersistence.class);
                final ClientGroupReplicationData data = persistence.getDataForReplication(filter).get();
                for (final ClientGroupReplicationEntry entry : data.getEntries()) {
                    target.processReplication(entry.getClientGroup(), entry.getVectorClock()).get();
                }
                persistence.removeLocalDataForReplication(filter).get();
                return "ok";
            case "drop-client":
                node.getInstance(MessageDroppedService.class).clientMessageDropped(args.get(1), reason(args.get(2)), now);
                return "ok";
            case "drop-group":
                node.getInstance(MessageDroppedService.class).groupMessageDropped(args.get(1), reason(args.get(2)), now);
                return "ok";
            default:
                throw new IllegalArgumentException(args.get(0));
        }
    }

    private static DropReason reason(final String name) {
        return DropReason.valueOf(name.toUpperCase(Locale.ROOT).replace('-', '_'));
    }
}
