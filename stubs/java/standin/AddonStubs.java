package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * What the add-on replacement servers (PlugflixServer, CustContentServer, OmniServer, CastServer)
 * share: their data files with "{base}" standing for this machine's server address, paging and
 * search over a list, a cookie-checked redirect to local media (at a host name the DoH stand-in
 * resolves to this machine), and the local media itself (a
 * one-segment HLS playlist NAME.m3u8 and its segment NAME.ts of MPEG-TS null packets).
 */
final class AddonStubs {
    private AddonStubs() {
    }

    /** The data file NAME.json with {base} replaced by the servers' address. */
    static JSONObject data(String name) throws IOException, JSONException {
        return new JSONObject(StubServers.readData(name).toString().replace("{base}", NativeSbox.baseUrl()));
    }

    /** The request path after /SERVER/. */
    static String rest(HttpExchange exchange, String server) {
        String path = exchange.getRequestURI().getPath();
        return path.substring(path.indexOf("/" + server + "/") + server.length() + 2);
    }

    /** Items whose "title" or "name" holds the query (ignoring case); all when the query is empty. */
    static JSONArray search(JSONArray items, String query) throws JSONException {
        String q = query.toLowerCase(Locale.ROOT);
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.optString("title", item.optString("name")).toLowerCase(Locale.ROOT).contains(q)) out.put(item);
        }
        return out;
    }

    /** Page PAGE (from 1) of SIZE items. */
    static JSONArray page(JSONArray items, int page, int size) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * size; i >= 0 && i < Math.min(items.length(), page * size); i++) out.put(items.get(i));
        return out;
    }

    /** Redirects to media/ID.m3u8 of the same server (host media.sbox.test) when the request carries Cookie cot_pc=COOKIE, else 403. */
    static void securedRedirect(HttpExchange exchange, String server, String id, String cookie) throws IOException {
        String sent = exchange.getRequestHeaders().getFirst("Cookie");
        if (sent == null || !sent.contains("cot_pc=" + cookie)) {
            send(exchange, 403, "text/plain", new byte[0]);
            return;
        }
        // A name the DoH stand-in (DohServer) resolves to this machine, as the add-ons look the stream host up there.
        String local = NativeSbox.baseUrl().replace("://127.0.0.1:", "://media" + DohServer.DOMAIN + ":");
        exchange.getResponseHeaders().set("Location", local + "/" + server + "/media/" + id + ".m3u8");
        send(exchange, 302, "text/plain", new byte[0]);
    }

    /** The local media FILE: NAME.ts is a segment, anything else a playlist of NAME.ts. */
    static void media(HttpExchange exchange, String file) throws IOException {
        if (file.endsWith(".ts")) {
            send(exchange, 200, "video/mp2t", XtreamServer.transportStream());
            return;
        }
        String name = file.endsWith(".m3u8") ? file.substring(0, file.length() - 5) : file;
        String m3u8 = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:2.0,\n"
                + name + ".ts\n#EXT-X-ENDLIST\n";
        send(exchange, 200, "application/vnd.apple.mpegurl", m3u8.getBytes(StandardCharsets.UTF_8));
    }

    static void json(HttpExchange exchange, Object body) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
