package app.splash;

import androidx.leanback.widget.r1_2;

import app.sbox.leanback.trezorx.ui.SubRowBrowseFragment;

import com.synedor.leanback.fragment.GridFragment;

/**
 * Posted focus action for ContentGridFragment. Mode 0 only focuses the grid; other modes restore
 * the saved "selIndex" first.
 */
public final class ContentGridFocusRunnable implements Runnable {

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
                    int i = SubRowBrowseFragment.ContentGridFragment.columnCount;
                    fb.c_2.g(gridFragment, "this$0");
                    r1_2.c_2 viewHolder = gridFragment.viewHolder;
                    fb.c_2.d(viewHolder);
                    viewHolder.h.requestFocus();
                    return;
                default:
                    SubRowBrowseFragment.ContentGridFragment contentGridFragment = this.owner;
                    int i2 = SubRowBrowseFragment.ContentGridFragment.columnCount;
                    fb.c_2.g(contentGridFragment, "this$0");
                    r1_2.c_2 viewHolder2 = contentGridFragment.viewHolder;
                    fb.c_2.d(viewHolder2);
                    // The selection is set before focus so the focused item is the restored one.
                    viewHolder2.h.setSelectedPosition(contentGridFragment.history.getInt("selIndex"));
                    r1_2.c_2 viewHolder3 = contentGridFragment.viewHolder;
                    fb.c_2.d(viewHolder3);
                    viewHolder3.h.requestFocus();
                    return;
            }
        } catch (Throwable throwable) {
            // Every throwable, checked ones included, leaves run() unchanged.
            throw rethrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is. The return type only
        // lets callers write "throw".
        throw (T) thrown;
    }
}
