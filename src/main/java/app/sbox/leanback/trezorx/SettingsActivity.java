/*
 * Hosts the settings screen, reports it to ContentsManager as the screen being watched, and shows
 * timed notices. It also watches for a left/right key sequence that flips the player debug flag.
 * dispatchKeyEvent builds keySequence from released left and right keys. When the sequence spells
 * "lrrllr", the "showDebugView" value in the app config is inverted and saved, and a toast names
 * the new state. The activity is registered in SboxApplication.settingsActivity from onCreate
 * until onDestroy, and both onStart and onResume send a screen-info JSON to setWatching.
 */
package app.sbox.leanback.trezorx;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.channels.ContentsManager;

import handlers.JsonObjectsKt;

import org.json.JSONObject;

public final class SettingsActivity extends FragmentActivity {

    @SuppressLint("RestrictedApi")
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        try {
            // Only key releases count, so each press adds one character rather than two.
            if (e.getAction() == KeyEvent.ACTION_UP) {
                switch (e.getKeyCode()) {
                    // A wrong start isn't dropped early; the sequence clears only on reaching six
                    // characters. For example, "r" followed by "lrrll" becomes "rlrrll", which
                    // does not match and is reset.
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        keySequence += "l";
                        if (keySequence.equals("lrrllr")) {
                            ContentsManager cm = ContentsManager.Companion.getInstance();
                            JSONObject appConfig = cm.getAppConfig();
                            // A missing or unreadable key counts as false, so the first match
                            // turns debugging on.
                            boolean showDebugView = false;

                            try {
                                showDebugView = appConfig.getBoolean("showDebugView");
                            } catch (Exception ignored) {
                            }

                            appConfig = cm.getAppConfig();
                            // Stores the inverted value; saveConfig on the next line persists the
                            // whole config.
                            appConfig.put("showDebugView", !showDebugView);
                            cm.saveConfig();
                            keySequence = "";
                            // The toast reports the new state: an old value of false shows the
                            // enable message.
                            if (!showDebugView) {
                                Toast.makeText(this.getApplicationContext(), (CharSequence) "Enable Player Debugging Mode", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(this.getApplicationContext(), (CharSequence) "Disable Player Debugging Mode", Toast.LENGTH_SHORT).show();
                            }
                        } else if (keySequence.length() >= 6) {
                            keySequence = "";
                        }
                        break;
                    // Mirrors the left branch, adding "r" instead of "l".
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        keySequence += "r";
                        if (keySequence.equals("lrrllr")) {
                            ContentsManager cm = ContentsManager.Companion.getInstance();
                            JSONObject appConfig = cm.getAppConfig();
                            boolean showDebugView = false;

                            try {
                                showDebugView = appConfig.getBoolean("showDebugView");
                            } catch (Exception ignored) {
                            }

                            appConfig = cm.getAppConfig();
                            appConfig.put("showDebugView", !showDebugView);
                            cm.saveConfig();
                            keySequence = "";
                            if (!showDebugView) {
                                Toast.makeText(this.getApplicationContext(), (CharSequence) "Enable Player Debugging Mode", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(this.getApplicationContext(), (CharSequence) "Disable Player Debugging Mode", Toast.LENGTH_SHORT).show();
                            }
                        } else if (keySequence.length() >= 6) {
                            keySequence = "";
                        }
                        break;
                    default:
                        // Any other released key, Back included, starts the sequence over.
                        keySequence = "";
                        break;
                }
            }
            // The event is still dispatched normally, so the sequence keys also move focus on
            // screen.
            return super.dispatchKeyEvent(e);
        } catch (Throwable thrown) {
            // sneakyThrow never returns, so any throwable from above reaches the caller unchanged;
            // the throw keyword here only satisfies the compiler.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Never holds more than six characters, because it is cleared at a match or at length six.
     */
    public String keySequence = "";

    //---------------------------------------------------------
    // onBackPressed
    //---------------------------------------------------------
    @Override
    public void onBackPressed() {
        // A visible notice is closed first, and Back stops there.
        if (notiView.getVisibility() == View.VISIBLE) {
            notiView.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    public View notiView;
    public TextView notiLabel;
    /**
     * A single Runnable instance lets removeCallbacks find and cancel a pending hide.
     */
    private final Runnable hideNoti = () -> notiView.setVisibility(View.GONE);

    /** Shows an operator notice for ten seconds, as the player does. Empty text is ignored. */
    public final void showNoti(String text) {
        if (text.isEmpty()) {
            return;
        }
        notiLabel.setText(text);
        notiView.setVisibility(View.VISIBLE);
        // Cancelling the pending hide restarts the timer. For example, a second notice 8 s after
        // the first stays for the full 10000 ms instead of vanishing after 2 s.
        notiView.removeCallbacks(hideNoti);
        notiView.postDelayed(hideNoti, 10000);
    }

    //---------------------------------------------------------
    // onCreate
    //---------------------------------------------------------
    @Override
    public void onCreate(Bundle _bundle) {
        super.onCreate(_bundle);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Registered before the layout is set, and cleared in onDestroy.
        SboxApplication.settingsActivity = this;

        setContentView(R.layout.settings_activity);
        notiView = findViewById(R.id.notiView);
        notiLabel = findViewById(R.id.notiLbl);
        notiView.setVisibility(View.GONE);

    }

    //---------------------------------------------------------
    // onResume
    //---------------------------------------------------------
    @Override
    public void onResume() {
        super.onResume();
        // Sent again on every resume, so returning from another screen re-reports this one.
        ContentsManager.Companion.getInstance().setWatching(buildScreenInfo());
    }

    //---------------------------------------------------------
    // onStart
    //---------------------------------------------------------
    @Override
    public void onStart() {
        super.onStart();
        ContentsManager.Companion.getInstance().setWatching(buildScreenInfo());
    }

    public final JSONObject buildScreenInfo() {
        // Yields {"screen":"settings","isBackground":...}. If reading the application state
        // throws, the object is returned without "isBackground".
        JSONObject obj = JsonObjectsKt.jsonOf("screen", "settings");
        try {
            SboxApplication app = SboxApplication.instance;
            obj.put("isBackground", app.getInitialized());
        } catch (Exception e) {
        }
        return obj;
    }

    //---------------------------------------------------------
    // onDestroy
    //---------------------------------------------------------
    @Override
    public void onDestroy() {
        // Cleared before super.onDestroy, so the static field stops pointing at this activity as
        // it is torn down.
        SboxApplication.settingsActivity = null;
        super.onDestroy();
        // 128 is FLAG_KEEP_SCREEN_ON, so this undoes the flag set in onCreate.
        this.getWindow().clearFlags(128);
    }

    // rethrows any throwable, checked ones included, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
