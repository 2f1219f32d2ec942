package standin;

import com.synedor.leanback.utils.SboxCallJava;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The xt.* functions of the native stand-in (NativeSbox): like the real library, each request becomes
 * a player_api.php call on the request's Xtream base URL "bu" (with user "i" and password "p"), made
 * through the app's own SboxCallJava http.get, and the reply is handed back in the callers' shape:
 * categories and streams as {list}; streams of one category "cId" (none, "0" or c "0": all), matched on
 * "query" (name, ignoring case) and cut to page "page" (from 0) of "count" items with
 * pageInfo {page, count, total, next_page while more follow}; EPG, VOD and series info as the server
 * sends them. A failed call comes back as the http function's {netErrCode, netErrBody}.
 */
final class XtreamNative {
    private XtreamNative() {
    }

    static String call(String function, JSONObject src) throws Exception {
        String action;
        String extra = "";
        boolean list = true;
        switch (function) {
            case "xt.getLiveCategories": action = "get_live_categories"; break;
            case "xt.getLiveChannels": action = "get_live_streams"; break;
            case "xt.getVodCategories": action = "get_vod_categories"; break;
            case "xt.getVods": action = "get_vod_streams"; break;
            case "xt.getSeriesCategories": action = "get_series_categories"; break;
            case "xt.getSeries": action = "get_series"; break;
            case "xt.getEpgs":
                action = "get_simple_data_table"; extra = "&stream_id=" + enc(src.optString("id")); list = false; break;
            case "xt.getVodInfo":
                action = "get_vod_info"; extra = "&vod_id=" + enc(src.optString("id")); list = false; break;
            case "xt.getSeriesInfo":
                action = "get_series_info"; extra = "&series_id=" + enc(src.optString("id")); list = false; break;
            default:
                return error(501, "not implemented");
        }
        String category = src.optString("cId", "");
        if (action.endsWith("_streams") || action.equals("get_series")) {
            if (!category.isEmpty() && !category.equals("0") && !src.optString("c").equals("0")) {
                extra = "&category_id=" + enc(category);
            }
        }
        String bu = src.optString("bu");
        String url = bu + (bu.endsWith("/") ? "" : "/") + "player_api.php?username=" + enc(src.optString("i"))
                + "&password=" + enc(src.optString("p")) + "&action=" + action + extra;
        JSONObject http = new JSONObject().put("function", "http.get").put("url", url);
        String reply = new SboxCallJava().sboxJavaCall(http.toString());
        Object body;
        try {
            body = new org.json.JSONTokener(reply).nextValue();
        } catch (Exception e) {
            body = null;
        }
        if (body instanceof JSONObject && ((JSONObject) body).has("netErrCode")) return reply;
        if (!list) {
            return body instanceof JSONObject ? reply : error(502, "bad reply");
        }
        if (!(body instanceof JSONArray)) return error(502, "bad reply");
        JSONArray items = (JSONArray) body;
        String query = src.optString("query", "").toLowerCase(Locale.ROOT);
        if (!query.isEmpty()) {
            JSONArray matched = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null && item.optString("name").toLowerCase(Locale.ROOT).contains(query)) matched.put(item);
            }
            items = matched;
        }
        JSONObject out = new JSONObject();
        if (!src.has("count")) return out.put("list", items).toString();
        int count = Math.max(1, Integer.parseInt(src.get("count").toString()));
        int page = Math.max(0, Integer.parseInt(src.optString("page", "0")));
        JSONArray slice = new JSONArray();
        for (int i = page * count; i < Math.min(items.length(), (page + 1) * count); i++) slice.put(items.get(i));
        JSONObject pageInfo = new JSONObject().put("page", page).put("count", count).put("total", items.length());
        if ((page + 1) * count < items.length()) pageInfo.put("next_page", page + 1);
        return out.put("list", slice).put("pageInfo", pageInfo).toString();
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** The error reply shape of the http functions. */
    private static String error(int code, String body) {
        return "{\"netErrCode\":" + code + ",\"netErrBody\":" + JSONObject.quote(body) + "}";
    }
}
