/*
 * Holds the id of the node whose injector it is bound in, so code can ask which node it runs on.
 */
package cluster;

public class NodeIdentity {

    private final String id;

    public NodeIdentity(final String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
