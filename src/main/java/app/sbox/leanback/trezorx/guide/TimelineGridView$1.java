/*
 * Horizontal, non-reversed linear layout manager for the timeline grid that stops RecyclerView
 * from scrolling when a child gains focus. Returning true from onRequestChildFocus suppresses
 * RecyclerView's default scroll-into-view.
 */
package app.sbox.leanback.trezorx.guide;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

public final class TimelineGridView$1 extends LinearLayoutManager {

    public TimelineGridView$1(Context context) {
        // Orientation 0 is horizontal; false keeps the layout in normal order.
        super(context, 0, false);
    }

    // Always reports the request as handled.
    @Override
    public boolean onRequestChildFocus(RecyclerView parent, RecyclerView.State state, View child, View focused) {
        Intrinsics.checkNotNullParameter(state, "state");
        Intrinsics.checkNotNullParameter(child, "child");
        return true;
    }
}
