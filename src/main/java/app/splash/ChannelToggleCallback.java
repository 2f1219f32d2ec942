/*
 * Receives a PIN dialog result and, only when the PIN was correct, calls showMenuRow on the stored
 * MainFragment with the stored index and false. A wrong PIN does nothing.
 */
package app.splash;

public final class ChannelToggleCallback implements app.dialog.PinCodeDialogFragment.PinResultCallback {
    public final int index;
    public final MainFragment fragment;

    public ChannelToggleCallback(MainFragment fragment, int index) {
        this.fragment = fragment;
        this.index = index;
    }

    @Override // app.dialog.PinCodeDialogFragment.PinResultCallback
    public void onResult(boolean success) {
        if (success) {
            MainFragment mainFragment = this.fragment;
            int i = this.index;
            int i2 = MainFragment.defaultIndex;
            mainFragment.showMenuRow(i, false);
        }
    }
}
