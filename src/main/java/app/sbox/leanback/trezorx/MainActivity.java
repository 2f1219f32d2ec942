/*
 * Hosts the main screen. It registers itself as SboxApplication.mainActivity, puts a
 * SplashFragment in main_frame, and routes key and Back presses. Keys pass a busy gate first, then
 * go to the most recently added entry in keyListeners, then to the default dispatch. Back first
 * closes a visible notice and cancels its job, then returns focus to the step fragment's list, and
 * only after that runs a two-press exit. The screen stays on from onCreate until onDestroy.
 */
package app.sbox.leanback.trezorx;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.splash.MainFragment;
import app.splash.SplashFragment;

import app.channels.ContentsManager;

import kotlinx.coroutines.Job;

import kotlin.io.FilesKt;

import java.io.File;
import java.util.ArrayList;

public final class MainActivity extends FragmentActivity {
    public static final int NONE = 0;

    /**
     * While this view is visible, dispatchKeyEvent swallows every key except Back.
     */
    public FrameLayout busyView;

    public SplashFragment mainFragment;

    /**
     * Used as a stack: only the last entry added is asked about key events.
     */
    public ArrayList<View.OnKeyListener> keyListeners= new ArrayList<>();
    public MainFragment stepFragment;
    public Job notiJob;

    //=================================================================
    // K    E    Y    E    V    E    N    T
    //=================================================================
    @SuppressLint("RestrictedApi")
    @Override
    public boolean dispatchKeyEvent(KeyEvent _event) {
        boolean busy = busyView.getVisibility() == View.VISIBLE;

        // Returning true marks the key as handled, so neither listeners nor views receive it.
        if (busy && (_event.getKeyCode() != KeyEvent.KEYCODE_BACK)) {
            return true;
        }
        if (this.keyListeners.size() > 0) {
            View.OnKeyListener keyListener = keyListeners.get(keyListeners.size() - 1);
            // If the top listener returns false, the event falls through to normal dispatch.
            // getCurrentFocus() can be null when no view has focus.
            if (keyListener.onKey(getCurrentFocus(), _event.getKeyCode(), _event)) {
                return true;
            }
        }
        return super.dispatchKeyEvent(_event);
    }

    public TextView notiLabel;
    public View notiView;

    //-----------------------------------------
    // onBackPressed
    //-----------------------------------------
    public boolean backExitPending;
    public View backExitView;

    @Override
    public void onBackPressed() {
        // A visible notice takes priority: Back only hides it and cancels the job that drives it.
        if (notiView.getVisibility() == View.VISIBLE) {
            if (notiJob != null) {
                notiJob.cancel(null);
            }
            notiView.setVisibility(View.GONE);
            return;
        }
        // If the step fragment is not shown, Back only moves focus to its main list. Any exception
        // here, such as stepFragment not yet being set, falls through to the exit prompt.
        try {
            if (!stepFragment.isShown()) {
                stepFragment.getMainList().requestFocus();
                return;
            }
        } catch (Exception e) {
        }
        // The first press shows the exit prompt and, after 3000 ms, clears it again. A press while
        // backExitPending is still true exits.
        if (!backExitPending) {
            backExitPending = true;
            backExitView.setVisibility(View.VISIBLE);
            new Handler().postDelayed(() -> { backExitPending = false; backExitView.setVisibility(View.GONE); }, 3000);
        } else {
            // Reached only by a second press within the 3000 ms window.
            ContentsManager cm = ContentsManager.Companion.getInstance();
            cm.exit();
        }

    }

    //---------------------------------------------------------
    // onCreate
    //---------------------------------------------------------
    @Override
    public void onCreate(Bundle _bundle) {
        // The screens hold live objects that can't be saved, and each start begins at the splash,
        // so no saved fragment is restored.
        super.onCreate(null);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        try {
            ContentsManager cm = ContentsManager.Companion.getInstance();
            // Image preloading failures are ignored, so start-up continues.
            cm.preloadImages(cm.getLastStyle());
        } catch (Exception e) {
        }
        try {
            // Clears the "apk" folder under the external cache on every start; failures are
            // ignored.
            String cache = getExternalCacheDir() + "/apk/";
            File cacheDir = new File(cache);
            FilesKt.deleteRecursively(cacheDir);
        } catch (Exception e) {
        }
        setContentView(R.layout.main_activity);

        // Set before the splash fragment is added, so code that reaches this activity through
        // SboxApplication.mainActivity, such as AppDialogActivity's Back handling, finds this
        // instance.
        SboxApplication.mainActivity = this;
        busyView = findViewById(R.id.busy_frame);
        backExitView = findViewById(R.id.backPressKeyView);
        notiView = findViewById(R.id.notiView);
        notiLabel = findViewById(R.id.notiLbl);
        notiView.setVisibility(View.GONE);
        backExitPending = false;
        backExitView.setVisibility(View.GONE);
        // Must run after busyView is assigned above, because setBusy uses it directly.
        this.setBusy(false);

        // Kept in a field so other code can reach the current splash fragment.
        mainFragment = new SplashFragment();
        FragmentManager manager = this.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.main_frame, mainFragment);
        transaction.commit();

        // Any result other than 0 (PERMISSION_GRANTED) leads to a request for both storage
        // permissions under code 100.
        if ((ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)) {
            if ((Build.VERSION.SDK_INT >= 33
                    || !TextUtils.equals("android.permission.POST_NOTIFICATIONS", "android.permission.WRITE_EXTERNAL_STORAGE"))
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            }
            ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
        }
    }

    public final int permissionRequestCode = 100;
    /**
     * Both entries are requested together in a single dialog.
     */
    public String[] permissions = new String[]{
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    //-----------------------------------------
    // showMainFragment
    //-----------------------------------------
    public final void showMainFragment() {
        // Replaces whatever is in main_frame with a new SplashFragment and points mainFragment at
        // it, so earlier references to the old fragment no longer match.
        mainFragment = new SplashFragment();
        FragmentManager manager = this.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        SplashFragment fragment = this.mainFragment;
        transaction.replace(R.id.main_frame, fragment);
        transaction.commit();
    }

    //-----------------------------------------
    // setBusy
    //-----------------------------------------
    public final void setBusy(boolean _loading) {
        if (_loading) {
            busyView.setVisibility(View.VISIBLE);
        } else {
            busyView.setVisibility(View.GONE);
        }
    }

    //---------------------------------------------------------
    // onDestroy
    //---------------------------------------------------------
    @Override
    public void onDestroy() {
        super.onDestroy();
        // 128 is FLAG_KEEP_SCREEN_ON, cleared to match the flag added in onCreate.
        this.getWindow().clearFlags(128);
    }

}
