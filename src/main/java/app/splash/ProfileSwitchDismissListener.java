/*
 * When the dialog is dismissed, switches the shared ContentsManager's server using an empty JSON
 * object and false and 0. It then adds a new ProfileFragment to main_frame of the application's
 * main activity, with slide animations.
 */
package app.splash;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.sbox.leanback.trezorx.R;
import app.sbox.leanback.trezorx.SboxApplication;
import app.sbox.leanback.trezorx.ui.ProfileFragment;

import kotlin.jvm.internal.Intrinsics;
import app.channels.ContentsManager;

import org.json.JSONObject;

public final class ProfileSwitchDismissListener implements DialogInterface.OnDismissListener {
    public static final ProfileSwitchDismissListener INSTANCE = new ProfileSwitchDismissListener();

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        ContentsManager manager = ContentsManager.Companion.getInstance();
        ContentsManager.switchServer(manager, new JSONObject(), false, 0);
        ProfileFragment profileFragment = new ProfileFragment();
        FragmentActivity activity = SboxApplication.mainActivity;
        // SboxApplication.mainActivity must already be set, or this check throws.
        Intrinsics.checkNotNull(activity);
        FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);
        // add stacks the profile fragment over the current contents of main_frame without a
        // back-stack entry.
        transaction.add(R.id.main_frame, profileFragment);
        // The transaction runs asynchronously and throws IllegalStateException if the activity has
        // already saved its state.
        transaction.commit();
    }
}
