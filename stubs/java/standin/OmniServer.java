package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Replacement for the Omni directory service behind omniiptv:// addresses (StubServers path /omni/;
 * the native stand-in posts the omni.* requests there). From the made-up data file
 * stubs/data/omni.json: getDirectory {url} answers the directory of url (without its query): a paged
 * one (pageSize) as {list, nextPage} for ?page=N (from 1) and ?q= (names holding it), a plain list
 * (the events) as a JSON array, any other entry (a dynamic item's urls) as the data file holds it;
 * getUrlList {url} the url list the data file holds for it ([] when none); getRealUrl {url} the real
 * addresses the data file holds for a virtual url ({urls}; {} when none). Local media are served at
 * media/NAME.m3u8.
 */
final class OmniServer {
    private OmniServer() {
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            JSONObject data = AddonStubs.data("omni");
            String rest = AddonStubs.rest(exchange, "omni");
            if (rest.startsWith("media/")) {
                AddonStubs.media(exchange, rest.substring(6));
                return;
            }
            String url = new JSONObject(StubServers.body(exchange)).optString("url");
            String key = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
            switch (rest) {
                case "omni.getDirectory": {
                    JSONObject dir = data.getJSONObject("directories").optJSONObject(key);
                    if (dir == null) {
                        AddonStubs.json(exchange, new JSONArray());
                    } else if (dir.has("pageSize")) {
                        String query = parameter(url, "q", "");
                        JSONArray items = AddonStubs.search(dir.getJSONArray("items"), query);
                        int page = Integer.parseInt(parameter(url, "page", "1"));
                        int size = dir.getInt("pageSize");
                        JSONObject out = new JSONObject().put("list", AddonStubs.page(items, page, size));
                        if (page * size < items.length()) {
                            out.put("nextPage", key + "?page=" + (page + 1) + (query.isEmpty() ? "" : "&q=" + URLEncoder.encode(query, StandardCharsets.UTF_8)));
                        }
                        AddonStubs.json(exchange, out);
                    } else {
                        AddonStubs.json(exchange, dir.has("items") ? dir.getJSONArray("items") : dir);
                    }
                    break;
                }
                case "omni.getUrlList":
                    AddonStubs.json(exchange, data.getJSONObject("urlLists").has(url) ? data.getJSONObject("urlLists").getJSONArray(url) : new JSONArray());
                    break;
                case "omni.getRealUrl":
                    AddonStubs.json(exchange, data.getJSONObject("realUrls").has(url) ? data.getJSONObject("realUrls").getJSONObject(url) : new JSONObject());
                    break;
                default:
                    AddonStubs.send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (JSONException | RuntimeException e) {
            AddonStubs.send(exchange, 400, "text/plain", new byte[0]);
        }
    }

    private static String parameter(String url, String name, String fallback) {
        if (!url.contains("?")) return fallback;
        for (String part : url.substring(url.indexOf('?') + 1).split("&")) {
            if (part.startsWith(name + "=")) return URLDecoder.decode(part.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        return fallback;
    }
}
