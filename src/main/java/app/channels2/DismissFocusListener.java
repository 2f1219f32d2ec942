/*
 * Returns focus to the view a popup menu was anchored to once that menu is dismissed, and ignores
 * any exception the focus request throws.
 */
package app.channels2;

import android.view.View;
import android.widget.PopupMenu;

public final class DismissFocusListener implements PopupMenu.OnDismissListener {

    public final View anchorView;

    @Override
    public final void onDismiss(PopupMenu it) {
        final View anchor = this.anchorView;
        try{
            anchor.requestFocus();
        }catch (Exception ex){
        }
    }


    public DismissFocusListener(View anchorView) {
        this.anchorView = anchorView;
    }
}
