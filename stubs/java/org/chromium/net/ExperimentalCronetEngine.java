// Stand-in for Chromium's Cronet engine builder (org.chromium.net), which can't be had here: it
// keeps the options the app sets and builds an engine that connects by them (see route()).
package org.chromium.net;

import android.content.Context;
import android.net.Uri;
import org.json.JSONException;
import org.json.JSONObject;
import java.util.ArrayList;
import java.util.List;

public class ExperimentalCronetEngine extends CronetEngine {
    public final List<String> quicHints;
    public final boolean http2Enabled;
    public final boolean quicEnabled;
    public final String experimentalOptions;

    ExperimentalCronetEngine(Builder builder) {
        this.quicHints = builder.quicHints;
        this.http2Enabled = builder.http2Enabled;
        this.quicEnabled = builder.quicEnabled;
        this.experimentalOptions = builder.experimentalOptions;
    }

    /**
     * As Cronet connects: the host through the MAP rules of the experimental option
     * HostResolverRules.host_resolver_rules ("MAP pattern replacement[:port]", comma-separated, "*"
     * in a pattern for any text); an origin host:port with a QUIC hint, QUIC on, goes by HTTP/3 to
     * the hint's alternate port, which this stand-in speaks as plain HTTP/1.1 over TCP (it has no
     * QUIC); other requests keep their scheme and port.
     */
    @Override
    public Uri route(Uri uri) {
        String host = uri.getHost(), scheme = uri.getScheme();
        int port = uri.getPort() >= 0 ? uri.getPort() : "https".equals(scheme) ? 443 : 80;
        for (String hint : quicHints) {
            if (quicEnabled && hint.startsWith(host + ":" + port + ":")) {
                scheme = "http";
                port = Integer.parseInt(hint.substring(hint.lastIndexOf(':') + 1));
            }
        }
        JSONObject rules;
        try {
            rules = new JSONObject(experimentalOptions).optJSONObject("HostResolverRules");
        } catch (JSONException e) {
            rules = null;
        }
        for (String rule : rules == null ? new String[0] : rules.optString("host_resolver_rules").split(",")) {
            String[] words = rule.trim().split("\\s+");
            if (words.length == 3 && words[0].equals("MAP") && host.matches(("\\Q" + words[1] + "\\E").replace("*", "\\E.*\\Q"))) {
                int colon = words[2].lastIndexOf(':');
                host = colon < 0 ? words[2] : words[2].substring(0, colon);
                port = colon < 0 ? port : Integer.parseInt(words[2].substring(colon + 1));
                break;
            }
        }
        return uri.buildUpon().scheme(scheme).encodedAuthority(host + ":" + port).build();
    }

    public static class Builder {
        final List<String> quicHints = new ArrayList<>();
        boolean http2Enabled = true;
        boolean quicEnabled;
        String experimentalOptions = "";

        public Builder(Context context) {
        }

        public Builder addQuicHint(String host, int port, int alternatePort) {
            quicHints.add(host + ":" + port + ":" + alternatePort);
            return this;
        }

        public Builder enableHttp2(boolean value) {
            http2Enabled = value;
            return this;
        }

        public Builder enableQuic(boolean value) {
            quicEnabled = value;
            return this;
        }

        public Builder setExperimentalOptions(String options) {
            experimentalOptions = options;
            return this;
        }

        public ExperimentalCronetEngine build() {
            return new ExperimentalCronetEngine(this);
        }
    }
}
