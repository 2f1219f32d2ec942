// Stand-in for the peer-to-peer streaming SDK's loopback data source (com.synedor.app.goblin),
// which can't be had: a loopback:// URL is read through as http, like every GoblinDataSource.
package com.synedor.app.goblin;

import android.content.Context;
import com.google.android.exoplayer2.upstream.DataSource;

public class LoopbackDataSource extends GoblinDataSource {

    /** Hands out one shared source, so the player reads through the instance the app watches. */
    public static final class Factory implements DataSource.Factory {
        private final LoopbackDataSource source = new LoopbackDataSource();

        public Factory(Context context) {
        }

        @Override
        public DataSource createDataSource() {
            return source;
        }
    }
}
