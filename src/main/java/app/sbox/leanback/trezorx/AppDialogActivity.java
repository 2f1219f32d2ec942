/*
 * Shows a dialog fragment built from a JSON object passed in the launching intent's "jsonObj"
 * extra, and uses that object's "mustUpdate" flag to decide what Back does. onCreate parses the
 * extra and closes the activity at once if the extra is missing or is not valid JSON. It stores
 * the flag in mustUpdate and adds the fragment only on first creation, under a fixed tag.
 * onBackPressed reads the flag: when true it closes and asks the ContentsManager singleton to
 * exit; otherwise it hands control back to the splash fragment of SboxApplication.mainActivity
 * before closing. The screen stays on from onCreate until onDestroy.
 */
package app.sbox.leanback.trezorx;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import app.sbox.leanback.trezorx.ui.AppDialogFragment;
import app.splash.ShowProfileCoroutineKt;
import app.splash.SplashFragment;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlin.coroutines.EmptyCoroutineContext;

import app.channels.ContentsManager;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppDialogActivity extends FragmentActivity {
    /**
     * Set once in onCreate from the "mustUpdate" key. It stays false when the key is missing or
     * can't be read as a boolean.
     */
    public boolean mustUpdate;

    //---------------------------------------------------------
    // onBackPressed
    //---------------------------------------------------------
    @Override
    public void onBackPressed() {
        if (mustUpdate) {
            super.onBackPressed();
            ContentsManager.Companion.getInstance().exit();
        } else {
            // Any failure here, such as a null main activity or fragment, is swallowed so that
            // super.onBackPressed() still runs.
            try {
                MainActivity act = SboxApplication.mainActivity;
                SplashFragment splashFragment = act.mainFragment;
                Objects.requireNonNull(splashFragment);
                ContentsManager cm = ContentsManager.Companion.getInstance();
                // With no channels loaded, the profile coroutine is launched in a new scope on the
                // main dispatcher. Otherwise the splash fragment resolves the last profile
                // directly.
                if (cm.getChannelList().size() == 0) {
                    BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getMain()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, ShowProfileCoroutineKt.getShowProfileCoroutine());
                } else {
                    SplashFragment.resolveLastProfile(splashFragment, false, 1);
                }
            } catch (Exception e) {
            }
            super.onBackPressed();
        }
    }

    //---------------------------------------------------------
    // onCreate
    //---------------------------------------------------------
    @Override
    public void onCreate(Bundle _bundle) {
        super.onCreate(_bundle);
        setContentView(R.layout.appdlg_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Without the extra there is nothing to show, so the activity closes before the layout is
        // used any further.
        final String jsonObjString = getIntent().getStringExtra("jsonObj");
        if (jsonObjString == null) {
            finish();
            return;
        }
        JSONObject appInfo = new JSONObject();
        try {
            appInfo = new JSONObject(jsonObjString);
        } catch (JSONException e) {
            finish();
            return;
        }

        // getBoolean throws when the key is absent or not boolean, and the default false is then
        // kept.
        boolean mustUpdateValue = false;
        try {
            mustUpdateValue = appInfo.getBoolean("mustUpdate");
        } catch (Exception ignored) {
        }
        mustUpdate = mustUpdateValue;

        // A non-null bundle means the activity is being recreated and the fragment manager
        // restores the fragment itself, so adding it again is skipped.
        if (_bundle == null) {
            AppDialogFragment appDialogFragment = new AppDialogFragment(appInfo);

            // makes sure the decor view is created before the fragment is added
            getWindow().getDecorView();
            FragmentManager fm = getFragmentManager();
            // When a fragment with this tag already exists, nothing more is added, which prevents
            // a second copy.
            if (fm.findFragmentByTag("leanBackGuidedStepFragment") != null) {
                Log.w("GuidedStepF", "Fragment is already exists, likely calling addAsRoot() when savedInstanceState is not null in Activity.onCreate().");
                return;
            }
            FragmentTransaction ft = fm.beginTransaction();

            // Ui style 2 (activity root); transitions are refreshed only when the style changes.
            appDialogFragment.setUiStyle(2);
            // Replacing android.R.id.content puts the fragment at the activity root, under the
            // same tag that the check above looks for.
            ft.replace(android.R.id.content, appDialogFragment, "leanBackGuidedStepFragment").commit();
        }
    }

    //---------------------------------------------------------
    // onDestroy
    //---------------------------------------------------------
    @Override
    public void onDestroy() {
        super.onDestroy();
        // 128 is the value of FLAG_KEEP_SCREEN_ON, so this undoes the flag set in onCreate.
        this.getWindow().clearFlags(128);
    }

}
