/*
 * Restores a media item, a rating, audio attributes, track selection parameters or colour info
 * from a Bundle, with type choosing which. The same instances also serve as an extractor factory,
 * an ID3 frame filter that matches nothing, a function over strings and a redirect policy. The
 * constant names do not follow fromBundle: RATING_HEART (1) restores a MediaItem and RATING_THUMB
 * (2) a rating of any kind.
 */
package app.player.internal;

import android.net.Uri;
import android.os.Bundle;

import audio.AudioAttributes;
import extractor.Extractor;
import extractor.ExtractorsFactory;
import extractor.ExtractorsFactoryDefaults;
import id3.Id3Decoder;
import mp3.Mp3Extractor;

import java.util.Map;
import java.util.Objects;

import org.chromium.base.FileUtils;
import org.chromium.base.Function;
import org.chromium.net.apihelpers.RedirectHandler;

import sqlite.SupportSQLiteDatabase;
import trackselection.TrackSelectionParameters;
import ts.PsExtractor;
import v4.Bundleable;
import v4.HeartRating;
import v4.MediaItem;
import v4.MediaMetadata;
import v4.PercentageRating;
import v4.Rating;
import v4.RatingCreators;
import v4.StarRating;
import v4.ThumbRating;
import video.ColorInfo;

public final class MultiBundleCreator implements Id3Decoder.FramePredicate, ExtractorsFactory, Bundleable.Creator, Function, RedirectHandler {

    public static final MultiBundleCreator RATING_NONE;

    public static final MultiBundleCreator RATING_HEART;

    public static final MultiBundleCreator RATING_PERCENT;

    public static final MultiBundleCreator RATING_STAR;

    public static final MultiBundleCreator RATING_TAG;

    public static final MultiBundleCreator RATING_ROLE;

    public static final MultiBundleCreator RATING_GROUP;

    public static final MultiBundleCreator RATING_KIND;

    public static final MultiBundleCreator RATING_THUMB;

    // Selects the behaviour of the shared methods.
    public final int type;

    static {

        // Types 3 and 7 have no constants here and are reachable only through the constructor.
        RATING_NONE = new MultiBundleCreator(0);

        RATING_HEART = new MultiBundleCreator(1);

        RATING_THUMB = new MultiBundleCreator(2);

        RATING_PERCENT = new MultiBundleCreator(4);

        RATING_STAR = new MultiBundleCreator(5);

        RATING_ROLE = new MultiBundleCreator(6);

        RATING_GROUP = new MultiBundleCreator(8);

        RATING_KIND = new MultiBundleCreator(9);

        RATING_TAG = new MultiBundleCreator(10);

    }

    public MultiBundleCreator(int i) {
        this.type = i;
    }

    @Override
    public Extractor[] createExtractors() {

        // Only type 4 (RATING_PERCENT) builds an MP3 extractor with flags 0; every other type
        // builds a PS extractor.
        switch (type) {


            case 4:
                return new Extractor[]{new Mp3Extractor(0, -9223372036854775807L)};

            default:
                return new Extractor[]{new PsExtractor()};

        }

    }


    @Override
    public Bundleable fromBundle(Bundle bundle) {


        switch (type) {


            case 1:

                // A missing id reads as the empty string.
                String string = bundle.getString(MediaItem.keyForField(0), "");
                Objects.requireNonNull(string);

                Bundle bundle2 = bundle.getBundle(MediaItem.keyForField(1));
                // Each nested bundle is optional: an absent one becomes the UNSET or EMPTY
                // constant of its type rather than null.
                MediaItem.LiveConfiguration liveConfig = bundle2 == null ? MediaItem.LiveConfiguration.UNSET : (MediaItem.LiveConfiguration) MediaItem.LiveConfiguration.CREATOR.fromBundle(bundle2);

                Bundle bundle3 = bundle.getBundle(MediaItem.keyForField(2));
                MediaMetadata mediaMetadata = bundle3 == null ? MediaMetadata.EMPTY : (MediaMetadata) MediaMetadata.CREATOR.fromBundle(bundle3);

                Bundle bundle4 = bundle.getBundle(MediaItem.keyForField(3));
                MediaItem.ClippingProperties property = bundle4 == null ? MediaItem.ClippingProperties.UNSET : (MediaItem.ClippingProperties) MediaItem.ClippingConfiguration.CREATOR.fromBundle(bundle4);


                return new MediaItem(string, property, null, liveConfig, mediaMetadata);

            case 2:
                Bundleable.Creator<Rating> ratingFactory = Rating.CREATOR;

                // This local shadows the type field; it is the rating kind stored under key "0",
                // and a missing key gives -1, which falls through to the exception.
                int type = bundle.getInt(Integer.toString(0, 36), -1);
                Bundleable rating;

                // The stored kind picks the concrete creator: 0 heart, 1 percentage, 2 star, 3
                // thumb, so a bundle holding 2 is handed whole to StarRating.CREATOR.
                switch (type) {

                    case 0:

                        int unused = HeartRating.RATING_TYPE;
                        rating = RatingCreators.HEART_RATING.fromBundle(bundle);
                        break;

                    case 1:

                        rating = PercentageRating.CREATOR.fromBundle(bundle);
                        break;
                    case 2:

                        rating = StarRating.CREATOR.fromBundle(bundle);
                        break;
                    case 3:

                        rating = ThumbRating.CREATOR.fromBundle(bundle);
                        break;
                    default:

                        throw new IllegalArgumentException(android.support.v4.media.a_2.a("Encountered unknown rating type: ", type));
                }

                return (Rating) rating;


            case 3:

                // containsKey separates an absent field from a stored 0; absent fields default to
                // 0, 0, 1 and 1 in order.
                int v1 = bundle.containsKey(AudioAttributes.keyForField(0)) ? bundle.getInt(AudioAttributes.keyForField(0)) : 0;
                int v2 = bundle.containsKey(AudioAttributes.keyForField(1)) ? bundle.getInt(AudioAttributes.keyForField(1)) : 0;
                int v3 = bundle.containsKey(AudioAttributes.keyForField(2)) ? bundle.getInt(AudioAttributes.keyForField(2)) : 1;
                int v4 = bundle.containsKey(AudioAttributes.keyForField(3)) ? bundle.getInt(AudioAttributes.keyForField(3)) : 1;
                return new AudioAttributes(v1, v2, v3, v4, null);

            case 7:


                TrackSelectionParameters trackGroupArray = TrackSelectionParameters.DEFAULT;
                // The builder reads its values from the bundle, and the result is constructed
                // directly from that builder.
                TrackSelectionParameters.Builder builder = new TrackSelectionParameters.Builder(bundle);
                return new TrackSelectionParameters(builder);


            default:


                // The three integers default to -1, and the byte array is null when key 3 is
                // absent.
                int v1b = bundle.getInt(ColorInfo.keyForField(0), -1);
                int v2b = bundle.getInt(ColorInfo.keyForField(1), -1);
                int v3b = bundle.getInt(ColorInfo.keyForField(2), -1);
                byte[] bArr = bundle.getByteArray(ColorInfo.keyForField(3));
                return new ColorInfo(v1b, v2b, v3b, bArr);
        }

    }

    @Override
    public boolean matchesSignature(int argument, int dataType, int subCounter, int command, int groupId) {

        Id3Decoder.FramePredicate signatureDetector = Id3Decoder.NO_FRAMES_PREDICATE;
        // Every frame is rejected whatever the arguments are.
        return false;

    }

    @Override
    public Object apply(Object o) {

        // Type 0 (RATING_NONE) requires a SupportSQLiteDatabase and returns null; every other type
        // requires a String argument.
        switch (type) {
            case 0: {

                SupportSQLiteDatabase edge = (SupportSQLiteDatabase) o;

                return null;
            }
            default:
                return FileUtils.a((String) o);
        }
    }

    @Override
    public Extractor[] createExtractorsForUri(Uri uri, Map map) {
        return ExtractorsFactoryDefaults.createExtractorsForUri(this, uri, map);
    }

    @Override
    public boolean shouldFollowRedirect(org.chromium.net.UrlResponseInfo arg1, String arg2) {
        // The redirect decision is delegated entirely and does not depend on type.
        return org.chromium.net.apihelpers.RedirectHandlers.a(arg1, arg2);
    }
}
