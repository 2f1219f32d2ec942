/*
 * RecyclerView for the guide timeline that installs its own horizontal layout manager; the shorter
 * constructors delegate to the three-argument one, so every path sets it. The view itself is not
 * focusable, and with a cache size of 0 it keeps no off-screen item views, so scrolled-out items
 * go directly to the recycled pool.
 */
package app.sbox.leanback.trezorx.guide;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

public class TimelineGridView extends RecyclerView {

    public TimelineGridView(Context context) {
        this(context, null);
    }

    public TimelineGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimelineGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Intrinsics.checkNotNullParameter(context, "context");
        setLayoutManager(new TimelineGridView$1(context));
        setFocusable(false);
        setItemViewCacheSize(0);
    }
}
