/*
 * Restores one of three player value objects from an Android Bundle, chosen by the type given at
 * construction, and also acts as an extractor factory that ignores type. fromBundle reads each
 * field under the key produced by the target class's keyForField and falls back to a fixed default
 * when that key is absent.
 */
package app.player.internal;

import android.net.Uri;
import android.os.Bundle;

import checks.Preconditions;
import extractor.Extractor;
import extractor.ExtractorsFactory;
import extractor.ExtractorsFactoryDefaults;
import mp4.FragmentedMp4Extractor;

import java.util.Collections;
import java.util.Map;

import v4.Bundleable;
import v4.DeviceInfo;
import v4.MediaItem;
import v4.ThumbRating;

public final class BundleCreator implements Bundleable.Creator, ExtractorsFactory {

	/**
	 * Type 0 takes the default branch of fromBundle, so it restores a ThumbRating just as
	 * TYPE_THREE does.
	 */
	public static final BundleCreator NONE = new BundleCreator(0);

	public static final BundleCreator TYPE_TWO = new BundleCreator(2);

	public static final BundleCreator TYPE_THREE = new BundleCreator(3);

	// Selects which object fromBundle restores.
	public final int type;

    public BundleCreator(int i) {
        this.type = i;
    }

	@Override
	public Extractor[] createExtractors() {
		// The result never depends on type: it is a single fragmented MP4 extractor built with
		// flags 0, null arguments and an empty list.
		return new Extractor[] { new FragmentedMp4Extractor(0, null, null, Collections.emptyList()) };
	}

    @Override
    public Bundleable fromBundle(Bundle bundle) {
        switch (type) {
            case 1:
                // Type 1 has no constant here and is reached only through the constructor; each
                // missing key reads as 0.
                int v1 = bundle.getInt(DeviceInfo.keyForField(0), 0);
                int v2 = bundle.getInt(DeviceInfo.keyForField(1), 0);
                int v3 = bundle.getInt(DeviceInfo.keyForField(2), 0);
                return new DeviceInfo(v1, v2, v3);
            case 2:
                return new MediaItem.LiveConfiguration(bundle.getLong(MediaItem.LiveConfiguration.keyForField(0), -9223372036854775807L), bundle.getLong(MediaItem.LiveConfiguration.keyForField(1), -9223372036854775807L), bundle.getLong(MediaItem.LiveConfiguration.keyForField(2), -9223372036854775807L), bundle.getFloat(MediaItem.LiveConfiguration.keyForField(3), -3.4028235E38F), bundle.getFloat(MediaItem.LiveConfiguration.keyForField(4), -3.4028235E38F));
            default:
                // Every type other than 1 and 2 lands here, and the stored rating kind must equal
                // 3 or checkArgument rejects the bundle.
                Preconditions.checkArgument(bundle.getInt(ThumbRating.keyForField(0), -1) == 3);
                // The flag under key 1 decides whether a value exists: when it is false the
                // unrated constructor is used and key 2 is never read.
                return bundle.getBoolean(ThumbRating.keyForField(1), false) ? new ThumbRating(bundle.getBoolean(ThumbRating.keyForField(2), false)) : new ThumbRating();
        }
    }

	@Override
	public Extractor[] createExtractorsForUri(Uri uri, Map map) {
		return ExtractorsFactoryDefaults.createExtractorsForUri(this, uri, map);
	}
}
