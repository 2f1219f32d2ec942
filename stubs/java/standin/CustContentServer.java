package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Replacement for a custom-content server (StubServers path /custCont/; the native stand-in posts
 * custCont.getData {bu, params, profileId, secInfo} to "bu" + "/custCont.getData"). From the made-up
 * data file stubs/data/custcont.json: params {section} gives that section as the data file holds it
 * (a grid: viewType, cardType, gridMaxCol and a list of items; rows: viewType and collections), with
 * params {query} only the grid items whose name holds it; params {action "media_info", id} gives an
 * item's sec_level with the cookie cot_pc. A request without the data file's secInfo token answers
 * result 401, an unknown section or item result 1. A stream (GET play/ID) needs that cookie and
 * answers with a redirect to local media (media/ID.m3u8).
 */
final class CustContentServer {
    private CustContentServer() {
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            JSONObject data = AddonStubs.data("custcont");
            String rest = AddonStubs.rest(exchange, "custCont");
            if (rest.startsWith("play/")) {
                AddonStubs.securedRedirect(exchange, "custCont", rest.substring(5), data.getString("cotPc"));
            } else if (rest.startsWith("media/")) {
                AddonStubs.media(exchange, rest.substring(6));
            } else if (rest.equals("custCont.getData")) {
                AddonStubs.json(exchange, answer(new JSONObject(StubServers.body(exchange)), data));
            } else {
                AddonStubs.send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (JSONException e) {
            AddonStubs.send(exchange, 400, "text/plain", new byte[0]);
        }
    }

    private static JSONObject answer(JSONObject request, JSONObject data) throws JSONException {
        JSONObject secInfo = request.optJSONObject("secInfo");
        if (secInfo == null || !data.getString("token").equals(secInfo.optString("token"))) {
            return new JSONObject().put("result", 401);
        }
        JSONObject params = request.getJSONObject("params");
        JSONObject sections = data.getJSONObject("sections");
        if (params.optString("action").equals("media_info")) {
            for (java.util.Iterator<String> it = sections.keys(); it.hasNext(); ) {
                JSONArray list = sections.getJSONObject(it.next()).optJSONArray("list");
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    if (item.optString("id").equals(params.optString("id"))) {
                        return new JSONObject().put("result", 0).put("sec_level", item.optInt("sec_level"))
                                .put("cot_pc", data.getString("cotPc"));
                    }
                }
            }
            return new JSONObject().put("result", 1);
        }
        JSONObject section = sections.optJSONObject(params.optString("section"));
        if (section == null) return new JSONObject().put("result", 1);
        section.put("result", 0);
        if (section.has("list")) section.put("list", AddonStubs.search(section.getJSONArray("list"), params.optString("query")));
        return section;
    }
}
