package app.sbox.leanback.trezorx.guide;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fb.c_2;

/**
 * Horizontal, non-reversed linear layout.
 */
public final class TimelineGridView$1 extends LinearLayoutManager {

    public TimelineGridView$1(Context context) {
        // Orientation 0 is horizontal; false keeps items in forward order.
        super(0, false);
    }

    // Always reports the request as handled.
    @Override
    public boolean x0(RecyclerView parent, RecyclerView.w_2 state, View child, View focused) {
        c_2.g(state, "state");
        c_2.g(child, "child");
        return true;
    }
}
