package app.splash;

import app.sbox.leanback.trezorx.ui.SubRowBrowseFragment;

/**
 * Both modes do the same thing: request focus on the owner's g view. The mode changes nothing.
 */
public final class RowsFocusRunnable implements Runnable {

    public final int mode;
    public final SubRowBrowseFragment.ContentRowsFragment owner;

    public RowsFocusRunnable(SubRowBrowseFragment.ContentRowsFragment fragment, int i) {
        this.mode = i;
        this.owner = fragment;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                androidx.leanback.app.c_2 rowsFragment = this.owner;
                int i = SubRowBrowseFragment.ContentRowsFragment.DEFAULT_INDEX;
                fb.c_2.g(rowsFragment, "this$0");
                rowsFragment.g.requestFocus();
                return;
            default:
                androidx.leanback.app.c_2 rowsFragment2 = this.owner;
                int i2 = SubRowBrowseFragment.ContentRowsFragment.DEFAULT_INDEX;
                fb.c_2.g(rowsFragment2, "this$0");
                rowsFragment2.g.requestFocus();
                return;
        }
    }
}
