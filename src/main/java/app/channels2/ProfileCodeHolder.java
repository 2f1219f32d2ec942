/*
 * Holds one profile code row. A click copies the row's code, upper-cased, into the fragment's code
 * field, hides the code list view and moves focus to the history button. The focus callback does
 * nothing, and onKey returns false, so default key handling still runs.
 */
package app.channels2;

import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.sbox.leanback.trezorx.ui.ProfileFragment;

import java.util.Locale;

import org.json.JSONObject;

public final class ProfileCodeHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener, View.OnClickListener, View.OnKeyListener {

    public ProfileFragment fragment;
    public JSONObject codeInfo;

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
    }

    public ProfileCodeHolder(View view, ProfileFragment fr) {
        super(view);
        fragment= fr;
    }

    public boolean onKey(View v, int keyCode, KeyEvent event){
        return false;
    }

    @Override
    public void onClick(View view) {
        // Any exception, such as codeInfo having no code key, abandons the remaining steps
        // silently.
        try{
            // Without a code field nothing is copied, but the code view is still hidden. A null
            // codeInfo passes null to setText.
            if (fragment.getCodeEdit() != null) {
                String ucode = null;
                if (codeInfo != null) {
                    String code = codeInfo.getString("code");
                    if (code != null) {
                        ucode = code.toUpperCase(Locale.ROOT);
                    }
                }
                fragment.getCodeEdit().setText(ucode);
            }

            fragment.getCodeView().setVisibility(View.GONE);
            if (fragment.getHistoryButton() != null) {
                fragment.getHistoryButton().requestFocus();
            }
        }catch (Exception ex){

        }
    }

}
