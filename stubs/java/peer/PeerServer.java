// Stand-in for the peer-to-peer streaming SDK's serving side, which can't be had: this device
// never serves a channel to peers, so the serving info always reads as not serving.
package peer;

import org.json.JSONObject;

public final class PeerServer {

    public static final class ServingInfo {
        public boolean isServing;
        public JSONObject channel = new JSONObject();
        public int peerCount;
        public String status = "";
    }

    private PeerServer() {
    }

    public static ServingInfo getServingInfo() {
        return new ServingInfo();
    }
}
