/*
 * Stateless dialog click listener whose onClick does nothing; the shared INSTANCE serves dialog
 * buttons that need no action beyond closing.
 */
package app.splash;

import android.content.DialogInterface;

public final class NoOpDialogClickListener implements DialogInterface.OnClickListener {
    public static final NoOpDialogClickListener INSTANCE = new NoOpDialogClickListener();

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
    }
}
