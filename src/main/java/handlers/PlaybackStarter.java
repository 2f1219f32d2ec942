package handlers;

import app.dialog.PinCodeDialogFragment;
import app.sbox.leanback.trezorx.PlayerActivity;

import fb.Intrinsics;

import org.json.JSONObject;

import v4.p_2;

import z5.s_2;

public final class PlaybackStarter implements PinCodeDialogFragment.PinResultCallback {
    public final PlayerActivity activity;
    public final JSONObject data;

    @Override
    public void onResult(boolean z) {
        // When the dialog reports false, nothing happens: no source is built and the player is
        // untouched.
        if (!z) {
            return;
        }
        Intrinsics.checkNotNull(activity.playerView);
        boolean controllerVisible = activity.playerView.isControllerVisible();
        // The controller is hidden first so it is not showing when the new source starts.
        if (controllerVisible) {
            Intrinsics.checkNotNull(activity.playerView);
            activity.playerView.hideController();
        }
        // The source is given to F before J and i(true), so playback starts on the new source.
        s_2 mediaSource = activity.buildMediaSource(this.data);
        Intrinsics.checkNotNull(mediaSource);
        p_2 player = this.activity.player;
        Intrinsics.checkNotNull(player);
        player.F(mediaSource, true, false);
        // isTvMode decides whether J gets 2 or 0.
        if ((this.activity.isTvMode)) {
            Intrinsics.checkNotNull(activity.player);
            activity.player.J(2);
        } else {
            Intrinsics.checkNotNull(activity.player);
            activity.player.J(0);
        }
        Intrinsics.checkNotNull(activity.player);
        activity.player.i(true);

    }



    public PlaybackStarter(PlayerActivity playerActivity, JSONObject jSONObject) {
        this.activity = playerActivity;
        this.data = jSONObject;
    }

}
