/*
 * Shared listener that calls ContentsManager.exit whenever the dialog it is attached to is
 * dismissed, ignoring which dialog it is.
 */
package app.splash;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public static final DialogDismissListener INSTANCE = new DialogDismissListener();

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        app.channels.ContentsManager.getInstance().exit();
    }
}
