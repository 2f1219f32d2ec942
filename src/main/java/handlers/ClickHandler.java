/*
 * One dialog click listener serves two owners, and the constructor used decides which. The
 * PlayerActivity constructor sets kind 0, and a click runs the activity's back-press dispatcher.
 * The InputCodeViewFragment constructor sets kind 1, and a click moves focus to the fragment's
 * code field.
 */
package handlers;

import android.content.DialogInterface;
import android.widget.EditText;

import app.sbox.leanback.trezorx.PlayerActivity;
import app.sbox.leanback.trezorx.ui.ProfileFragment;

import kotlin.jvm.internal.Intrinsics;

public final class ClickHandler implements DialogInterface.OnClickListener {
    /**
     * Only the two constructors set this, so it is always 0 or 1; any value other than 0 takes the
     * fragment branch.
     */
    public final int kind;
    /**
     * Cast back to the type that matches kind, so kind and owner must come from the same
     * constructor.
     */
    public final Object owner;

    @Override
    public final void onClick(DialogInterface dialogInterface,int i){
        switch (kind){
            case 0:
                 PlayerActivity activity = (PlayerActivity) this.owner;
                Intrinsics.checkNotNullParameter(activity,"this$0");
                activity.getOnBackPressedDispatcher().onBackPressed();
                break;
            default:
                ProfileFragment.InputCodeViewFragment fragment = (ProfileFragment.InputCodeViewFragment) this.owner;
                Intrinsics.checkNotNullParameter(fragment,"this$0");
                // When codeEdit is null, throwUninitializedPropertyAccessException throws instead
                // of focusing, so the click fails.
                EditText editText = fragment.codeEdit;
                if (editText != null){
                    editText.requestFocus();
                    break;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mCodeEdit");
                    throw null;
                }
        }

    }

    public ClickHandler(PlayerActivity activity) {
        this.kind = 0;
        this.owner = activity;
    }

    public ClickHandler(ProfileFragment.InputCodeViewFragment fragment) {
        this.kind = 1;
        this.owner = fragment;
    }

}
