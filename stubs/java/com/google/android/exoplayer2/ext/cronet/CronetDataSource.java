// Stand-in for ExoPlayer's Cronet extension (com.google.android.exoplayer:extension-cronet), which
// is not served by Maven Central, and there is no Cronet engine to run it on. The Factory keeps
// the real extension's setters and reads the URL through DefaultHttpDataSource with the same
// timeouts, user agent, headers and transfer listener.
package com.google.android.exoplayer2.ext.cronet;

import androidx.annotation.Nullable;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Executor;
import org.chromium.net.CronetEngine;

public final class CronetDataSource {

    private CronetDataSource() {
    }

    public static final class Factory implements HttpDataSource.Factory {
        private final DefaultHttpDataSource.Factory delegate = new DefaultHttpDataSource.Factory();

        public Factory(CronetEngine cronetEngine, Executor executor) {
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
            return delegate.createDataSource();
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
