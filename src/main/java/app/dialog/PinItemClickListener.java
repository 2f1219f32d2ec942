package app.dialog;

import androidx.leanback.widget.b1_2;
import androidx.leanback.widget.p0_2;
import androidx.leanback.widget.v0_2;
import androidx.leanback.widget.z0_2;

/**
 * Item click handler for the leanback list. Item and row are ignored, and every click calls
 * owner.onItemClicked().
 */
public final class PinItemClickListener implements p0_2 {
    public final ItemListFragment owner;

    public PinItemClickListener(ItemListFragment itemListFragment) {
        this.owner = itemListFragment;
    }

    @Override
    public final void f(v0_2.a_2 itemViewHolder, Object item, b1_2.b_2 rowViewHolder, Object rowObject) {
        ItemListFragment fragment = owner;
        // The row object is cast to z0_2, so a row of any other type throws here.
        z0_2 row = (z0_2) rowObject;
        fb.c_2.g(fragment, "this$0");
        fragment.onItemClicked();
    }
}
