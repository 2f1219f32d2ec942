// Stand-in for the peer-to-peer streaming SDK's data source (com.synedor.app.goblin), which can't
// be had. No peers are reached: the stream's own scheme is replaced by http and the URL is read
// through directly, with the transfer counted for getStats.
package com.synedor.app.goblin;

import android.net.Uri;
import androidx.annotation.Nullable;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.synedor.goblin.Goblin;
import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoblinDataSource extends BaseDataSource {

    public interface Listener {
        void onStateChanged(Goblin.EventId state, String message);
    }

    /** Rates are in bytes per second; loss and drop in percent; bandwidth in Mb/s. */
    public static final class Stats {
        public double rxRate;
        public double avgRate;
        public double loss;
        public double totalLoss;
        public double drop;
        public double totalDrop;
        public double bandwidth;
    }

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final DefaultHttpDataSource upstream = new DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true).createDataSource();
    private final Stats stats = new Stats();
    @Nullable private Uri uri;
    private long startMs;
    private long windowStartMs;
    private long totalBytes;
    private long windowBytes;
    private boolean opened;

    protected GoblinDataSource() {
        super(true);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public Stats getStats() {
        return stats;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        transferInitializing(dataSpec);
        String url = dataSpec.uri.toString();
        int schemeEnd = url.indexOf("://");
        Uri httpUri = schemeEnd < 0 ? dataSpec.uri : Uri.parse("http" + url.substring(schemeEnd));
        long length = upstream.open(dataSpec.buildUpon().setUri(httpUri).build());
        startMs = windowStartMs = System.currentTimeMillis();
        opened = true;
        transferStarted(dataSpec);
        return length;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int read = upstream.read(buffer, offset, length);
        if (read > 0) {
            bytesTransferred(read);
            totalBytes += read;
            windowBytes += read;
            long now = System.currentTimeMillis();
            if (now - windowStartMs >= 1000L) {
                stats.rxRate = windowBytes / ((now - windowStartMs) / 1000.0);
                stats.avgRate = totalBytes / ((now - startMs) / 1000.0);
                windowBytes = 0;
                windowStartMs = now;
            }
        }
        return read;
    }

    @Override
    @Nullable
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        uri = null;
        if (opened) {
            opened = false;
            transferEnded();
        }
        upstream.close();
    }
}
