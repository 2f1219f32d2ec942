package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Replacement for the peer-to-peer control server (the goblin.* functions, POST /goblin/FUNCTION
 * with the request as JSON) and its NPT relay (npt.register), with the settings of
 * stubs/data/goblin.json. A provider's channels are the data's channel ids; each channel's hash is
 * the MD5 of its stream URL without credentials, P2PUB/live/ID.ts (P2PUB: the request's "p2pUb"
 * without its closing slash).
 * <ul>
 * <li>goblin.getChannels: ch_list [{ch_id, hash}] with the data's provider_id, client_stat,
 * client_stat2_intv and listreq_intv_min; {cmd: "kill-client"} once the operator ended the clients
 * of the request's CMS host "bu" (killClients).</li>
 * <li>goblin.peerJoin: the data's join channel to restream (ch_id, ch_name, hashes, service_url
 * P2PUB/PATH, peer_key) with the intervals; goblin.peerReport: keeps the peer (pi, pn, pk) as
 * serving while it reports a stream url "scu"; goblin.getPeerChannel: a serving peer of the hash as
 * peer://PN/HASH/PI with its key, else result 1.</li>
 * <li>goblin.errorReport, goblin.exit: result 0.</li>
 * <li>npt.register: a new peer id and key, and the local address "127.0.0.1|PORT".</li>
 * </ul>
 * The last request of each function is kept (lastRequest).
 */
public final class GoblinServer {
    private static final Map<String, JSONObject> last = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> serving = new ConcurrentHashMap<>();
    private static final AtomicInteger peers = new AtomicInteger();
    private static volatile String killed = "";

    private GoblinServer() {
    }

    /** The operator ends the clients of a CMS host ("bu"), or of none (""). */
    public static void killClients(String cmsHost) {
        killed = cmsHost;
    }

    /** The last request of a function, or null. */
    public static JSONObject lastRequest(String function) {
        return last.get(function);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String function = path.substring(path.lastIndexOf('/') + 1);
        try {
            JSONObject request = new JSONObject(StubServers.body(exchange));
            last.put(function, request);
            StubServers.reply(exchange, answer(function, request));
        } catch (org.json.JSONException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
        }
    }

    private static JSONObject answer(String function, JSONObject request) throws IOException, org.json.JSONException {
        JSONObject data = StubServers.readData("goblin");
        String base = request.optString("p2pUb").replaceAll("/$", "");
        JSONObject out = new JSONObject();
        switch (function) {
            case "goblin.getChannels": {
                if (killed.equals(request.optString("bu"))) return out.put("cmd", "kill-client");
                JSONArray list = new JSONArray();
                JSONArray ids = data.getJSONArray("channels");
                for (int i = 0; i < ids.length(); i++) {
                    list.put(new JSONObject().put("ch_id", ids.getString(i)).put("hash", hash(base, ids.getString(i))));
                }
                for (String key : new String[]{"provider_id", "client_stat", "client_stat2_intv", "listreq_intv_min"}) {
                    out.put(key, data.get(key));
                }
                return out.put("ch_list", list);
            }
            case "goblin.peerJoin": {
                JSONObject join = data.getJSONObject("join");
                return out.put("result", 0).put("ch_id", join.getString("ch_id")).put("ch_name", join.getString("ch_name"))
                        .put("hashes", new JSONArray().put(hash(base, join.getString("ch_id"))))
                        .put("service_url", base + "/" + join.getString("path"))
                        .put("peer_key", "k" + request.optString("pn")).put("provider_id", data.get("provider_id"))
                        .put("tryjoin_intv", data.get("tryjoin_intv")).put("report_intv", data.get("report_intv"));
            }
            case "goblin.peerReport":
                if (request.optString("scu").isEmpty()) {
                    serving.remove(request.optString("pn"));
                } else {
                    String hash = hash(base, data.getJSONObject("join").getString("ch_id"));
                    serving.put(request.optString("pn"), new JSONObject(request.toString()).put("hash", hash));
                }
                return out.put("result", 0).put("report_intv", data.get("report_intv"));
            case "goblin.getPeerChannel":
                for (JSONObject peer : serving.values()) {
                    if (peer.getString("hash").equals(request.optString("hash"))) {
                        return out.put("result", 0).put("peer_key", peer.optString("pk")).put("wait_after_hp", 0)
                                .put("peer_url", "peer://" + peer.optString("pn") + "/" + peer.getString("hash") + "/" + peer.optString("pi"));
                    }
                }
                return out.put("result", 1);
            case "npt.register": {
                int n = peers.incrementAndGet();
                return out.put("peer_id", "peer" + n).put("peer_key", "key" + n)
                        .put("local_address", "127.0.0.1|" + (40000 + n));
            }
            default:
                return out.put("result", 0);
        }
    }

    private static String hash(String base, String channelId) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((base + "/live/" + channelId + ".ts").getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
