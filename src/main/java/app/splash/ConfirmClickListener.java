package app.splash;

import android.content.DialogInterface;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public static final ConfirmClickListener INSTANCE = new ConfirmClickListener();

    /**
     * Calls ContentsManager.exit for whichever button is pressed, because the button index is
     * ignored.
     */
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        app.channels.ContentsManager.getInstance().exit();
    }
}
