/*
 * Restores clipping properties, a star rating or a video size from a Bundle, with type choosing
 * which, and also acts as an ID3 frame predicate, a TS extractor factory and a redirect policy.
 * Bad stored values fail through checkArgument instead of being clamped.
 */
package app.player.internal;

import android.net.Uri;
import android.os.Bundle;

import checks.Preconditions;
import extractor.Extractor;
import extractor.ExtractorsFactory;
import extractor.ExtractorsFactoryDefaults;
import id3.Id3Decoder;
import mp3.Mp3Extractor;

import java.util.Map;

import org.chromium.net.apihelpers.RedirectHandler;

import ts.TsExtractor;
import v4.Bundleable;
import v4.MediaItem;
import v4.StarRating;
import video.VideoSize;

public final class SizeBundleCreator implements Id3Decoder.FramePredicate, ExtractorsFactory, Bundleable.Creator, RedirectHandler {

    /**
     * Type 1 restores clipping properties and type 2 a star rating; every other constant restores
     * a VideoSize.
     */
    public static final SizeBundleCreator SIZE_ZERO = new SizeBundleCreator(0);

    public static final SizeBundleCreator SIZE_ONE = new SizeBundleCreator(1);

    public static final SizeBundleCreator SIZE_TWO = new SizeBundleCreator(2);

    public static final SizeBundleCreator SIZE_THREE = new SizeBundleCreator(3);

    public static final SizeBundleCreator SIZE_FOUR = new SizeBundleCreator(4);

    public static final SizeBundleCreator SIZE_SIX = new SizeBundleCreator(6);

    public static final SizeBundleCreator SIZE_SEVEN = new SizeBundleCreator(7);

	// Selects which object fromBundle restores.
	public final int type;

    public SizeBundleCreator(int i) {
        this.type = i;
    }

	// Accepts COMM and MLLT frames.
	@Override
	public boolean matchesSignature(int magicInt0, int magicInt1, int magicInt2, int magicInt3, int magicInt4) {

		Id3Decoder.FramePredicate detector = Mp3Extractor.REQUIRED_ID3_FRAME_PREDICATE;

		// When magicInt0 is 2 the last identifier is not checked; for example (3, 67, 79, 77, 77)
		// and (2, 67, 79, 77, 0) match, but (3, 67, 79, 77, 0) does not.
		return (magicInt1 == 67
				&& magicInt2 == 79
				&& magicInt3 == 77
				&& (magicInt4 == 77 || magicInt0 == 2))
				|| (magicInt1 == 77 && magicInt2 == 76
				&& magicInt3 == 76
				&& (magicInt4 == 84 || magicInt0 == 2));
	}

	@Override
	public Extractor[] createExtractors() {
		// Ignores type and always yields a single TS extractor.
		return new Extractor[] { new TsExtractor() };
	}

	@Override
    public Bundleable fromBundle(Bundle bundle) {

        switch (type) {
            case 1:

                MediaItem.ClippingConfiguration.Builder builder = new MediaItem.ClippingConfiguration.Builder();
                long start = bundle.getLong(MediaItem.ClippingConfiguration.keyForField(0), 0L);
                // A negative start position fails; a missing start reads as 0 and passes.
                Preconditions.checkArgument(start >= 0L);
                builder.startPositionMs = start;
                long end = bundle.getLong(MediaItem.ClippingConfiguration.keyForField(1), Long.MIN_VALUE);
                boolean validEnd = true;
                // Long.MIN_VALUE is the default for a missing end and is accepted; any other
                // negative end, such as -5, fails the check.
                if (end != Long.MIN_VALUE && end < 0L) {
                    validEnd = false;
                }
                Preconditions.checkArgument(validEnd);
                builder.endPositionMs = end;
                builder.relativeToLiveWindow = bundle.getBoolean(MediaItem.ClippingConfiguration.keyForField(2), false);
                builder.relativeToDefaultPosition = bundle.getBoolean(MediaItem.ClippingConfiguration.keyForField(3), false);
                builder.startsAtKeyFrame = bundle.getBoolean(MediaItem.ClippingConfiguration.keyForField(4), false);
                return builder.buildClippingProperties();
            case 2:
                // The stored rating kind must be 2, otherwise checkArgument rejects the bundle.
                Preconditions.checkArgument(bundle.getInt(StarRating.keyForField(0), -1) == 2);


                int v5 = bundle.getInt(StarRating.keyForField(1), 5);
                float v6 = bundle.getFloat(StarRating.keyForField(2), -1.0F);
                // A stored star value of -1, or a missing one, builds an unrated rating that keeps
                // only the maximum, which defaults to 5.
                return v6 == -1.0F ? new StarRating(v5) : new StarRating(v5, v6);
            default:
                int v1 = bundle.getInt(VideoSize.keyForField(0), 0);
                int v2 = bundle.getInt(VideoSize.keyForField(1), 0);
                int v3 = bundle.getInt(VideoSize.keyForField(2), 0);
                // Missing dimensions default to 0, and the pixel ratio defaults to 1.
                float v4 = bundle.getFloat(VideoSize.keyForField(3), 1.0F);
                return new VideoSize(v1, v2, v3, v4);
        }
    }

	@Override
	public Extractor[] createExtractorsForUri(Uri arg1, Map arg2) {
		return ExtractorsFactoryDefaults.createExtractorsForUri(this, arg1, arg2);
	}

	@Override
	public boolean shouldFollowRedirect(org.chromium.net.UrlResponseInfo arg1, String arg2) {
		// The redirect decision is delegated entirely and does not depend on type.
		return org.chromium.net.apihelpers.RedirectHandlers.b(arg1, arg2);
	}
}
