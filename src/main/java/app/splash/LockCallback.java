package app.splash;

import android.widget.ImageButton;

import app.sbox.leanback.trezorx.R;

import org.json.JSONObject;

public final class LockCallback implements app.dialog.PinCodeDialogFragment.PinResultCallback {
    public final JSONObject json;
    public final LiveControlFragment fragment;

    public LockCallback(JSONObject json, LiveControlFragment fragment) {
        this.json = json;
        this.fragment = fragment;
    }

    /**
     * Only a correct PIN passes the channel json to ContentsManager.removeLock and swaps the lock icon. On
     * failure nothing changes. Throws if lockButton is unset.
     */
    @Override // app.dialog.PinCodeDialogFragment.PinResultCallback
    public void onResult(boolean success) {
        if (success) {
            app.channels.ContentsManager.getInstance().removeLock(this.json);
            ImageButton imageButton = this.fragment.lockButton;
            if (imageButton != null) {
                imageButton.setImageResource(R.drawable.ic_baseline_lock_w);
            } else {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mLockBtn");
                throw null;
            }
        }
    }
}
