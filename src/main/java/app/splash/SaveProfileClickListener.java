/*
 * A dialog click listener that keeps a profile JSON object and the ProfileFragment it came from,
 * and uses both when the button is clicked.
 */
package app.splash;

import android.content.DialogInterface;

import app.sbox.leanback.trezorx.ui.ProfileFragment;

import org.json.JSONObject;

public final class SaveProfileClickListener implements DialogInterface.OnClickListener {
    public final JSONObject profile;
    public final ProfileFragment profileFragment;

    public SaveProfileClickListener(JSONObject profile, ProfileFragment profileFragment) {
        this.profile = profile;
        this.profileFragment = profileFragment;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        JSONObject profile = this.profile;
        ProfileFragment profileFragment = this.profileFragment;
        // Passes a new SaveProfileCoroutine, built from the held profile and fragment, to e0.d_2.p
        // along with the result of m0.d0_2.a.
        e0.d_2.p(m0.d0_2.a(r9.o0_2.b), null, 0, new SaveProfileCoroutine(profile, profileFragment, null), 3, null);
    }
}
