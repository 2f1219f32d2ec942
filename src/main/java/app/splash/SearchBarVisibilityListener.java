/*
 * Child-selection listener that shows a LiveChannelFragment's search bar only while position 0 of
 * the list is selected.
 */
package app.splash;

import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.OnChildSelectedListener;

public final class SearchBarVisibilityListener implements OnChildSelectedListener {
    public final LiveChannelFragment owner;

    public SearchBarVisibilityListener(LiveChannelFragment liveChannelFragment) {
        this.owner = liveChannelFragment;
    }

    @Override
    public final void onChildSelected(ViewGroup viewGroup, View view, int i, long l) {
        int i2;
        LiveChannelFragment liveChannelFragment = this.owner;
        int i3 = LiveChannelFragment.defaultIndex;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(liveChannelFragment, "this$0");
        ViewGroup searchBar = liveChannelFragment.mSearchBar;
        // The search bar is only shown while the first row is selected.
        if (i == 0) {
            if (searchBar != null) {
                // Example: selecting position 0 gives 0, View.VISIBLE, while selecting position 3
                // gives 8, View.GONE, so moving down the list hides the bar.
                i2 = 0;
            } else {
                // Either branch throws when mSearchBar is unset, so any selection before the view
                // is bound fails.
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mSearchBar");
                throw null;
            }
        } else {
            if (searchBar != null) {
                i2 = 8;
            } else {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mSearchBar");
                throw null;
            }
        }
        searchBar.setVisibility(i2);
    }
}
