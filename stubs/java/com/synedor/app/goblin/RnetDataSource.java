// Stand-in for the peer-to-peer streaming SDK's relay data source (com.synedor.app.goblin), which
// can't be had: no relay is contacted and the rnet:// URL is read through as http, like every
// GoblinDataSource.
package com.synedor.app.goblin;

import android.content.Context;
import com.google.android.exoplayer2.upstream.DataSource;

public class RnetDataSource extends GoblinDataSource {

    /** Hands out one shared source, so the player reads through the instance the app watches. */
    public static final class Factory implements DataSource.Factory {
        private final RnetDataSource source = new RnetDataSource();

        public Factory(Context context, String url, String relayHost, int relayPort) {
        }

        @Override
        public DataSource createDataSource() {
            return source;
        }
    }
}
