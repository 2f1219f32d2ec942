// Stand-in for Chromium's Cronet network engine (org.chromium.net), which can't be had here: only
// the members the app calls, and route(), the engine's own choice of where a request connects (host
// resolution and protocol), which ExoPlayer's CronetDataSource stand-in asks before it reads a URL.
package org.chromium.net;

import android.net.Uri;

public abstract class CronetEngine {
    /** The address a request to uri connects to, as a URI the stand-in's HTTP client can open. */
    public abstract Uri route(Uri uri);

    /** Releases the engine; the stand-in holds no native state, so there is nothing to free. */
    public void shutdown() {}
}
