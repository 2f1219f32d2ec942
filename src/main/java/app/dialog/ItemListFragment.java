package app.dialog;

import androidx.leanback.app.RowsSupportFragment;

/** A leanback list whose item clicks, whatever the item, all go to onItemClicked(). */
public abstract class ItemListFragment extends RowsSupportFragment {
    public ItemListFragment() {
        setOnItemViewClickedListener(new PinItemClickListener(this));
    }

    public abstract void onItemClicked();
}
