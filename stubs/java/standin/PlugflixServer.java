package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Replacement for the Plugflix catalogue server (StubServers path /plugflix/; the native stand-in
 * posts the plugflix.* requests to the request's "bu" + "/" + function). From the made-up data file
 * stubs/data/plugflix.json: getCollections {id} gives the collections of a page ("home" also the
 * genres), getContents {id, page} the items of a collection or genre, pageSize a page (pages from 1,
 * nextPage while more follow), search {query, type} the items whose title holds the query (type
 * "movie" or "season" narrows them), getMediaInfo {id} a series' seasons with their episodes; an
 * unknown id answers result 1. A stream (GET play/ID) needs the Cookie cot_pc of the data file and
 * answers with a redirect to local media (media/ID.m3u8).
 */
final class PlugflixServer {
    private PlugflixServer() {
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            JSONObject data = AddonStubs.data("plugflix");
            String rest = AddonStubs.rest(exchange, "plugflix");
            if (rest.startsWith("play/")) {
                AddonStubs.securedRedirect(exchange, "plugflix", rest.substring(5), data.getString("cotPc"));
                return;
            }
            if (rest.startsWith("media/")) {
                AddonStubs.media(exchange, rest.substring(6));
                return;
            }
            JSONObject request = new JSONObject(StubServers.body(exchange));
            AddonStubs.json(exchange, answer(rest, request, data));
        } catch (JSONException e) {
            AddonStubs.send(exchange, 400, "text/plain", new byte[0]);
        }
    }

    private static JSONObject answer(String function, JSONObject request, JSONObject data) throws JSONException {
        String id = request.optString("id");
        JSONObject out = new JSONObject().put("result", 0);
        switch (function) {
            case "plugflix.getCollections":
                if (!data.getJSONObject("collections").has(id)) break;
                out.put("list", data.getJSONObject("collections").getJSONArray(id));
                if (id.equals("home")) out.put("genres", data.getJSONArray("genres"));
                return out;
            case "plugflix.getContents": {
                if (!data.getJSONObject("contents").has(id)) break;
                JSONArray items = items(data, data.getJSONObject("contents").getJSONArray(id));
                int page = request.optInt("page", 1);
                int size = data.getInt("pageSize");
                out.put("list", AddonStubs.page(items, page, size));
                if (page * size < items.length()) out.put("nextPage", page + 1);
                return out;
            }
            case "plugflix.search": {
                JSONArray ids = new JSONArray();
                for (java.util.Iterator<String> it = data.getJSONObject("items").keys(); it.hasNext(); ) ids.put(it.next());
                JSONArray found = new JSONArray();
                JSONArray matched = AddonStubs.search(items(data, ids), request.optString("query"));
                for (int i = 0; i < matched.length(); i++) {
                    String type = request.optString("type");
                    if (type.isEmpty() || type.equals(matched.getJSONObject(i).optString("type"))) found.put(matched.get(i));
                }
                return out.put("list", found);
            }
            case "plugflix.getMediaInfo":
                if (!data.getJSONObject("seasons").has(id)) break;
                return out.put("seasons", data.getJSONObject("seasons").getJSONArray(id));
            default:
                return out.put("result", 501);
        }
        return out.put("result", 1);
    }

    private static JSONArray items(JSONObject data, JSONArray ids) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            out.put(new JSONObject(data.getJSONObject("items").getJSONObject(ids.getString(i)).toString()).put("id", ids.getString(i)));
        }
        return out;
    }
}
