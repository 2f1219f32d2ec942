// Stand-in for the peer-to-peer streaming SDK (com.synedor.goblin), which can't be had: the
// process-wide settings the app hands to it.
package com.synedor.goblin;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.json.JSONObject;

public final class GoblinConfig {

    /** Prepares the HTTP client and request the SDK uses to resolve a channel url (cmd: url, nxt, pfxInfo). */
    public interface UrlResolver {
        OkHttpClient.Builder configureClient(OkHttpClient.Builder builder, JSONObject cmd);

        Request.Builder configureRequest(Request.Builder builder, JSONObject cmd, boolean secure);
    }

    public static Object handler;
    public static UrlResolver resolver;
    public static Goblin.Callback logger;

    private GoblinConfig() {
    }
}
