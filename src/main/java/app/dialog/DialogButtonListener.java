/*
 * Click handler that a MessageDialogFragment attaches to each of its button views. A click
 * forwards to that button's DialogInterface listener, then closes the dialog when the fragment's
 * dismissOnClick flag is set.
 */
package app.dialog;

import kotlin.jvm.internal.Intrinsics;
import android.content.DialogInterface;
import android.view.View;

public final class DialogButtonListener implements View.OnClickListener {
    public final MessageDialogFragment.DialogButton button;

    public final MessageDialogFragment dialog;

    public DialogButtonListener(MessageDialogFragment.DialogButton dialogButton, MessageDialogFragment messageDialogFragment) {
        this.button = dialogButton;
        this.dialog = messageDialogFragment;
    }

    @Override
    public final void onClick(View view) {
        MessageDialogFragment.DialogButton dialogButton = this.button;
        MessageDialogFragment messageDialogFragment = this.dialog;
        Intrinsics.checkNotNullParameter(dialogButton, "$btn");
        Intrinsics.checkNotNullParameter(messageDialogFragment, "this$0");
        // A button added with a null listener does nothing on click, but it can still dismiss the
        // dialog.
        DialogInterface.OnClickListener onClickListener = dialogButton.listener;
        if (onClickListener != null) {
            // The second argument is always 0, so a listener shared by several buttons cannot tell
            // them apart by it.
            onClickListener.onClick(messageDialogFragment.getDialog(), 0);
        }
        if (messageDialogFragment.dismissOnClick) {
            messageDialogFragment.dismiss();
        }
    }
}
