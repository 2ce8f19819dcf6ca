/*
 * Adds to DropStats the getters for the four reasons it does not expose itself. Each getter reads
 * the inherited per-reason counter, indexed by the reason's ordinal.
 */
package messagedrop;

//The dropped messages of a client
public class ClientDropStats extends DropStats {

    public int getBeforePublishSendCount() {
        return getCount(DropReason.BEFORE_PUBLISH_SEND);
    }

    public int getOfflineQueueFullCount() {
        return getCount(DropReason.OFFLINE_QUEUE_FULL);
    }

    public int getQos0QueueNotEmptyCount() {
        return getCount(DropReason.QOS0_QUEUE_NOT_EMPTY);
    }

    public int getQos0ChannelNotWritableCount() {
        return getCount(DropReason.QOS0_CHANNEL_NOT_WRITABLE);
    }
}
