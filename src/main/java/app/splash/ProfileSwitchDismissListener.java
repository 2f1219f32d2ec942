package app.splash;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.sbox.leanback.trezorx.R;
import app.sbox.leanback.trezorx.SboxApplication;
import app.sbox.leanback.trezorx.ui.ProfileFragment;

import fb.Intrinsics;
import app.channels.ContentsManager;

import org.json.JSONObject;

public final class ProfileSwitchDismissListener implements DialogInterface.OnDismissListener {
    public static final ProfileSwitchDismissListener INSTANCE = new ProfileSwitchDismissListener();

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        ContentsManager manager = ContentsManager.Companion.getInstance();
        ContentsManager.switchServer$default(manager, new JSONObject(), false, 2);
        ProfileFragment profileFragment = new ProfileFragment();
        FragmentActivity activity = SboxApplication.mainActivity;
        Intrinsics.d(activity);
        FragmentManager supportFragmentManager = activity.K();
        androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(supportFragmentManager);
        transaction.h(R.anim.slide_in_right, R.anim.slide_out_right);
        transaction.b(R.id.main_frame, profileFragment);
        transaction.d();
    }
}
