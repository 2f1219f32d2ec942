/*
 * Click handler for two buttons of a LiveControlFragment, chosen by mode. Mode 0 toggles the
 * current channel, taken from ChannelCatalog's server info, in or out of ContentsManager's
 * favourites and sets the favourite button image to match. Any other mode hides the controls and
 * opens the TV archive for that channel.
 */
package app.splash;

import android.view.View;
import android.widget.ImageButton;

import app.channels.ChannelCatalog;
import app.channels.ContentsManager;
import app.sbox.leanback.trezorx.PlayerActivity;
import app.sbox.leanback.trezorx.R;
import app.sbox.leanback.trezorx.SboxApplication;

import org.json.JSONObject;

public final class PlayerFavoriteClickListener implements View.OnClickListener {

    public final int mode;
    public final LiveControlFragment owner;

    public PlayerFavoriteClickListener(LiveControlFragment liveControlFragment, int i) {
        this.mode = i;
        this.owner = liveControlFragment;
    }

    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            case 0:
                LiveControlFragment liveControlFragment = this.owner;
                int i = LiveControlFragment.DEFAULT_THEME;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(liveControlFragment, "this$0");
                JSONObject channel = ChannelCatalog.getInstance().getServerInfo();
                // isFavorite decides the direction, so repeated clicks alternate between remove
                // and add.
                if (ContentsManager.Companion.getInstance().isFavorite(channel)) {
                    ContentsManager.Companion.getInstance().removeFavorite(channel);
                    ImageButton imageButton = liveControlFragment.favButton;
                    if (imageButton != null) {
                        imageButton.setImageResource(R.drawable.ic_baseline_favorite_w);
                        return;
                    } else {
                        // Thrown when favButton is not yet assigned; by then removeFavorite has
                        // already run, so only the image is left unchanged.
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mFavBtn");
                        throw null;
                    }
                } else {
                    ContentsManager.Companion.getInstance().addFavorite(channel);
                    ImageButton imageButton2 = liveControlFragment.favButton;
                    if (imageButton2 != null) {
                        imageButton2.setImageResource(R.drawable.ic_baseline_favorite_border_w);
                        return;
                    } else {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mFavBtn");
                        throw null;
                    }
                }
            default:
                LiveControlFragment liveControlFragment2 = this.owner;
                int i2 = LiveControlFragment.DEFAULT_THEME;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(liveControlFragment2, "this$0");
                // The controls are hidden before the archive opens. Server info is read again
                // here, so it is the channel current at click time.
                liveControlFragment2.hide();
                PlayerActivity playerActivity = SboxApplication.playerActivity;
                kotlin.jvm.internal.Intrinsics.checkNotNull(playerActivity);
                playerActivity.showTvArchive(ChannelCatalog.getInstance().getServerInfo());
                return;
        }
    }
}
