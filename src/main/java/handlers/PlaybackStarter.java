/*
 * Callback that starts playback of a given JSON item once the result it receives is true; false
 * leaves the player untouched. It hides a visible controller, builds a media source from the JSON
 * through the activity, and prepares the player with it. It then sets the repeat mode and starts
 * playback. The player and player view are read from the activity at call time, not captured when
 * this object is built.
 */
package handlers;

import app.dialog.PinCodeDialogFragment;
import app.sbox.leanback.trezorx.PlayerActivity;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

import com.google.android.exoplayer2.ExoPlayer;

import com.google.android.exoplayer2.source.MediaSource;

public final class PlaybackStarter implements PinCodeDialogFragment.PinResultCallback {
    public final PlayerActivity activity;
    public final JSONObject data;

    @Override
    public void onResult(boolean z) {
        if (!z) {
            return;
        }
        // Intrinsics.checkNotNull throws a NullPointerException, so a missing view or player stops
        // the callback at that step.
        Intrinsics.checkNotNull(activity.playerView);
        boolean controllerVisible = activity.playerView.isControllerVisible();
        if (controllerVisible) {
            Intrinsics.checkNotNull(activity.playerView);
            activity.playerView.hideController();
        }
        // The source is prepared before the repeat mode and play-when-ready are set, so playback
        // starts on the new source.
        MediaSource mediaSource = activity.createSource(this.data);
        // A null source from createSource throws here before the player is touched.
        Intrinsics.checkNotNull(mediaSource);
        ExoPlayer player = this.activity.player;
        Intrinsics.checkNotNull(player);
        // In ExoPlayer 2 the flags are resetPosition true and resetState false: playback starts at
        // the new source's default position, and other player state is kept.
        player.prepare(mediaSource, true, false);
        // isTvMode decides whether the repeat mode is ALL (2) or OFF (0).
        if ((this.activity.isTvMode)) {
            Intrinsics.checkNotNull(activity.player);
            activity.player.setRepeatMode(2);
        } else {
            Intrinsics.checkNotNull(activity.player);
            activity.player.setRepeatMode(0);
        }
        Intrinsics.checkNotNull(activity.player);
        // Playback begins only after the repeat mode is set, so the first run already uses it.
        activity.player.setPlayWhenReady(true);

    }



    public PlaybackStarter(PlayerActivity playerActivity, JSONObject jSONObject) {
        this.activity = playerActivity;
        this.data = jSONObject;
    }

}
