/*
 * Runnable that, when run, puts focus on the grid view of a ContentGridFragment's
 * VerticalGridPresenter view holder. Mode 0 only requests focus. Every other mode first restores
 * the selected position saved under "selIndex" in the fragment's history bundle, then requests
 * focus, so the grid comes back to the item chosen earlier. Anything thrown leaves run unchanged.
 */
package app.splash;

import androidx.leanback.widget.VerticalGridPresenter;

import app.sbox.leanback.trezorx.ui.SubRowBrowseFragment;

import com.synedor.leanback.fragment.GridFragment;

public final class ContentGridFocusRunnable implements Runnable {

    /**
     * Chooses the branch in run: 0 for focus only, any other value for restore-then-focus.
     */
    public final int mode;
    public final SubRowBrowseFragment.ContentGridFragment owner;

    public ContentGridFocusRunnable(SubRowBrowseFragment.ContentGridFragment fragment, int i) {
        this.mode = i;
        this.owner = fragment;
    }

    @Override
    public final void run() {
        try {
            switch (this.mode) {
                case 0:
                    GridFragment gridFragment = this.owner;
                    int i = SubRowBrowseFragment.ContentGridFragment.Companion.getColumnCount();
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(gridFragment, "this$0");
                    VerticalGridPresenter.ViewHolder viewHolder = gridFragment.getViewHolder();
                    // The view holder must exist by the time this runs; a null one makes
                    // checkNotNull throw a NullPointerException.
                    kotlin.jvm.internal.Intrinsics.checkNotNull(viewHolder);
                    viewHolder.getGridView().requestFocus();
                    return;
                default:
                    SubRowBrowseFragment.ContentGridFragment contentGridFragment = this.owner;
                    int i2 = SubRowBrowseFragment.ContentGridFragment.Companion.getColumnCount();
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(contentGridFragment, "this$0");
                    VerticalGridPresenter.ViewHolder viewHolder2 = contentGridFragment.getViewHolder();
                    kotlin.jvm.internal.Intrinsics.checkNotNull(viewHolder2);
                    // Bundle.getInt returns 0 for an absent key, so a missing "selIndex" selects
                    // the first item. The selection is set before requestFocus so the focused
                    // child is the restored one.
                    viewHolder2.getGridView().setSelectedPosition(contentGridFragment.getHistory().getInt("selIndex"));
                    VerticalGridPresenter.ViewHolder viewHolder3 = contentGridFragment.getViewHolder();
                    kotlin.jvm.internal.Intrinsics.checkNotNull(viewHolder3);
                    viewHolder3.getGridView().requestFocus();
                    return;
            }
        } catch (Throwable throwable) {
            // Errors and runtime exceptions leave exactly as thrown; the throw keyword only
            // satisfies the compiler, since rethrow never returns normally.
            throw rethrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
