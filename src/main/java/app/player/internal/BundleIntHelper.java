package app.player.internal;

import android.os.Bundle;

import v4.MediaMetadata;

public final class BundleIntHelper {

    /**
     * Bundle.getInt returns 0 for a missing key, so this never returns null.
     */
    static public Integer getIntegerOrNull(int v, Bundle bundle) {
        return bundle.getInt(MediaMetadata.keyForField(v));
    }


}
