package messagedrop;

//Why a message was dropped; a group's drops have the first, third and fifth reason only
public enum DropReason {
    /**
     * The order matters: the ordinal indexes the count array in DropStats.
     */
    INTERNAL_ERROR,
    BEFORE_PUBLISH_SEND,
    CLIENT_NOT_CONNECTED,
    OFFLINE_QUEUE_FULL,
    INFLIGHT_QUEUE_FULL,
    QOS0_QUEUE_NOT_EMPTY,
    QOS0_CHANNEL_NOT_WRITABLE
}
