/*
 * PIN dialog callback that starts SettingsActivity from the base context of the fragment's
 * activity, only when the PIN was correct. A wrong PIN does nothing, and requireActivity throws if
 * the fragment is detached.
 */
package app.splash;

import android.content.Intent;

import app.sbox.leanback.trezorx.SettingsActivity;

public final class SettingsCallback implements app.dialog.PinCodeDialogFragment.PinResultCallback {
    public final MainFragment fragment;

    public SettingsCallback(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override // app.dialog.PinCodeDialogFragment.PinResultCallback
    public void onResult(boolean success) {
        if (success) {
            fragment.startActivity(new Intent(fragment.requireActivity().getBaseContext(), (Class<?>) SettingsActivity.class));
        }
    }
}
