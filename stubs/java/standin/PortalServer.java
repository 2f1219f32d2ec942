package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Replacement for a Stalker-style middleware portal (StubServers path /portal/): load.php with type and
 * action. type=stb&action=handshake hands out a token to a box whose Cookie names the known mac (else
 * 401); every later call needs "Authorization: Bearer TOKEN" (else 401). Answers come from the made-up
 * data file stubs/data/portal.json (setting sbox.portal.data overrides the path): stb get_profile,
 * itv get_genres / get_all_channels, vod get_categories / get_ordered_list (category, page p from 1,
 * vod_page_items a page; movie_id without season_id: that series' seasons), epg get_simple_data_table (ch_id, page p; p 0 is the page of the programme
 * on now). Programmes are one hour each from two hours before the current hour; ended ones of a
 * channel with archive have mark_archive 1.
 */
public final class PortalServer {
    private static JSONObject data;
    private static final Set<String> tokens = new HashSet<>();

    private PortalServer() {
    }

    static synchronized JSONObject data() throws IOException, JSONException {
        if (data == null) {
            data = StubServers.readData("portal");
        }
        return data;
    }

    /** The mac address of the box the portal knows. */
    public static String mac() throws IOException, JSONException {
        return data().getString("mac");
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            if (!exchange.getRequestURI().getPath().endsWith("/load.php")) {
                send(exchange, 404, new JSONObject().put("error", "not found"));
                return;
            }
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            String type = q.getOrDefault("type", "");
            String action = q.getOrDefault("action", "");
            if (type.equals("stb") && action.equals("handshake")) {
                String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
                if (!cookie.contains("mac=" + mac())) {
                    send(exchange, 401, new JSONObject().put("js", new JSONObject().put("error", "unknown device")));
                    return;
                }
                String token = UUID.randomUUID().toString().replace("-", "").toUpperCase();
                synchronized (tokens) {
                    tokens.add(token);
                }
                send(exchange, 200, js(new JSONObject().put("token", token)));
                return;
            }
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            boolean known;
            synchronized (tokens) {
                known = auth.startsWith("Bearer ") && tokens.contains(auth.substring(7));
            }
            if (!known) {
                send(exchange, 401, new JSONObject().put("js", new JSONObject().put("error", "Authorization failed")));
                return;
            }
            JSONObject d = data();
            switch (type + "." + action) {
                case "stb.get_profile":
                    send(exchange, 200, js(d.getJSONObject("profile")));
                    return;
                case "itv.get_genres":
                    send(exchange, 200, js(d.getJSONArray("itv_genres")));
                    return;
                case "itv.get_all_channels": {
                    JSONArray all = d.getJSONArray("itv");
                    send(exchange, 200, js(new JSONObject().put("total_items", all.length())
                            .put("max_page_items", all.length()).put("data", all)));
                    return;
                }
                case "vod.get_categories":
                    send(exchange, 200, js(d.getJSONArray("vod_categories")));
                    return;
                case "vod.get_ordered_list": {
                    String category = q.getOrDefault("category", "*");
                    JSONArray items = new JSONArray();
                    JSONArray vod = d.getJSONArray("vod");
                    // A series' movie_id lists its seasons (ids "SERIES:NUMBER").
                    if (q.containsKey("movie_id")) {
                        vod = q.containsKey("season_id") ? new JSONArray() : d.getJSONObject("vod_seasons").optJSONArray(q.get("movie_id"));
                        if (vod == null) vod = new JSONArray();
                    }
                    for (int i = 0; i < vod.length(); i++) {
                        JSONObject item = vod.getJSONObject(i);
                        if (category.equals("*") || category.equals(item.optString("category_id"))) items.put(item);
                    }
                    send(exchange, 200, js(page(items, d.getInt("vod_page_items"), parse(q.get("p"), 1) - 1)));
                    return;
                }
                case "epg.get_simple_data_table": {
                    int size = d.getInt("epg_page_items");
                    JSONArray progs = programmes(q.getOrDefault("ch_id", ""));
                    int p = parse(q.get("p"), 0);
                    // Page 0: the page holding the programme on now (the third, index 2).
                    int index = p <= 0 ? Math.min(2, Math.max(0, progs.length() - 1)) / size : p - 1;
                    send(exchange, 200, js(page(progs, size, index).put("cur_page", index + 1)));
                    return;
                }
                default:
                    send(exchange, 400, new JSONObject().put("js", new JSONObject().put("error", "unknown action")));
            }
        } catch (JSONException e) {
            send(exchange, 500, new JSONObject(Map.of("error", String.valueOf(e.getMessage()))));
        }
    }

    private static int parse(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return fallback;
        }
    }

    /** Page "index" (from 0) of "size" items, with the portal's paging fields. */
    private static JSONObject page(JSONArray items, int size, int index) throws JSONException {
        JSONArray slice = new JSONArray();
        for (int i = Math.max(0, index) * size; i < Math.min(items.length(), (index + 1) * size); i++) slice.put(items.get(i));
        return new JSONObject().put("total_items", items.length()).put("max_page_items", size).put("data", slice);
    }

    private static JSONArray programmes(String channelId) throws IOException, JSONException {
        JSONArray out = new JSONArray();
        JSONObject channel = null;
        JSONArray itv = data().getJSONArray("itv");
        for (int i = 0; i < itv.length(); i++) {
            if (itv.getJSONObject(i).getString("id").equals(channelId)) channel = itv.getJSONObject(i);
        }
        JSONArray progs = data().getJSONObject("epg").optJSONArray(channelId);
        if (channel == null || progs == null) return out;
        long now = System.currentTimeMillis() / 1000;
        long start = now - now % 3600 - 2 * 3600;
        for (int i = 0; i < progs.length(); i++, start += 3600) {
            JSONArray prog = progs.getJSONArray(i);
            out.put(new JSONObject().put("id", channelId + "0" + i).put("ch_id", channelId)
                    .put("name", prog.getString(0)).put("descr", prog.getString(1))
                    .put("start_timestamp", start).put("stop_timestamp", start + 3600)
                    .put("mark_archive", channel.optInt("archive") != 0 && start + 3600 <= now ? 1 : 0));
        }
        return out;
    }

    private static JSONObject js(Object value) throws JSONException {
        return new JSONObject().put("js", value);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq < 0) continue;
            out.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void send(HttpExchange exchange, int status, JSONObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
