/*
 * One dialog click listener type that serves two fragments, chosen by the constructor used. Kind 0
 * holds a ContentGridFragment and opens its input view with an empty JSON object. Kind 1 holds an
 * InputCodeViewFragment and moves focus to its code field. target is stored as Object and cast
 * back according to kind.
 */
package app.splash;

import android.content.DialogInterface;
import android.widget.EditText;

import app.sbox.leanback.trezorx.ui.ProfileFragment;

import kotlin.jvm.internal.Intrinsics;

public final class ProfileActionClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public ProfileActionClickListener(ProfileFragment.ContentGridFragment target) {
        this.kind = 0;
        this.target = target;
    }

    public ProfileActionClickListener(ProfileFragment.InputCodeViewFragment target) {
        this.kind = 1;
        this.target = target;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                ProfileFragment.ContentGridFragment gridFragment = (ProfileFragment.ContentGridFragment) this.target;
                gridFragment.getMFragment().showInputView(new org.json.JSONObject());
                return;
            default:
                EditText codeEdit = ((ProfileFragment.InputCodeViewFragment) this.target).codeEdit;
                // The code field is set elsewhere, and if it is still unset the click throws
                // instead of focusing.
                if (codeEdit == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mCodeEdit");
                    throw null;
                }
                codeEdit.requestFocus();
                return;
        }
    }
}
