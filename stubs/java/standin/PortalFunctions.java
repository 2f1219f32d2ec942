package standin;

import com.synedor.leanback.utils.SboxCallJava;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The portal.* functions of the native stand-in (NativeSbox). Like the real library each one does the
 * portal's handshake (token for the box's mac) and get_profile, then its own load.php call, all through
 * the app's own SboxCallJava http.get, at serverInfo.urlbase + "/stalker_portal/server/load.php".
 * Replies are the portal's own {js: ...} bodies, which PortalProvider reads; a failed call comes back
 * as the http function's {netErrCode, netErrBody}.
 */
final class PortalFunctions {
    private PortalFunctions() {
    }

    static String call(String function, JSONObject src) throws Exception {
        JSONObject serverInfo = src.getJSONObject("serverInfo");
        String load = serverInfo.getString("urlbase").replaceAll("/$", "") + "/stalker_portal/server/load.php";
        String cookies = "mac=" + serverInfo.optString("mac") + "; stb_lang=en; timezone=UTC";
        String reply = get(load + "?type=stb&action=handshake&token=&JsHttpRequest=1-xml", cookies, null);
        JSONObject handshake = parse(reply);
        if (handshake == null || handshake.has("netErrCode")) return reply;
        String token = handshake.getJSONObject("js").getString("token");
        reply = get(load + "?type=stb&action=get_profile&JsHttpRequest=1-xml", cookies, token);
        JSONObject profile = parse(reply);
        if (profile == null || profile.has("netErrCode")) return reply;
        String query;
        switch (function) {
            case "portal.getTvGenres": query = "type=itv&action=get_genres"; break;
            case "portal.getTvChannels": query = "type=itv&action=get_all_channels"; break;
            case "portal.getVodGenres": query = "type=" + enc(src.optString("type", "vod")) + "&action=get_categories"; break;
            case "portal.getVods":
                query = "type=" + enc(src.optString("type", "vod")) + "&action=get_ordered_list&category="
                        + enc(src.optString("category", "*")) + "&p=" + src.optInt("pos", 1);
                if (src.has("movieId")) query += "&movie_id=" + enc(src.getString("movieId"));
                if (src.has("seasonId")) query += "&season_id=" + enc(src.getString("seasonId"));
                break;
            case "portal.getEpgs":
                query = "type=epg&action=get_simple_data_table&ch_id=" + enc(src.getJSONObject("ch").optString("id"))
                        + "&date=" + enc(src.optString("date")) + "&p=" + src.optInt("pos", 0);
                break;
            default:
                return "{\"netErrCode\":501,\"netErrBody\":\"not implemented\"}";
        }
        return get(load + "?" + query + "&JsHttpRequest=1-xml", cookies, token);
    }

    private static String get(String url, String cookies, String token) throws Exception {
        JSONObject http = new JSONObject().put("function", "http.get").put("url", url).put("cookies", cookies);
        if (token != null) http.put("headers", new JSONObject().put("Authorization", "Bearer " + token));
        return new SboxCallJava().sboxJavaCall(http.toString());
    }

    private static JSONObject parse(String reply) {
        try {
            Object body = new JSONTokener(reply).nextValue();
            return body instanceof JSONObject ? (JSONObject) body : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
