// Stand-in for the peer-to-peer streaming SDK (com.synedor.goblin), which can't be had: its core
// hands out the url resolver set in GoblinConfig, or one that leaves client and request as given.
package com.synedor.goblin;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.json.JSONObject;

public final class GoblinCore {

    public static final GoblinConfig.UrlResolver urlResolver = new GoblinConfig.UrlResolver() {
        @Override
        public OkHttpClient.Builder configureClient(OkHttpClient.Builder builder, JSONObject cmd) {
            GoblinConfig.UrlResolver r = GoblinConfig.resolver;
            return r != null ? r.configureClient(builder, cmd) : builder;
        }

        @Override
        public Request.Builder configureRequest(Request.Builder builder, JSONObject cmd, boolean secure) {
            GoblinConfig.UrlResolver r = GoblinConfig.resolver;
            return r != null ? r.configureRequest(builder, cmd, secure) : builder;
        }
    };

    private GoblinCore() {
    }
}
