/*
 * Shared click listener that opens a new ProfileFragment over the main activity. It adds the
 * fragment to R.id.main_frame with slide-right animations and commits the transaction. Because add
 * is used rather than replace, the existing content stays beneath, and each click adds another
 * instance.
 */
package app.splash;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.sbox.leanback.trezorx.R;
import app.sbox.leanback.trezorx.SboxApplication;
import app.sbox.leanback.trezorx.ui.ProfileFragment;

public final class ProfileClickListener2 implements View.OnClickListener {
    public static final ProfileClickListener2 INSTANCE = new ProfileClickListener2();

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        int i = MainFragment.defaultIndex;
        ProfileFragment profileFragment = new ProfileFragment();
        FragmentActivity fragmentActivity = SboxApplication.mainActivity;
        // Throws if SboxApplication.mainActivity is null.
        kotlin.jvm.internal.Intrinsics.checkNotNull(fragmentActivity);
        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);
        transaction.add(R.id.main_frame, profileFragment);
        transaction.commit();
    }
}
