// Stand-in for androidx.leanback:leanback-preference (not served): only the members that
// SettingsFragment uses, on androidx.preference 1.1.1's framework PreferenceFragment.
package androidx.leanback.preference;

import android.app.Fragment;

import androidx.preference.PreferenceFragment;

/**
 * A preference screen shown inside a LeanbackSettingsFragment, which receives its
 * screen and fragment start callbacks.
 */
public abstract class LeanbackPreferenceFragment extends PreferenceFragment {

    @Override
    public Fragment getCallbackFragment() {
        return getParentFragment();
    }
}
