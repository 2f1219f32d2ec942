/*
 * Leanback settings screen built from the settings XML. SettingsFragment starts a PrefFragment for
 * the root and for each nested PreferenceScreen, passing the XML id and the screen key as
 * arguments. PrefFragment inflates either the whole tree or only the keyed sub-screen. It then
 * fills read-only rows (expiry date, device serial, activation code) and the add-on language list
 * from the catalog and server config held by ContentsManager. Clicks on the PIN and channel-group
 * rows open dialogs through the settings activity stored on SboxApplication.
 */
package app.sbox.leanback.trezorx.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.preference.LeanbackPreferenceFragment;
import androidx.leanback.preference.LeanbackSettingsFragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragment;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import app.addons.PlugflixAddon;
import app.channels.ContentsManager;
import app.splash.GroupSetFragment;
import app.dialog.PinCodeDialogFragment;
import app.sbox.leanback.trezorx.R;
import app.sbox.leanback.trezorx.SboxApplication;
import storage.PfxStreams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public class SettingsFragment extends LeanbackSettingsFragment {

    @Override
    public void onPreferenceStartInitialScreen() {
        PrefFragment mPreferenceFragment = new PrefFragment();
        Bundle mArgs = new Bundle();
        mArgs.putInt("preferenceResource", R.xml.settings);
        // A null root tells PrefFragment to show the whole settings tree.
        mArgs.putString("root", null);
        mPreferenceFragment.setArguments(mArgs);
        startPreferenceFragment(mPreferenceFragment);
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragment caller, PreferenceScreen pref) {
        String key = pref.getKey();
        PrefFragment mPreferenceFragment = new PrefFragment();
        Bundle mArgs = new Bundle();
        mArgs.putInt("preferenceResource", R.xml.settings);
        mArgs.putString("root", key);
        mPreferenceFragment.setArguments(mArgs);
        // Each nested screen gets a new PrefFragment that inflates the same XML and shows only the
        // screen with this key; returning true marks the navigation as handled.
        startPreferenceFragment(mPreferenceFragment);
        return true;
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
        // Requests to open a preference's own fragment are left unhandled.
        return false;
    }

    public static class PrefFragment extends LeanbackPreferenceFragment {

        @Override
        public boolean onPreferenceTreeClick(Preference pref) {
            // The ternary maps the key to one of the two handled keys or to an empty string. The
            // empty string matches no case and falls through to the default handling below; a null
            // key takes the same path.
            switch ("prefs_parental_control_pincode".equals(pref.getKey()) ?
                  "prefs_parental_control_pincode" : "prefs_ch_group_filter".equals(pref.getKey()) ?
                  "prefs_ch_group_filter" : "") {
                case "prefs_parental_control_pincode": {
                    FragmentActivity settingsActivity = SboxApplication.settingsActivity;
                    // With no stored settings activity, no dialog opens, but the click is still
                    // reported as handled.
                    if (settingsActivity != null) {
                        FragmentManager fragmentManager = settingsActivity.getSupportFragmentManager();
                        Intrinsics.checkNotNullParameter(fragmentManager, "manager");
                        PinCodeDialogFragment dialog = new PinCodeDialogFragment();
                        dialog.changingPin = true;
                        dialog.callback = null;
                        dialog.show(fragmentManager, null);
                    }
                    return true;
                }
                case "prefs_ch_group_filter": {
                    if (SboxApplication.settingsActivity != null) {
                        GroupSetFragment dialog = new GroupSetFragment(null);
                        FragmentManager fragmentManager = SboxApplication.settingsActivity.getSupportFragmentManager();
                        Intrinsics.checkNotNullParameter(fragmentManager, "manager");
                        dialog.show(fragmentManager, null);
                    }
                    return true;
                }
            }
            return super.onPreferenceTreeClick(pref);
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {
            // Reads the arguments set by SettingsFragment rather than the rootKey parameter, so
            // arguments must be present before this runs.
            final String root = getArguments().getString("root", null);
            final int prefResId = getArguments().getInt("preferenceResource");
            if (root == null) {
                PreferenceManager preferenceManager = getPreferenceManager();
                if (preferenceManager == null)
                    throw new RuntimeException("This should be called after super.onCreate.");
                // Root case: the whole XML is inflated and merged into any screen the manager
                // already holds.
                setPreferenceScreen((PreferenceScreen) preferenceManager
                        .inflateFromResource(preferenceManager.getContext(), prefResId, preferenceManager.getPreferenceScreen()));
            } else {
                PreferenceManager preferenceManager = getPreferenceManager();
                if (preferenceManager == null)
                    throw new RuntimeException("This should be called after super.onCreate.");
                // Sub-screen case: the full XML is inflated without a parent and only the keyed
                // preference is taken; a key that is missing or not a PreferenceScreen throws.
                Preference pref = preferenceManager.inflateFromResource(preferenceManager.getContext(), prefResId, null)
                                    .findPreference(root);
                if (!(pref instanceof PreferenceScreen))
                    throw new IllegalArgumentException("Preference object with key " + root + " is not a PreferenceScreen");
                setPreferenceScreen((PreferenceScreen) pref);
            }

            try { // prefs_expiry_date
                // If the catalog or its expire_date is missing, the exception is swallowed and the
                // row keeps the summary defined in the XML.
                JSONObject catalog = ContentsManager.getInstance().getCatalog();
                // expire_date is in seconds, and SimpleDateFormat takes milliseconds, e.g.
                // 1,700,000 s becomes 1,700,000,000 ms; formatting uses the device's default time
                // zone and locale.
                long expire_date = catalog.getLong("expire_date") * 1000;
                Preference pref = findPreference("prefs_expiry_date");
                if (pref != null) {
                    pref.setSelectable(false);
                    String date = new SimpleDateFormat("MMM dd, yyyy HH:mm")
                                    .format(expire_date);
                    pref.setSummary(date);
                }
            } catch (Exception e) {}
            { // prefs_dev_sn
                Preference pref = findPreference("prefs_dev_sn");
                if (pref != null) {
                    try {
                        // The row is made non-selectable first, so it stays read-only even if
                        // reading the serial fails.
                        pref.setSelectable(false);
                        String sn = PfxStreams.getDeviceSerial();
                        pref.setSummary(sn);
                    } catch (Exception e) {}
                }
            }
            { // prefs_active_code
                Preference pref = findPreference("prefs_active_code");
                if (pref != null) {
                    try {
                        pref.setSelectable(false);
                        JSONObject catalog = ContentsManager.getInstance().getCatalog();
                        // "None" is the fallback when active_code is absent, JSON null or
                        // unreadable; the shown value is upper-cased, so "ab12" appears as "AB12".
                        String code = "None";
                        Intrinsics.checkNotNullParameter(catalog, "src");
                        try {
                            // isNull is true both for a missing key and for a JSON null.
                            if (!catalog.isNull("active_code")) {
                                code = catalog.getString("active_code");
                            }
                        } catch (Exception e) {}
                        pref.setSummary(code.toUpperCase());
                    } catch (Exception e) {}
                }
            }
            { // prefs_plugflix_lang
                ListPreference pref = (ListPreference) findPreference("prefs_plugflix_lang");
                try {
                    ContentsManager contentsManager = ContentsManager.getInstance();
                    JSONObject serverConfig = contentsManager.getServerConfig();
                    // plugflixLangs is read as an ArrayList of JSONObject, not a JSONArray; any
                    // other type throws ClassCastException, and the catch below then hides the
                    // row.
                    ArrayList<JSONObject> langArray = (ArrayList<JSONObject>) serverConfig.get("plugflixLangs");
                    // An empty language list hides the row.
                    if (langArray.size() == 0) {
                        pref.setVisible(false);
                    } else {
                        String[] names = new String[langArray.size()];
                        String[] values = new String[langArray.size()];
                        // names[i] and values[i] stay paired by index; an entry that fails to read
                        // leaves null in whichever of its two slots was not yet filled.
                        for (int i = 0; i < langArray.size(); i++) {
                            try {
                                JSONObject jo = langArray.get(i);
                                names[i] = jo.getString("name");
                                values[i] = jo.getString("type");
                            } catch (Exception ignored) {}
                        }
                        pref.setEntries(names);
                        pref.setEntryValues(values);
                        PlugflixAddon addon = PlugflixAddon.empty;
                        String lang = PlugflixAddon.language;
                        // The list's stored value is synced to PlugflixAddon.language, so it
                        // selects the add-on's current language; setValue runs only when the two
                        // differ.
                        if (!lang.equals(pref.getValue()))
                            pref.setValue(lang);
                        pref.setVisible(true);
                    }
                } catch (Exception ignored) {
                    // Any failure while building the list hides the row, if the row exists.
                    if (pref != null)
                        pref.setVisible(false);
                }
            }
        }
    }
}
