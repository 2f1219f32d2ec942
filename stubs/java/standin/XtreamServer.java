package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Replacement for an Xtream Codes server (StubServers path /xtream/): player_api.php with the actions
 * the native stand-in uses, and a short generated WAV file (see wav()) at the stream paths the app builds:
 * live/u/p/ID.ts, movie/u/p/ID.EXT, series/u/p/ID.EXT, timeshift/u/p/MINUTES/YYYY-MM-DD:HH-MM/ID.ts.
 * It answers from the made-up data file stubs/data/xtream.json (setting sbox.xtream.data overrides the
 * path). Wrong credentials get 401 with user_info.auth 0. EPG programmes are one hour each, laid out
 * from two hours before the current hour, with base64 title and description; a programme of a channel
 * with tv_archive that has ended has has_archive 1.
 */
public final class XtreamServer {
    private static JSONObject data;

    private XtreamServer() {
    }

    static synchronized JSONObject data() throws IOException, JSONException {
        if (data == null) {
            data = StubServers.readData("xtream");
        }
        return data;
    }

    /** The account's user name and password. */
    public static String user() throws IOException, JSONException {
        return data().getString("user");
    }

    public static String pass() throws IOException, JSONException {
        return data().getString("pass");
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String rest = path.substring(path.indexOf("/xtream/") + "/xtream/".length());
            if (rest.equals("player_api.php")) {
                api(exchange, query(exchange.getRequestURI().getRawQuery()));
            } else {
                media(exchange, rest.split("/"));
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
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

    private static boolean authorised(String user, String pass) throws IOException, JSONException {
        return user().equals(user) && pass().equals(pass);
    }

    private static void api(HttpExchange exchange, Map<String, String> q) throws IOException, JSONException {
        if (!authorised(q.get("username"), q.get("password"))) {
            json(exchange, 401, new JSONObject().put("user_info", new JSONObject().put("auth", 0)).toString());
            return;
        }
        JSONObject d = data();
        String action = q.getOrDefault("action", "");
        String category = q.get("category_id");
        switch (action) {
            case "":
                json(exchange, 200, new JSONObject().put("user_info", new JSONObject().put("auth", 1)
                        .put("username", user()).put("status", "Active")).toString());
                return;
            case "get_live_categories":
            case "get_vod_categories":
            case "get_series_categories":
                json(exchange, 200, d.getJSONArray(action.substring(4)).toString());
                return;
            case "get_live_streams":
                json(exchange, 200, inCategory(d.getJSONArray("live_streams"), category).toString());
                return;
            case "get_vod_streams":
                json(exchange, 200, inCategory(d.getJSONArray("vod_streams"), category).toString());
                return;
            case "get_series":
                json(exchange, 200, inCategory(d.getJSONArray("series"), category).toString());
                return;
            case "get_vod_info": {
                JSONObject info = d.getJSONObject("vod_info").optJSONObject(q.getOrDefault("vod_id", ""));
                json(exchange, 200, (info != null ? info : new JSONObject().put("info", new JSONArray())
                        .put("movie_data", new JSONArray())).toString());
                return;
            }
            case "get_series_info": {
                JSONObject info = d.getJSONObject("series_info").optJSONObject(q.getOrDefault("series_id", ""));
                json(exchange, 200, (info != null ? info : new JSONObject().put("seasons", new JSONArray())
                        .put("info", new JSONArray()).put("episodes", new JSONArray())).toString());
                return;
            }
            case "get_simple_data_table":
                json(exchange, 200, new JSONObject().put("epg_listings", listings(q.getOrDefault("stream_id", ""))).toString());
                return;
            default:
                json(exchange, 400, new JSONObject().put("error", "unknown action").toString());
        }
    }

    /** The items listed in the category (category_id or category_ids), or all without one. */
    private static JSONArray inCategory(JSONArray items, String category) throws JSONException {
        if (category == null || category.isEmpty()) return items;
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            boolean in = category.equals(item.optString("category_id"));
            JSONArray ids = item.optJSONArray("category_ids");
            for (int j = 0; !in && ids != null && j < ids.length(); j++) in = category.equals(ids.get(j).toString());
            if (in) out.put(item);
        }
        return out;
    }

    private static JSONObject stream(String id) throws IOException, JSONException {
        JSONArray live = data().getJSONArray("live_streams");
        for (int i = 0; i < live.length(); i++) {
            if (live.getJSONObject(i).get("stream_id").toString().equals(id)) return live.getJSONObject(i);
        }
        return null;
    }

    private static JSONArray listings(String streamId) throws IOException, JSONException {
        JSONArray out = new JSONArray();
        JSONObject channel = stream(streamId);
        JSONArray progs = data().getJSONObject("epg").optJSONArray(streamId);
        if (channel == null || progs == null) return out;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis() / 1000;
        long start = now - now % 3600 - 2 * 3600;
        Base64.Encoder b64 = Base64.getEncoder();
        for (int i = 0; i < progs.length(); i++, start += 3600) {
            JSONArray prog = progs.getJSONArray(i);
            long stop = start + 3600;
            out.put(new JSONObject()
                    .put("id", streamId + "0" + i)
                    .put("epg_id", channel.optString("epg_channel_id"))
                    .put("title", b64.encodeToString(prog.getString(0).getBytes(StandardCharsets.UTF_8)))
                    .put("description", b64.encodeToString(prog.getString(1).getBytes(StandardCharsets.UTF_8)))
                    .put("lang", "")
                    .put("start", format.format(new Date(start * 1000)))
                    .put("end", format.format(new Date(stop * 1000)))
                    .put("channel_id", channel.optString("epg_channel_id"))
                    .put("start_timestamp", String.valueOf(start))
                    .put("stop_timestamp", String.valueOf(stop))
                    .put("now_playing", start <= now && now < stop ? 1 : 0)
                    .put("has_archive", channel.optInt("tv_archive") != 0 && stop <= now ? 1 : 0));
        }
        return out;
    }

    /** Media paths: TYPE/USER/PASS/.../ID.EXT; the id must name an item of that type. */
    private static void media(HttpExchange exchange, String[] parts) throws IOException, JSONException {
        if (parts.length < 4 || !authorised(parts[1], parts[2])) {
            send(exchange, parts.length < 4 ? 404 : 401, "text/plain", new byte[0]);
            return;
        }
        String file = parts[parts.length - 1];
        int dot = file.lastIndexOf('.');
        String id = dot < 0 ? file : file.substring(0, dot);
        String ext = dot < 0 ? "" : file.substring(dot + 1);
        boolean found;
        switch (parts[0]) {
            case "live":
                found = parts.length == 4 && ext.equals("ts") && stream(id) != null;
                break;
            case "timeshift":
                found = parts.length == 6 && ext.equals("ts") && stream(id) != null && stream(id).optInt("tv_archive") != 0;
                break;
            case "movie":
                found = parts.length == 4 && has(data().getJSONArray("vod_streams"), "stream_id", id, ext);
                break;
            case "series":
                found = parts.length == 4 && episode(id, ext);
                break;
            default:
                found = false;
        }
        if (!found) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            stream(exchange, "audio/wav", wav());
        }
    }

    private static boolean has(JSONArray items, String key, String id, String ext) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.get(key).toString().equals(id)) return ext.equals(item.optString("container_extension"));
        }
        return false;
    }

    private static boolean episode(String id, String ext) throws IOException, JSONException {
        JSONObject infos = data().getJSONObject("series_info");
        for (java.util.Iterator<String> it = infos.keys(); it.hasNext(); ) {
            JSONObject episodes = infos.getJSONObject(it.next()).getJSONObject("episodes");
            for (java.util.Iterator<String> s = episodes.keys(); s.hasNext(); ) {
                if (has(episodes.getJSONArray(s.next()), "id", id, ext)) return true;
            }
        }
        return false;
    }

    /**
     * Two seconds of silence as a WAV file (PCM 16-bit mono, 8 kHz), whatever the extension: ExoPlayer
     * finds its extractor by content and plays raw PCM without a decoder, so the player reaches its ready
     * state under Robolectric.
     */
    static byte[] wav() {
        int rate = 8000, data = rate * 2 * 2;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data);
        return b.array();
    }

    /**
     * Sends media at its play rate (a tenth of a second's bytes every 100 ms) from a thread of its own, as
     * a stream server does, so a player plays it in real time; "Range: bytes=N-" gets the tail (206). The
     * add-on replacements send their media segments (AddonStubs.media) through it too.
     */
    static void stream(HttpExchange exchange, String type, byte[] media) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = range != null && range.matches("bytes=\\d+-\\d*") ? Integer.parseInt(range.substring(6, range.indexOf('-'))) : 0;
        if (exchange.getRequestMethod().equals("HEAD") || from >= media.length) {
            send(exchange, 200, type, media);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        if (from > 0) exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (media.length - 1) + "/" + media.length);
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, media.length - from);
        Thread writer = new Thread(() -> {
            try (OutputStream out = exchange.getResponseBody()) {
                for (int at = from; at < media.length; at += 1600) {
                    out.write(media, at, Math.min(1600, media.length - at));
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException e) {
                exchange.close();
            }
        }, "xtream-media");
        writer.setDaemon(true);
        writer.start();
    }

    private static void json(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) out.write(body);
        }
    }
}
