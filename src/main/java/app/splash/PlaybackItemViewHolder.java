/*
 * RecyclerView holder whose click plays its profile JSON through the player activity and then
 * clears the owning NumInputFragment's input.
 */
package app.splash;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.sbox.leanback.trezorx.PlayerActivity;
import app.sbox.leanback.trezorx.SboxApplication;

import org.json.JSONObject;

public final class PlaybackItemViewHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener, View.OnClickListener {
    /**
     * Item shown by this holder; it must be assigned before a click, since a null value makes the
     * click do nothing.
     */
    public JSONObject profile;
    public NumInputFragment listener;

    @Override // android.view.View.OnFocusChangeListener
    public void onFocusChange(View view, boolean z) {
    }

    public PlaybackItemViewHolder(View view, NumInputFragment numInputFragment) {
        super(view);
        this.listener = numInputFragment;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // Every failure, including a null activity, profile or listener, is swallowed. When
        // loadContents throws, clearInput is skipped and the typed input stays.
        try {
            PlayerActivity playerActivity = SboxApplication.playerActivity;
            kotlin.jvm.internal.Intrinsics.checkNotNull(playerActivity);
            JSONObject item = this.profile;
            kotlin.jvm.internal.Intrinsics.checkNotNull(item);
            playerActivity.loadContents(item, true);
            NumInputFragment numInputFragment = this.listener;
            kotlin.jvm.internal.Intrinsics.checkNotNull(numInputFragment);
            numInputFragment.clearInput();
        } catch (Exception unused) {
        }
    }
}
