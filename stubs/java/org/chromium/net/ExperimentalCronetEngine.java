// Stand-in for Chromium's Cronet engine builder (org.chromium.net), which can't be had here: it
// keeps the options the app sets and builds an engine object that carries them.
package org.chromium.net;

import android.content.Context;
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
