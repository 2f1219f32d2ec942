package app.player.internal;

import android.os.Bundle;

import v4.MediaMetadata;

public final class BundleIntHelper {

    /**
     * A missing key gives null, not Bundle.getInt's 0.
     */
    static public Integer getIntegerOrNull(int v, Bundle bundle) {
        return bundle.containsKey(MediaMetadata.keyForField(v)) ? bundle.getInt(MediaMetadata.keyForField(v)) : null;
    }


}
