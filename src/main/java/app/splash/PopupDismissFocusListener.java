/*
 * Dismiss listener that returns focus to an anchor view once a popup menu closes. Both modes act
 * the same: a null anchor is ignored, and any exception from requestFocus is swallowed, so
 * dismissal never fails because of focus.
 */
package app.splash;

import android.view.View;
import android.widget.PopupMenu;

import app.sbox.leanback.trezorx.ui.SubRowBrowseFragment;

public final class PopupDismissFocusListener implements PopupMenu.OnDismissListener {

    public final int mode;
    /**
     * View to refocus; it may be null, which onDismiss checks before use.
     */
    public final View anchor;

    public PopupDismissFocusListener(View view, int i) {
        this.mode = i;
        this.anchor = view;
    }

    @Override
    public final void onDismiss(PopupMenu popupMenu) {
        switch (this.mode) {
            case 0:
                View view = this.anchor;
                if (view != null) {
                    try {
                        view.requestFocus();
                        return;
                    } catch (Exception unused) {
                        return;
                    }
                } else {
                    return;
                }
            default:
                View view2 = this.anchor;
                int i = SubRowBrowseFragment.DEFAULT_INDEX;
                if (view2 != null) {
                    try {
                        view2.requestFocus();
                        return;
                    } catch (Exception unused2) {
                        return;
                    }
                } else {
                    return;
                }
        }
    }
}
