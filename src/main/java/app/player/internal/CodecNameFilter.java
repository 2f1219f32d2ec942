/*
 * One instance per type constant plays several unrelated callback roles. The type field chooses
 * which extractor createExtractors builds and which object fromBundle restores. accept, invoke and
 * getCodecSupport ignore type and behave the same for every instance.
 */
package app.player.internal;

import amr.AmrExtractor;
import android.net.Uri;
import android.os.Bundle;

import extractor.Extractor;
import extractor.ExtractorsFactory;
import extractor.ExtractorsFactoryDefaults;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import mediacodec.MediaCodecInfo;
import mediacodec.MediaCodecUtil;
import ogg.OggExtractor;
import source.TrackGroup;
import source.TrackGroupArray;
import trackselection.DefaultTrackSelector;
import ts.TsExtractor;
import util.BundleableUtil;
import util.Consumer;
import util.ListenerSet;
import util.Util;
import v4.Bundleable;
import v4.MediaItem;
import v4.PlaybackException;
import v4.Player;
import v4.Timeline;

public final class CodecNameFilter implements ExtractorsFactory, ListenerSet.Event, Bundleable.Creator, Consumer, MediaCodecUtil.ScoreProvider {

    /**
     * NONE (type 0) gets the default branch in both switches, so it builds an Ogg extractor and
     * restores track selector parameters.
     */
    public static final CodecNameFilter NONE;

    public static final CodecNameFilter TYPE_ONE;

    public static final CodecNameFilter TYPE_TWO;

    public static final CodecNameFilter TYPE_THREE;

    public static final CodecNameFilter TYPE_FOUR;

    public static final CodecNameFilter TYPE_SEVEN;

    public static final CodecNameFilter TYPE_EIGHT;

    public static final CodecNameFilter TYPE_NINE;

    // Selects the behaviour of the shared methods.
    public final int type;

    static {


        NONE = new CodecNameFilter(0);

        TYPE_ONE = new CodecNameFilter(1);

        TYPE_TWO = new CodecNameFilter(2);

        TYPE_THREE = new CodecNameFilter(3);

        TYPE_FOUR = new CodecNameFilter(4);


        TYPE_SEVEN = new CodecNameFilter(7);

        TYPE_EIGHT = new CodecNameFilter(8);

        TYPE_NINE = new CodecNameFilter(9);

    }


    public CodecNameFilter(int i) {
        this.type = i;
    }

    @Override
    public Extractor[] createExtractors() {

        // Type 1 builds a TS extractor and type 6 an AMR extractor; 6 has no constant and is
        // reachable only through the constructor, and every other type gets Ogg.
        switch (type) {


            case 1:
                return new TsExtractor[]{new TsExtractor()};


            case 6:
                return new Extractor[]{new AmrExtractor(0)};

            default:
                return new Extractor[]{new OggExtractor()};

        }

    }

    @Override
    public void accept(Object t) {

        ((com.google.android.exoplayer2.drm.e_2.a_2) t).a();
    }

    // Software codecs rank first; the raw MediaTek audio decoder is avoided before API 26.
    @Override
    public int getCodecSupport(Object var) {

        MediaCodecInfo codecInfo = (MediaCodecInfo) var;

        Pattern pattern = MediaCodecUtil.PROFILE_PATTERN;
        String name = codecInfo.name;

        // For example, "OMX.google.aac.decoder" scores 1, "OMX.MTK.AUDIO.DECODER.RAW" scores -1 on
        // SDK 25 but 0 on SDK 26, and any other name scores 0.
        if (name.startsWith("OMX.google") || name.startsWith("c2.android")) {
            return 1;
        }

        if (Util.SDK_INT < 26 && name.equals("OMX.MTK.AUDIO.DECODER.RAW")) {
            return -1;
        }
        return 0;
    }

    @Override
    public Bundleable fromBundle(Bundle bundle) {


        // Type 4 restores a Timeline.Window, 9 a TrackGroupArray and 3 a PlaybackException; every
        // other type, including 0, 1, 2, 7 and 8, restores track selector parameters.
        switch (type) {
            case 4:



                Bundle bundle2 = bundle.getBundle(Timeline.Window.keyForField(1));

                MediaItem mediaItem = null;


                // The nested media item bundle is optional; when it is absent the window is built
                // with a null media item.
                if (bundle2 != null) {
                    mediaItem = (MediaItem) MediaItem.CREATOR.fromBundle(bundle2);
                }

                long v1 = bundle.getLong(Timeline.Window.keyForField(2), -9223372036854775807L);
                long v2 = bundle.getLong(Timeline.Window.keyForField(3), -9223372036854775807L);
                long v3 = bundle.getLong(Timeline.Window.keyForField(4), -9223372036854775807L);
                boolean v4 = bundle.getBoolean(Timeline.Window.keyForField(5), false);
                boolean v5 = bundle.getBoolean(Timeline.Window.keyForField(6), false);
                Bundle bundle3 = bundle.getBundle(Timeline.Window.keyForField(7));


                MediaItem.LiveConfiguration liveConfiguration = null;

                // The live configuration is likewise optional and stays null when key 7 holds no
                // bundle.
                if (bundle3 != null) {
                    Bundleable.Creator<MediaItem.LiveConfiguration> configurationFactory = MediaItem.LiveConfiguration.CREATOR;
                    liveConfiguration = (MediaItem.LiveConfiguration) configurationFactory.fromBundle(bundle3);
                }

                boolean v6 = bundle.getBoolean(Timeline.Window.keyForField(8), false);
                // Key 9 falls back to 0, while key 10 falls back to the same sentinel used for
                // keys 2 to 4.
                long v7 = bundle.getLong(Timeline.Window.keyForField(9), 0L);
                long v8 = bundle.getLong(Timeline.Window.keyForField(10), -9223372036854775807L);
                int v9 = bundle.getInt(Timeline.Window.keyForField(11), 0);
                int v10 = bundle.getInt(Timeline.Window.keyForField(12), 0);

                long v11 = bundle.getLong(Timeline.Window.keyForField(13), 0L);

                Timeline.Window window = new Timeline.Window();
                window.set(Timeline.Window.SINGLE_WINDOW_UID, mediaItem, null, v1, v2, v3, v4, v5, liveConfiguration, v7, v8, v9, v10, v11);
                // isPlaceholder is assigned after set, so whatever set does with that field, the
                // restored flag is the value that remains.
                window.isPlaceholder = v6;
                return window;
            case 9:

                TrackGroupArray tracks = TrackGroupArray.EMPTY;

                Bundleable.Creator<TrackGroup> factory = TrackGroup.CREATOR;

                // Integer.toString(0, 36) is "0", the key under which the track groups are stored
                // as a parcelable list.
                ArrayList parcelableArrayList = bundle.getParcelableArrayList(Integer.toString(0, 36));

                com.google.common.collect.a_2<Object> emptyList = com.google.common.collect.r_2.g;

                List list = BundleableUtil.fromBundleList(factory, parcelableArrayList, com.google.common.collect.g0_2.j);

                // Passing a zero-length array lets toArray allocate an array of exactly the list's
                // size.
                return new TrackGroupArray((TrackGroup[]) list.toArray(new TrackGroup[0]));

            case 3:
                return new PlaybackException(bundle);


            default:
                DefaultTrackSelector.Parameters defaults = DefaultTrackSelector.Parameters.DEFAULT;
                // The builder reads every parameter from the bundle itself; fields it does not
                // find keep whatever values the builder assigns.
                DefaultTrackSelector.ParametersBuilder builder = new DefaultTrackSelector.ParametersBuilder(bundle, null);
                return builder.build();

        }
    }

    @Override
    public void invoke(Object t) {

        ((Player.Listener) t).onSeekProcessed();
    }

    @Override
    public Extractor[] createExtractorsForUri(Uri arg1, Map arg2) {
        // Passes this instance, so the result follows this object's type.
        return ExtractorsFactoryDefaults.createExtractorsForUri(this, arg1, arg2);
    }
}
