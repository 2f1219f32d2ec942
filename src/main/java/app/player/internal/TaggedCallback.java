/*
 * Captures two values when an event is raised and replays them later as a single listener
 * callback. Each constructor fixes type from its argument types, so invoke, onIterationFinished
 * and onFrameInfo can cast first and second back safely. Types 2, 3 and 5 to 10 are handled by
 * invoke, type 4 by onIterationFinished and type 11 by onFrameInfo.
 */
package app.player.internal;

import android.os.SystemClock;

import analytics.AnalyticsCollector;
import analytics.AnalyticsListener;

import com.google.android.exoplayer2.metadata.Metadata;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import playback.FrameStats;
import status.PlayerStatus;
import trackselection.TrackSelectionArray;
import util.FlagSet;
import util.ListenerSet;
import v4.MediaMetadata;
import v4.PlaybackException;
import v4.PlaybackInfo;
import v4.PlaybackParameters;
import v4.Player;
import v4.TracksInfo;
import video.VideoSize;

public final class TaggedCallback implements ListenerSet.Event, ListenerSet.IterationFinishedEvent {

    // Selects which of the shared callback bodies runs.
    public final int type;

    /**
     * What first and second hold depends on type; they must be read only with the casts used for
     * that type.
     */
    public final Object first;

    public final Object second;

    public TaggedCallback(PlaybackInfo playbackInfo, TrackSelectionArray selections) {
        this.type = 2;
        this.first = playbackInfo;
        this.second = selections;
    }

    public TaggedCallback(AnalyticsCollector collector, Player player) {
        this.type = 4;
        this.first = collector;
        this.second = player;
    }

    public TaggedCallback(AnalyticsListener.EventTime eventTime, Metadata metadata) {
        this.type = 3;
        this.first = eventTime;
        this.second = metadata;
    }

    public TaggedCallback(AnalyticsListener.EventTime eventTime, VideoSize videoSize) {
        this.type = 6;
        this.first = eventTime;
        this.second = videoSize;
    }

    public TaggedCallback(AnalyticsListener.EventTime eventTime, Player.Commands commands) {
        this.type = 10;
        this.first = eventTime;
        this.second = commands;
    }

    public TaggedCallback(AnalyticsListener.EventTime eventTime, MediaMetadata mediaMetadata) {
        this.type = 8;
        this.first = eventTime;
        this.second = mediaMetadata;
    }

    public TaggedCallback(AnalyticsListener.EventTime eventTime, TracksInfo tracksInfo) {
        this.type = 7;
        this.first = eventTime;
        this.second = tracksInfo;
    }

    public TaggedCallback(AnalyticsListener.EventTime eventTime, PlaybackException error) {
        this.type = 5;
        this.first = eventTime;
        this.second = error;
    }

    public TaggedCallback(AnalyticsListener.EventTime eventTime, PlaybackParameters parameters) {
        this.type = 9;
        this.first = eventTime;
        this.second = parameters;
    }

    public TaggedCallback(AtomicBoolean ready, AtomicLong lastUpdate) {
        this.type = 11;
        this.first = ready;
        this.second = lastUpdate;
    }

    @Override
    public void invoke(Object o) {
        switch (this.type) {
            case 2: {
                PlaybackInfo playbackInfo = (PlaybackInfo) this.first;
                TrackSelectionArray selections = (TrackSelectionArray) this.second;
                ((Player.Listener) o).onTracksChanged(playbackInfo.trackGroups, selections);
                break;
            }
            case 3: {
                AnalyticsListener.EventTime eventTime = (AnalyticsListener.EventTime) this.first;
                Metadata metadata = (Metadata) this.second;
                ((AnalyticsListener) o).onMetadata(eventTime, metadata);
                break;
            }
            case 5: {
                AnalyticsListener.EventTime eventTime = (AnalyticsListener.EventTime) this.first;
                PlaybackException error = (PlaybackException) this.second;
                ((AnalyticsListener) o).onPlayerError(eventTime, error);
                break;
            }
            case 6: {
                AnalyticsListener.EventTime eventTime = (AnalyticsListener.EventTime) this.first;
                VideoSize videoSize = (VideoSize) this.second;
                AnalyticsListener listener = (AnalyticsListener) o;
                listener.onVideoSizeChanged(eventTime, videoSize);
                // The second callback hands the same size to listeners as separate fields, so each
                // listener receives both forms of the event.
                listener.onVideoDimensionsChanged(eventTime, videoSize.width, videoSize.height,
                        videoSize.unappliedRotationDegrees, videoSize.pixelWidthHeightRatio);
                break;
            }
            case 7: {
                AnalyticsListener.EventTime eventTime = (AnalyticsListener.EventTime) this.first;
                TracksInfo tracksInfo = (TracksInfo) this.second;
                ((AnalyticsListener) o).onTracksInfoChanged(eventTime, tracksInfo);
                break;
            }
            case 8: {
                AnalyticsListener.EventTime eventTime = (AnalyticsListener.EventTime) this.first;
                MediaMetadata mediaMetadata = (MediaMetadata) this.second;
                ((AnalyticsListener) o).onMediaMetadataChanged(eventTime, mediaMetadata);
                break;
            }
            case 9: {
                AnalyticsListener.EventTime eventTime = (AnalyticsListener.EventTime) this.first;
                PlaybackParameters parameters = (PlaybackParameters) this.second;
                ((AnalyticsListener) o).onPlaybackParametersChanged(eventTime, parameters);
                break;
            }
            // This branch is the one reached by type 10 and by any type that has no case of its
            // own.
            default: {
                AnalyticsListener.EventTime eventTime = (AnalyticsListener.EventTime) this.first;
                Player.Commands commands = (Player.Commands) this.second;
                ((AnalyticsListener) o).onAvailableCommandsChanged(eventTime, commands);
                break;
            }


        }

    }

    @Override
    public void onIterationFinished(Object listener, FlagSet flags) {
        AnalyticsCollector collector = (AnalyticsCollector) this.first;
        Player player = (Player) this.second;
        // The flags from the finished iteration are paired with the collector's stored event
        // times, and the whole batch is handed to the listener in one onEvents call.
        AnalyticsListener.Events events = new AnalyticsListener.Events(flags, collector.eventTimes);
        AnalyticsListener analyticsListener = (AnalyticsListener) listener;
        analyticsListener.onEvents(player, events);
    }

    public void onFrameInfo(FrameStats frame) {

        AtomicBoolean ready = (AtomicBoolean) first;
        AtomicLong outdated = (AtomicLong) second;



        Locale locale = Locale.getDefault();

        double seconds = frame.positionMs / 1000;
        // For example, 3725 seconds gives 1 hour, 125 % 60... more exactly 3725 % 3600 / 60 = 2
        // minutes and 3725 % 60 = 5 seconds, so the output is "01:02:05"; the int casts truncate
        // any fraction.
        String formattedTime = String.format(locale, "%02d:%02d:%02d",
                (int) (seconds / 3600),
                (int) (seconds % 3600 / 60),
                (int) (seconds % 60));

        // The speed is shown with one decimal, so 1.25 appears as "1.2x" or "1.3x" depending on
        // rounding.
        String text = String.format(Locale.getDefault(), "%.1fx", frame.speed);

        // The text goes into a static field shared by every caller, so the most recent frame
        // always replaces the previous text.
        PlayerStatus.resolveStatus = "Frame: " + frame.frameNumber +
                " Time: " + formattedTime +
                ", Speed: " + text;

        // The status text is written first, then ready is set and the uptime timestamp is
        // recorded.
        ready.set(true);
        outdated.set(SystemClock.uptimeMillis());
    }

}
