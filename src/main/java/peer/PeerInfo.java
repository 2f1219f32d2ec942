package peer;

import org.json.JSONException;
import org.json.JSONObject;

/** The peer a message event names: its name and location, either of which may be absent. */
public final class PeerInfo {
    public final String name;
    public final String location;

    public PeerInfo(String name, String location) {
        this.name = name;
        this.location = location;
    }

    /** Reads {"name": ..., "location": ...}; a missing field stays null. */
    public static PeerInfo fromJson(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        return new PeerInfo(json.optString("name", null), json.optString("location", null));
    }
}
