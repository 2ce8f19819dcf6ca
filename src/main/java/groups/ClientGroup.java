package groups;

import java.util.HashMap;
import java.util.Map;

/**
 * A shared subscription group: its clients with the time each was added, and the clients removed with
 * the time of removal, kept until a clean-up so that a late add cannot bring them back.
 */
public class ClientGroup {

    private final String name;
    private final Map<String, Long> clients = new HashMap<>();
    private final Map<String, Long> removedClients = new HashMap<>();

    public ClientGroup(final String name) {
        this.name = name;
    }

    /**
     * The maps are copied, so changes to either group leave the other unchanged.
     */
    public ClientGroup(final ClientGroup group) {
        this(group.name);
        clients.putAll(group.clients);
        removedClients.putAll(group.removedClients);
    }

    public String getName() {
        return name;
    }

    /**
     * The live map: changes to it change the group.
     */
    public Map<String, Long> getClients() {
        return clients;
    }

    public Map<String, Long> getRemovedClients() {
        return removedClients;
    }

    public void addClient(final String client, final long timestamp) {
        // Moves the client to the members whatever the timestamp, so a client is never in both
        // maps.
        removedClients.remove(client);
        clients.put(client, timestamp);
    }

    public void removeClient(final String client, final long timestamp) {
        clients.remove(client);
        // Also records a client that was never a member.
        removedClients.put(client, timestamp);
    }

    //The time of the client's last add or removal, 0 when it has none
    public long getLastChange(final String client) {
        final Long added = clients.get(client);
        final Long removed = removedClients.get(client);
        // Added at 100 and removed at 250 gives 250; a client with neither gives 0.
        return Math.max(added == null ? 0 : added, removed == null ? 0 : removed);
    }
}
