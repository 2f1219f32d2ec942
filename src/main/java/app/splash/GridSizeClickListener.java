/*
 * A dialog click listener that does nothing; the shared INSTANCE fits any button that needs a
 * listener but no action.
 */
package app.splash;

import android.content.DialogInterface;

public final class GridSizeClickListener implements DialogInterface.OnClickListener {
    public static final GridSizeClickListener INSTANCE = new GridSizeClickListener();

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Intentionally does nothing.
    }
}
