// Stand-in for ExoPlayer's Cronet extension (com.google.android.exoplayer:extension-cronet), which
// is not served by Maven Central, and there is no Cronet engine to run it on. The Factory keeps
// the real extension's setters and reads the URL through DefaultHttpDataSource with the same
// timeouts, user agent, headers and transfer listener, connecting where the engine routes it
// (CronetEngine.route: its host resolver rules and QUIC hints); getUri tells the URL asked for.
package com.google.android.exoplayer2.ext.cronet;

import android.net.Uri;
import androidx.annotation.Nullable;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import org.chromium.net.CronetEngine;

public final class CronetDataSource {

    private CronetDataSource() {
    }

    public static final class Factory implements HttpDataSource.Factory {
        private final DefaultHttpDataSource.Factory delegate = new DefaultHttpDataSource.Factory();
        private final CronetEngine engine;

        public Factory(CronetEngine cronetEngine, Executor executor) {
            engine = cronetEngine;
            delegate.setAllowCrossProtocolRedirects(true);
        }

        @Override
        public Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties) {
            delegate.setDefaultRequestProperties(defaultRequestProperties);
            return this;
        }

        public Factory setUserAgent(@Nullable String userAgent) {
            delegate.setUserAgent(userAgent);
            return this;
        }

        public Factory setRequestPriority(int requestPriority) {
            return this;
        }

        public Factory setConnectionTimeoutMs(int connectTimeoutMs) {
            delegate.setConnectTimeoutMs(connectTimeoutMs);
            return this;
        }

        public Factory setReadTimeoutMs(int readTimeoutMs) {
            delegate.setReadTimeoutMs(readTimeoutMs);
            return this;
        }

        public Factory setTransferListener(@Nullable TransferListener transferListener) {
            delegate.setTransferListener(transferListener);
            return this;
        }

        @Override
        public HttpDataSource createDataSource() {
            return new Routed(delegate.createDataSource(), engine);
        }
    }

    /** A data source that opens each URL at the engine's route for it. */
    private static final class Routed implements HttpDataSource {
        private final HttpDataSource source;
        private final CronetEngine engine;
        private Uri asked, routed;

        Routed(HttpDataSource source, CronetEngine engine) {
            this.source = source;
            this.engine = engine;
        }

        @Override
        public long open(DataSpec dataSpec) throws HttpDataSourceException {
            asked = dataSpec.uri;
            routed = engine.route(dataSpec.uri);
            return source.open(dataSpec.withUri(routed));
        }

        @Override
        public Uri getUri() {
            Uri uri = source.getUri();
            return uri != null && uri.equals(routed) ? asked : uri;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
            return source.read(buffer, offset, length);
        }

        @Override
        public void close() throws HttpDataSourceException {
            source.close();
        }

        @Override
        public void addTransferListener(TransferListener transferListener) {
            source.addTransferListener(transferListener);
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return source.getResponseHeaders();
        }

        @Override
        public void setRequestProperty(String name, String value) {
            source.setRequestProperty(name, value);
        }

        @Override
        public void clearRequestProperty(String name) {
            source.clearRequestProperty(name);
        }

        @Override
        public void clearAllRequestProperties() {
            source.clearAllRequestProperties();
        }

        @Override
        public int getResponseCode() {
            return source.getResponseCode();
        }
    }

    public static final class OpenException extends HttpDataSource.HttpDataSourceException {
        public final int cronetConnectionStatus;

        public OpenException(IOException cause, DataSpec dataSpec, int errorCode, int cronetConnectionStatus) {
            super(cause, dataSpec, errorCode, TYPE_OPEN);
            this.cronetConnectionStatus = cronetConnectionStatus;
        }
    }
}
