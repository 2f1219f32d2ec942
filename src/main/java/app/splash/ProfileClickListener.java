/*
 * Click handler for an InputCodeViewFragment, chosen by mode. Mode 0 opens the parent's code view
 * and focuses its code list; any other mode starts login through onLoginClicked.
 */
package app.splash;

import android.view.View;
import android.view.ViewGroup;

import app.sbox.leanback.trezorx.ui.ProfileFragment;

public final class ProfileClickListener implements View.OnClickListener {

    public final int mode;
    public final ProfileFragment.InputCodeViewFragment owner;

    public ProfileClickListener(ProfileFragment.InputCodeViewFragment fragment, int i) {
        this.mode = i;
        this.owner = fragment;
    }

    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            case 0:
                ProfileFragment.InputCodeViewFragment inputCodeViewFragment = this.owner;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(inputCodeViewFragment, "this$0");
                // 0 is View.VISIBLE. A click while the code view already shows does nothing, so
                // only a click that reveals it also moves focus.
                if (!(inputCodeViewFragment.getParent().codeView.getVisibility() == 0)) {
                    inputCodeViewFragment.getParent().codeView.setVisibility(0);
                    ViewGroup viewGroup = inputCodeViewFragment.getParent().codeList;
                    if (viewGroup != null) {
                        viewGroup.requestFocus();
                        return;
                    } else {
                        // Raised when the parent's codeList was never assigned; the code view has
                        // already been made visible by then.
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mCodeList");
                        throw null;
                    }
                }
                return;
            default:
                ProfileFragment.InputCodeViewFragment inputCodeViewFragment2 = this.owner;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(inputCodeViewFragment2, "this$0");
                inputCodeViewFragment2.onLoginClicked();
                return;
        }
    }
}
