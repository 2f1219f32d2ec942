/*
 * Leanback item-click adapter that forwards every click in a row to ItemListFragment.onItemClicked
 * on its owner.
 */
package app.dialog;

import kotlin.jvm.internal.Intrinsics;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

public final class PinItemClickListener implements OnItemViewClickedListener {
    public final ItemListFragment owner;

    public PinItemClickListener(ItemListFragment itemListFragment) {
        this.owner = itemListFragment;
    }

    @Override
    public final void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row rowObject) {
        ItemListFragment fragment = owner;
        // The row object is taken as a Row.
        Row row = (Row) rowObject;
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        // The owner gets no argument, so this call does not tell it which item was clicked.
        fragment.onItemClicked();
    }
}
