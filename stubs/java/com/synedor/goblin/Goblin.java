// Stand-in for the peer-to-peer streaming SDK (com.synedor.goblin), which can't be had: only the
// event ids and the callback interface the app uses.
package com.synedor.goblin;

public final class Goblin {

    /** Peer-connection events, in the order the app's status texts read their ordinals. */
    public enum EventId {
        EVENT_START_ID,
        EVENT_MESSAGE_ID,
        EVENT_NPTS_CONNECT_FAILED_ID,
        EVENT_NPTS_CONNECTED_ID,
        EVENT_NPT_REQUESTED_ID,
        EVENT_NPT_ATTEMPTED_ID,
        EVENT_NPT_FAILED_ID,
        EVENT_NPT_SUCCEEDED_ID,
        EVENT_PEER_NOT_CONNECTED_ID,
        EVENT_PEER_CONNECTING_ID,
        EVENT_PEER_CONNECT_FAILED_ID,
        EVENT_PEER_CONNECTED_ID,
        EVENT_PEER_CONNECTION_LOST_ID,
        EVENT_STATS_ID,
        EVENT_STOP_ID,
        EVENT_PEER_DISCONNECTED_ID
    }

    /** Receives the SDK's events, errors and status lines; the return value is ignored. */
    public interface Callback {
        int onEvent(String id, String data);

        int onError(String id, String data);

        int onStatus(String id, String data);
    }

    private Goblin() {
    }
}
