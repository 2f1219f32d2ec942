package standin;

import com.synedor.leanback.utils.SboxCallJava;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the work of libnativeSbox, which can't be had (stubs/native/nativeSbox.c hands every
 * SboxNative.sboxJniCall here). Like the real library it answers host lists itself and sends each
 * server function through the app's own SboxCallJava http functions, to the replacement servers on
 * this machine (StubServers). The setting sbox.stubs.url (a system property) points at them.
 */
public final class NativeSbox {
    private NativeSbox() {
    }

    public static String baseUrl() {
        return System.getProperty("sbox.stubs.url", "http://127.0.0.1:18080");
    }

    public static String call(String request) {
        try {
            JSONObject src = new JSONObject(request);
            String function = src.optString("function");
            switch (function) {
                case "http.getUserAgent":
                    return System.getProperty("sbox.userAgent", "TrezorX/1.7.7 (Linux; Android TV)");
                case "http.getBaseUrl":
                    return baseUrl() + "/";
                case "system.tmdbApiKey":
                    return TmdbServer.key();
                case "system.cf":
                case "system.cfp":
                case "system.defaultKey":
                case "system.defaultIV":
                    // The product's own certificates and keys are not handed out: the app takes its fallback.
                    return null;
                case "xt.decrypt":
                    return error(501, "not implemented");
                default:
                    break;
            }
            if (function.equals("bmx.getHostInfo")) {
                JSONArray hosts = new JSONArray().put(baseUrl() + "/licence");
                JSONObject out = new JSONObject();
                for (String list : new String[]{"act", "bc", "wd", "qr"}) out.put(list, hosts);
                return out.toString();
            }
            if (function.startsWith("xt.")) return XtreamNative.call(function, src);
            if (function.startsWith("portal.")) return PortalFunctions.call(function, src);
            int dot = function.indexOf('.');
            if (dot < 0) return error(400, "no function");
            String host = src.optString("host", src.optString("baseUrl", ""));
            // The plugflix and custom-content functions go to the server their request names.
            if (host.isEmpty() && (function.startsWith("plugflix.") || function.startsWith("custCont."))) host = src.optString("bu");
            if (host.isEmpty()) host = baseUrl() + "/" + StubServers.serverOf(function.substring(0, dot));
            JSONObject http = new JSONObject();
            http.put("function", "http.post");
            http.put("url", host + "/" + function);
            http.put("body", src.toString());
            http.put("contentType", "application/json");
            return new SboxCallJava().sboxJavaCall(http.toString());
        } catch (Exception e) {
            return error(500, String.valueOf(e.getMessage()));
        }
    }

    private static String error(int code, String body) {
        return "{\"netErrCode\":" + code + ",\"netErrBody\":" + JSONObject.quote(body) + "}";
    }
}
