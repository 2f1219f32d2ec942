/*
 * Editor action listener that starts an InputCodeViewFragment's login when the keyboard's done
 * action fires.
 */
package app.splash;

import android.view.KeyEvent;
import android.widget.TextView;

import app.sbox.leanback.trezorx.ui.ProfileFragment;

public final class ProfileEditorActionListener implements TextView.OnEditorActionListener {
    public final ProfileFragment.InputCodeViewFragment owner;

    public ProfileEditorActionListener(ProfileFragment.InputCodeViewFragment inputCodeViewFragment) {
        this.owner = inputCodeViewFragment;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        ProfileFragment.InputCodeViewFragment inputCodeViewFragment = this.owner;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(inputCodeViewFragment, "this$0");
        // 6 is the IME "done" action
        if (i == 6) {
            inputCodeViewFragment.onLoginClicked();
        }
        // Returning false leaves the action unconsumed, so the TextView's own handling, such as
        // closing the keyboard, still runs.
        return false;
    }
}
