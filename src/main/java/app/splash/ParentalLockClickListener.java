/*
 * Click handler for two buttons of a LiveControlFragment, chosen by mode. Mode 0 hides the
 * controls and opens the player activity's program guide with a no-op callback. Any other mode
 * toggles the parental lock of the channel given by ChannelCatalog's server info. An unlocked
 * channel is locked at once and the button image is updated. A locked one goes through a
 * LockCallback, which is called directly or after a PIN dialog, depending on the parental control
 * preference.
 */
package app.splash;

import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import app.channels.ChannelCatalog;
import app.channels.ContentsManager;
import app.dialog.PinCodeDialogFragment;
import epg.ProgramGuide;
import app.sbox.leanback.trezorx.PlayerActivity;
import app.sbox.leanback.trezorx.R;
import app.sbox.leanback.trezorx.SboxApplication;

import org.json.JSONObject;

public final class ParentalLockClickListener implements View.OnClickListener {

    public final int mode;
    public final LiveControlFragment owner;

    public ParentalLockClickListener(LiveControlFragment liveControlFragment, int i) {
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
                liveControlFragment.hide();
                // Both the player activity and its epgHelper are required here; checkNotNull
                // throws a NullPointerException if either is null.
                PlayerActivity playerActivity = SboxApplication.playerActivity;
                kotlin.jvm.internal.Intrinsics.checkNotNull(playerActivity);
                ProgramGuide programGuide = playerActivity.epgHelper;
                kotlin.jvm.internal.Intrinsics.checkNotNull(programGuide);
                programGuide.show(NoOpRunnable.INSTANCE);
                return;
            default:
                LiveControlFragment liveControlFragment2 = this.owner;
                int i2 = LiveControlFragment.DEFAULT_THEME;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(liveControlFragment2, "this$0");
                JSONObject channel = ChannelCatalog.getInstance().getServerInfo();
                if (ContentsManager.Companion.getInstance().isLocked(channel)) {
                    FragmentManager fragmentManager = liveControlFragment2.requireActivity().getSupportFragmentManager();
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(fragmentManager, "requireActivity().supportFragmentManager");
                    LockCallback lockCallback = new LockCallback(channel, liveControlFragment2);
                    // An unset preference counts as "everyone", so by default the PIN is always
                    // asked.
                    String string = PreferenceManager.getDefaultSharedPreferences(SboxApplication.getAppContext()).getString("prefs_parental_control_check_pin", "everyone");
                    // Decide whether unlocking requires the PIN according to the parental control setting.
                    boolean z = false;
                    // Traced: "everyone" gives z true and "none" gives z false. Any other value
                    // gives z true only while PinCodeDialogFragment.pinVerified is false, so a PIN
                    // already entered skips the dialog. The comparisons are case-sensitive.
                    if (!kotlin.text.StringsKt.equals(string, "everyone", false)) {
                        if (!kotlin.text.StringsKt.equals(string, "none", false)) {
                            z = !PinCodeDialogFragment.pinVerified;
                        }
                    } else {
                        z = true;
                    }
                    if (!z) {
                        // The same LockCallback the dialog would receive is invoked here with
                        // true, so both paths end in one place.
                        lockCallback.onResult(true);
                        return;
                    } else {
                        PinCodeDialogFragment pinCodeDialogFragment = new PinCodeDialogFragment();
                        pinCodeDialogFragment.callback = lockCallback;
                        // The dialog is shown with a null tag, so it cannot be found later by tag.
                        pinCodeDialogFragment.show(fragmentManager, null);
                        return;
                    }
                } else {
                    // Locking needs no PIN; only the unlock path is guarded by the preference.
                    ContentsManager.Companion.getInstance().addLock(channel);
                    ImageButton imageButton = liveControlFragment2.lockButton;
                    if (imageButton != null) {
                        imageButton.setImageResource(R.drawable.ic_baseline_lock_open_w);
                        return;
                    } else {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mLockBtn");
                        throw null;
                    }
                }
        }
    }
}
