/*
 * Dialog dismiss listener tied to a single PlayerActivity.
 */
package handlers;

import android.content.DialogInterface;

import app.sbox.leanback.trezorx.PlayerActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Dismissing the dialog calls the activity's onBackPressedDispatcher.onBackPressed(), the same call ClickHandler makes in kind 0.
 */
public final class DismissHandler implements DialogInterface.OnDismissListener {
    public final PlayerActivity activity;

    @Override
    public final void onDismiss(DialogInterface dialogInterface){
        PlayerActivity activity1 = this.activity;
        // A null activity passed to the constructor is only caught here, when the dialog is
        // dismissed, and this check throws.
        Intrinsics.checkNotNullParameter(activity1,"this$0");
        activity1.getOnBackPressedDispatcher().onBackPressed();
    }

    public DismissHandler(PlayerActivity playerActivity) {
        this.activity = playerActivity;
    }
}
