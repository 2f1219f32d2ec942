package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Replacement for YouTube (StubServers path /youtube/, the settings sbox.youtube.url and
 * sbox.youtube.api.url point the app at it): the start page with the innertube key and visitor data,
 * a channel page (GET /@handle or /channel/BROWSE_ID) with ytInitialData tabs videos, playlists and search, the innertube
 * calls browse (tabs and continuation forms), next (a playlist's watch-next shelf) and player (an
 * hlsManifestUrl to a tiny local HLS playlist at hls/ID.m3u8), and the Data API v3 search
 * (youtube/v3/search). It answers from the made-up data file stubs/data/youtube.json (setting
 * sbox.youtube.data overrides the path), pageSize items a page; a continuation token or page token
 * carries the list and the offset of the next page. Innertube calls with another key than the one the
 * start page hands out, and Data API calls with another key than dataApiKey, get 400.
 */
public final class YoutubeServer {
    private static JSONObject data;

    private YoutubeServer() {
    }

    static synchronized JSONObject data() throws IOException, JSONException {
        if (data == null) {
            data = StubServers.readData("youtube");
        }
        return data;
    }

    /** The key the Data API search accepts (the connector's apiinfos.google.v3.apiKey). */
    public static String dataApiKey() throws IOException, JSONException {
        return data().getString("dataApiKey");
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String rest = path.substring(path.indexOf("/youtube/") + "/youtube/".length());
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (rest.startsWith("youtubei/v1/")) {
                JSONObject body = new JSONObject(StubServers.body(exchange));
                if (!data().getString("innertubeKey").equals(query.get("key"))) {
                    sendJson(exchange, 400, error(400, "API key not valid. Please pass a valid API key."));
                } else if (rest.equals("youtubei/v1/browse")) {
                    sendJson(exchange, 200, browse(body));
                } else if (rest.equals("youtubei/v1/next")) {
                    sendJson(exchange, 200, next(body));
                } else if (rest.equals("youtubei/v1/player")) {
                    sendJson(exchange, 200, player(exchange, body.optString("videoId")));
                } else {
                    sendJson(exchange, 404, error(404, "Not found"));
                }
            } else if (rest.equals("youtube/v3/search")) {
                if (!dataApiKey().equals(query.get("key"))) {
                    sendJson(exchange, 400, error(400, "API key not valid. Please pass a valid API key."));
                } else {
                    sendJson(exchange, 200, search(query));
                }
            } else if (rest.startsWith("hls/")) {
                hls(exchange, rest.substring(4));
            } else if (rest.isEmpty()) {
                String html = "<html><head><script>ytcfg.set({\"INNERTUBE_API_KEY\":\"" + data().getString("innertubeKey")
                        + "\",\"SERVICE\":[{\"key\":\"visitor_data\",\"value\":\"" + data().getString("visitorData")
                        + "\"}]});</script></head><body></body></html>";
                send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else {
                JSONObject channel = channel(rest.startsWith("channel/") ? rest.substring(8) : rest);
                if (channel == null) {
                    send(exchange, 404, "text/html; charset=utf-8", "<html>404</html>".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String html = "<html><body><script nonce=\"x\">var ytInitialData = " + channelPage(channel)
                        + ";</script></body></html>";
                send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JSONObject channel(String key) throws IOException, JSONException {
        JSONArray channels = data().getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            JSONObject c = channels.getJSONObject(i);
            if (c.getString("handle").equals(key) || c.getString("browseId").equals(key)) return c;
        }
        return null;
    }

    private static String encode(JSONObject token) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(token.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject decode(String token) throws JSONException {
        try {
            return new JSONObject(new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            throw new JSONException("bad token");
        }
    }

    private static JSONObject channelPage(JSONObject channel) throws JSONException {
        JSONArray tabs = new JSONArray();
        for (String tab : new String[]{"videos", "playlists", "search"}) {
            tabs.put(new JSONObject().put("tabRenderer", tabRenderer(channel, tab, false)));
        }
        return new JSONObject().put("contents", new JSONObject().put("twoColumnBrowseResultsRenderer",
                new JSONObject().put("tabs", tabs)));
    }

    private static JSONObject tabRenderer(JSONObject channel, String tab, boolean selected) throws JSONException {
        String handle = channel.getString("handle");
        JSONObject endpoint = new JSONObject().put("clickTrackingParams", "ct-" + tab)
                .put("commandMetadata", new JSONObject().put("webCommandMetadata",
                        new JSONObject().put("rootVe", 3611).put("url", "/" + handle + "/" + tab)))
                .put("browseEndpoint", new JSONObject().put("browseId", channel.getString("browseId"))
                        .put("params", Base64.getEncoder().encodeToString(tab.getBytes(StandardCharsets.UTF_8)))
                        .put("canonicalBaseUrl", "/" + handle));
        return new JSONObject().put("endpoint", endpoint).put("title", tab).put("selected", selected);
    }

    private static List<JSONObject> videosOf(String handle, String query) throws IOException, JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray videos = data().getJSONArray("videos");
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < videos.length(); i++) {
            JSONObject v = videos.getJSONObject(i);
            if (handle != null && !v.getString("channel").equals(handle)) continue;
            if (!q.isEmpty() && !v.getString("title").toLowerCase(Locale.ROOT).contains(q)) continue;
            out.add(v);
        }
        return out;
    }

    private static JSONObject video(String id) throws IOException, JSONException {
        JSONArray videos = data().getJSONArray("videos");
        for (int i = 0; i < videos.length(); i++) {
            if (videos.getJSONObject(i).getString("id").equals(id)) return videos.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject videoRenderer(JSONObject v) throws JSONException {
        String id = v.getString("id");
        JSONObject r = new JSONObject().put("videoId", id).put("trackingParams", "tp-" + id)
                .put("thumbnail", new JSONObject().put("thumbnails", new JSONArray()
                        .put(new JSONObject().put("url", "https://i.example/vi/" + id + "/default.jpg"))
                        .put(new JSONObject().put("url", "https://i.example/vi/" + id + "/hqdefault.jpg"))))
                .put("title", new JSONObject().put("runs", new JSONArray().put(new JSONObject().put("text", v.getString("title")))))
                .put("lengthText", new JSONObject().put("simpleText", v.getString("length")))
                .put("thumbnailOverlays", new JSONArray().put(new JSONObject().put("thumbnailOverlayTimeStatusRenderer",
                        new JSONObject().put("style", v.optBoolean("live") ? "LIVE" : "DEFAULT"))));
        return new JSONObject().put("videoRenderer", r);
    }

    private static JSONObject continuationItem(JSONObject token) throws JSONException {
        return new JSONObject().put("continuationItemRenderer", new JSONObject().put("continuationEndpoint",
                new JSONObject().put("continuationCommand", new JSONObject().put("token", encode(token)))));
    }

    /** One page of a channel tab's entries, as the items of its list form; the continuation item ends a page that has more. */
    private static JSONArray page(String browseId, String tab, String query, int offset) throws IOException, JSONException {
        JSONObject channel = channel(browseId);
        if (channel == null) throw new JSONException("unknown browseId " + browseId);
        String handle = channel.getString("handle");
        List<JSONObject> entries = new ArrayList<>();
        if (tab.equals("playlists")) {
            JSONArray playlists = data().getJSONArray("playlists");
            for (int i = 0; i < playlists.length(); i++) {
                JSONObject p = playlists.getJSONObject(i);
                if (!p.getString("channel").equals(handle)) continue;
                entries.add(new JSONObject().put("gridPlaylistRenderer", new JSONObject().put("playlistId", p.getString("id"))
                        .put("trackingParams", "tp-" + p.getString("id"))
                        .put("title", new JSONObject().put("runs", new JSONArray().put(new JSONObject().put("text", p.getString("title")))))));
            }
        } else {
            for (JSONObject v : videosOf(handle, tab.equals("search") ? query : "")) {
                entries.add(new JSONObject().put("richItemRenderer", new JSONObject().put("content", videoRenderer(v))));
            }
        }
        int size = data().getInt("pageSize");
        JSONArray items = new JSONArray();
        for (int i = offset; i < Math.min(entries.size(), offset + size); i++) items.put(entries.get(i));
        if (offset + size < entries.size()) {
            items.put(continuationItem(new JSONObject().put("b", browseId).put("t", tab).put("q", query).put("o", offset + size)));
        }
        return items;
    }

    private static JSONObject browse(JSONObject body) throws IOException, JSONException {
        if (body.has("continuation")) {
            JSONObject token = decode(body.getString("continuation"));
            JSONArray items = page(token.getString("b"), token.getString("t"), token.optString("q"), token.getInt("o"));
            return new JSONObject().put("onResponseReceivedActions", new JSONArray().put(new JSONObject()
                    .put("appendContinuationItemsAction", new JSONObject().put("continuationItems", items))));
        }
        JSONObject channel = channel(body.getString("browseId"));
        if (channel == null) throw new JSONException("unknown browseId");
        String tab = new String(Base64.getDecoder().decode(body.getString("params")), StandardCharsets.UTF_8);
        JSONArray items = page(channel.getString("browseId"), tab, body.optString("query"), 0);
        JSONObject content;
        if (tab.equals("videos")) {
            content = new JSONObject().put("richGridRenderer", new JSONObject().put("contents", items));
        } else {
            // playlists: one grid in one section; search: the results in one section, the continuation after it
            // (continuation pages carry search results as rich items, like the videos tab)
            JSONArray sections = new JSONArray();
            JSONArray inSection = new JSONArray();
            Object more = null;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (item.has("continuationItemRenderer") && tab.equals("search")) more = item;
                else inSection.put(tab.equals("search") ? item.getJSONObject("richItemRenderer").getJSONObject("content") : item);
            }
            if (tab.equals("playlists")) inSection = new JSONArray().put(new JSONObject().put("gridRenderer", new JSONObject().put("items", inSection)));
            sections.put(new JSONObject().put("itemSectionRenderer", new JSONObject().put("contents", inSection)));
            if (more != null) sections.put(more);
            content = new JSONObject().put("sectionListRenderer", new JSONObject().put("contents", sections));
        }
        JSONArray tabs = new JSONArray();
        for (String name : new String[]{"videos", "playlists", "search"}) {
            JSONObject renderer = tabRenderer(channel, name, name.equals(tab));
            if (name.equals(tab)) renderer.put("content", content);
            tabs.put(new JSONObject().put("tabRenderer", renderer));
        }
        return new JSONObject().put("contents", new JSONObject().put("twoColumnBrowseResultsRenderer", new JSONObject().put("tabs", tabs)));
    }

    /** A playlist's videos as the tiles of a watch-next shelf, pageSize a page. */
    private static JSONObject next(JSONObject body) throws IOException, JSONException {
        String playlistId = body.optString("playlistId");
        int offset = 0;
        if (body.has("continuation")) {
            JSONObject token = decode(body.getString("continuation"));
            playlistId = token.getString("p");
            offset = token.getInt("o");
        }
        JSONArray playlists = data().getJSONArray("playlists");
        JSONArray ids = null;
        for (int i = 0; i < playlists.length(); i++) {
            if (playlists.getJSONObject(i).getString("id").equals(playlistId)) ids = playlists.getJSONObject(i).getJSONArray("videos");
        }
        if (ids == null) throw new JSONException("unknown playlist " + playlistId);
        int size = data().getInt("pageSize");
        JSONArray tiles = new JSONArray();
        for (int i = offset; i < Math.min(ids.length(), offset + size); i++) {
            JSONObject v = video(ids.getString(i));
            JSONObject header = new JSONObject()
                    .put("thumbnail", new JSONObject().put("thumbnails", new JSONArray()
                            .put(new JSONObject().put("url", "https://i.example/vi/" + v.getString("id") + "/hqdefault.jpg"))))
                    .put("thumbnailOverlays", new JSONArray().put(new JSONObject().put("thumbnailOverlayTimeStatusRenderer",
                            new JSONObject().put("text", new JSONObject().put("simpleText", v.getString("length"))))));
            JSONObject metadata = new JSONObject().put("title", new JSONObject().put("simpleText", v.getString("title")));
            tiles.put(new JSONObject().put("tileRenderer", new JSONObject().put("contentId", v.getString("id"))
                    .put("trackingParams", "tp-" + v.getString("id"))
                    .put("header", new JSONObject().put("tileHeaderRenderer", header))
                    .put("metadata", new JSONObject().put("tileMetadataRenderer", metadata))));
        }
        JSONObject list = new JSONObject().put("items", tiles);
        if (offset + size < ids.length()) {
            list.put("continuations", new JSONArray().put(new JSONObject().put("nextContinuationData",
                    new JSONObject().put("continuation", encode(new JSONObject().put("p", playlistId).put("o", offset + size))))));
        }
        if (body.has("continuation")) {
            return new JSONObject().put("continuationContents", new JSONObject().put("horizontalListContinuation", list));
        }
        JSONObject shelf = new JSONObject().put("shelfRenderer", new JSONObject().put("content",
                new JSONObject().put("horizontalListRenderer", list)));
        return new JSONObject().put("contents", new JSONObject().put("singleColumnWatchNextResults", new JSONObject()
                .put("pivot", new JSONObject().put("sectionListRenderer", new JSONObject().put("contents", new JSONArray().put(shelf))))));
    }

    private static JSONObject player(HttpExchange exchange, String videoId) throws IOException, JSONException {
        if (video(videoId) == null) {
            return new JSONObject().put("playabilityStatus", new JSONObject().put("status", "ERROR").put("reason", "Video unavailable"));
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/youtube/hls/";
        return new JSONObject().put("playabilityStatus", new JSONObject().put("status", "OK"))
                .put("streamingData", new JSONObject().put("expiresInSeconds", "21540").put("hlsManifestUrl", base + videoId + ".m3u8"));
    }

    /** The local media of a known video (AddonStubs.media: a one-segment HLS playlist ID.m3u8 and its segment). */
    private static void hls(HttpExchange exchange, String file) throws IOException, JSONException {
        int dot = file.lastIndexOf('.');
        if (dot < 0 || video(file.substring(0, dot)) == null) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            AddonStubs.media(exchange, file);
        }
    }

    /** Data API v3 search over all videos: q in the title, eventType=live for live ones only. */
    private static JSONObject search(Map<String, String> query) throws IOException, JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject v : videosOf(null, query.getOrDefault("q", ""))) {
            if ("live".equals(query.get("eventType")) && !v.optBoolean("live")) continue;
            found.add(v);
        }
        int max = 5;
        try { max = Math.max(1, Math.min(50, Integer.parseInt(query.getOrDefault("maxResults", "5")))); } catch (NumberFormatException ignored) { }
        int offset = 0;
        if (query.containsKey("pageToken")) offset = decode(query.get("pageToken")).getInt("o");
        JSONArray items = new JSONArray();
        for (int i = offset; i < Math.min(found.size(), offset + max); i++) {
            JSONObject v = found.get(i);
            String id = v.getString("id");
            JSONObject thumbs = new JSONObject()
                    .put("default", new JSONObject().put("url", "https://i.example/vi/" + id + "/default.jpg"))
                    .put("high", new JSONObject().put("url", "https://i.example/vi/" + id + "/hqdefault.jpg"));
            items.put(new JSONObject().put("kind", "youtube#searchResult")
                    .put("id", new JSONObject().put("kind", "youtube#video").put("videoId", id))
                    .put("snippet", new JSONObject().put("title", v.getString("title")).put("thumbnails", thumbs)
                            .put("channelTitle", channel(v.getString("channel")).getString("title"))
                            .put("liveBroadcastContent", v.optBoolean("live") ? "live" : "none")));
        }
        JSONObject answer = new JSONObject().put("kind", "youtube#searchListResponse").put("items", items)
                .put("pageInfo", new JSONObject().put("totalResults", found.size()).put("resultsPerPage", max));
        if (offset + max < found.size()) answer.put("nextPageToken", encode(new JSONObject().put("o", offset + max)));
        return answer;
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

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
