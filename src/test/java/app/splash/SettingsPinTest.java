package app.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.dialog.PinCodeDialogFragment;
import app.sbox.leanback.trezorx.MainActivity;
import app.sbox.leanback.trezorx.R;
import app.sbox.leanback.trezorx.SboxApplication;
import app.sbox.leanback.trezorx.SettingsActivity;

import app.channels.ContentsManager;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StubServers;

/** The header's settings button asks for the PIN; only the stored PIN opens SettingsActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPinTest {
    static final int[] DIGITS = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4,
            R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};

    static void type(PinCodeDialogFragment dialog, String pin) {
        for (char c : pin.toCharArray()) {
            dialog.requireView().findViewById(DIGITS[c - '0']).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static PinCodeDialogFragment pinDialog(androidx.fragment.app.FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PinCodeDialogFragment) return (PinCodeDialogFragment) f;
        }
        return null;
    }

    @Test
    public void wrongPinKeepsSettingsClosedRightPinOpensThem() throws Exception {
        StubServers.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the refused device check ends on the activation screen; the main screen comes after it
        BehindTheCheck.await(() -> !(activity.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof SplashFragment));
        // the data load sits behind the licence check: begin at the main screen it leads to,
        // with a main menu of its own
        ArrayList<JSONObject> menus = new ArrayList<>();
        menus.add(new JSONObject("{\"title\":\"Home\",\"type\":\"home\"}"));
        ContentsManager.getInstance().setServerConfig(new JSONObject().put("fileName", "testportal").put("mainMenus", menus));
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_frame, new MainFragment()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(activity).getNextStartedActivity() != null) { } // the start's permission request
        activity.findViewById(R.id.mainSettingsView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PinCodeDialogFragment dialog = pinDialog(activity);
        assertNotNull(dialog);

        type(dialog, "1234");
        assertEquals(View.VISIBLE, dialog.requireView().findViewById(R.id.dialog_err_pn).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(dialog.isAdded());

        type(dialog, "0000");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        assertNull(pinDialog(activity));
    }
}
