// Stand-in for the peer-to-peer streaming SDK's serving side, which can't be had: the serving info
// is the state of this device's secure peer service (Secure5Service): serving while its restream
// is ready, with its channel, the peers connected and its resolve status.
package peer;

import app.sbox.secure5.Secure5Service;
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
        Secure5Service.ServiceState state = Secure5Service.INSTANCE.getState();
        ServingInfo info = new ServingInfo();
        info.isServing = state.getReady();
        info.channel = state.getChannel();
        info.peerCount = state.getNumberOfConnections();
        info.status = state.getFfmpegLog();
        return info;
    }
}
