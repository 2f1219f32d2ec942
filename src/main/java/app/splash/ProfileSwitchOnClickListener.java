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

public final class ProfileSwitchOnClickListener implements DialogInterface.OnClickListener {
    public static final ProfileSwitchOnClickListener INSTANCE = new ProfileSwitchOnClickListener();

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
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
