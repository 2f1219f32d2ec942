/*
 * Runnable that, when run, moves focus onto the vertical grid view of a ContentRowsFragment.
 */
package app.splash;

import app.sbox.leanback.trezorx.ui.SubRowBrowseFragment;

/**
 * Both modes do the same thing: request focus on the owner's vertical grid view. The mode changes nothing.
 */
public final class RowsFocusRunnable implements Runnable {

    /**
     * Kept from construction and switched on in run; any int is accepted.
     */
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
                androidx.leanback.app.RowsFragment rowsFragment = this.owner;
                int i = SubRowBrowseFragment.DEFAULT_INDEX;
                // A null owner fails here with Kotlin's null-parameter exception before the grid
                // is touched.
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(rowsFragment, "this$0");
                // getVerticalGridView is used without a null check, so this must run after the
                // fragment's grid view exists.
                rowsFragment.getVerticalGridView().requestFocus();
                return;
            default:
                androidx.leanback.app.RowsFragment rowsFragment2 = this.owner;
                int i2 = SubRowBrowseFragment.DEFAULT_INDEX;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(rowsFragment2, "this$0");
                rowsFragment2.getVerticalGridView().requestFocus();
                return;
        }
    }
}
