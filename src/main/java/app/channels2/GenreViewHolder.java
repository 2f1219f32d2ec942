/*
 * Handles focus, D-pad and click events for one genre row. Focusing a row opens the fragment's
 * side panel and selects that genre. Key events record the current row in GenreAdapter's shared
 * static field, so a repeated Up on the top row can move focus to the search field. A click moves
 * focus to the channel grid.
 */
package app.channels2;

import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.splash.LiveChannelFragment;

public final class GenreViewHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener, View.OnKeyListener, View.OnClickListener {

    public LiveChannelFragment fragment;
    public String genreId = "";

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Does nothing when the holder was built without a fragment.
        if(hasFocus && fragment != null){
            fragment.revealSidePanel();
            fragment.selectGroup(this.genreId, true);
        }
    }

    public GenreViewHolder(View view, LiveChannelFragment fr) {
        super(view);
        fragment = fr;
    }

    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // Records the row that Down is pressed from. Returning false lets the RecyclerView
                // still move focus.
                GenreAdapter.lastFocusedPosition = getBindingAdapterPosition();
                return false;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:{
                    // Up is checked on key release, which arrives at the row that already has
                    // focus. For example, moving from row 1 to row 0 delivers the release to row 0
                    // while the recorded row is still another one, so the first release only
                    // records 0. A second Up release on row 0 matches and is consumed.
                    if (getBindingAdapterPosition() == 0 && GenreAdapter.lastFocusedPosition == getBindingAdapterPosition()) {
                        GenreAdapter.lastFocusedPosition = getBindingAdapterPosition();
                        // The event is consumed even when the search bar is hidden, so focus then
                        // stays on the top row.
                        boolean show = fragment.getMSearchBar().getVisibility() == View.VISIBLE;
                        if (show) {
                            fragment.getSearchEdit().requestFocus();
                        }
                        return true;
                    }
                    else{
                        GenreAdapter.lastFocusedPosition = getBindingAdapterPosition();
                    }
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    GenreAdapter.lastFocusedPosition = getBindingAdapterPosition();
                    return false;
            }
        }

        return false;
    }

    @Override
    public void onClick(View view) {
        try{
            // Any exception here, including one from a null fragment, is swallowed, and focus
            // stays on the row.
            fragment.getChGridView().requestFocus();
        }catch (Exception ex){

        }
    }

}
