package app.sbox.leanback.trezorx.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import app.channels.ContentsManager;
import app.dialog.MessageDialogFragment;
import app.sbox.leanback.trezorx.MainActivity;
import app.sbox.leanback.trezorx.R;
import app.sbox.leanback.trezorx.Remote;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StubServers;

/** The device check, refused by the licence server's replacement, ends on the activation screen. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    private MainActivity start() throws Exception {
        StubServers.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setClassName("app.sbox.leanback.trezorx", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        run(8);
        return activity;
    }

    private static void run(double seconds) throws InterruptedException {
        for (long waited = 0; waited < seconds * 1000; waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private static <T> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            T inner = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    private static String submitCode(MainActivity activity, String code) throws Exception {
        EditText edit = activity.findViewById(R.id.codeEdit);
        edit.setText(code);
        activity.findViewById(R.id.okBtn).performClick();
        run(3);
        MessageDialogFragment dialog = find(activity.getSupportFragmentManager(), MessageDialogFragment.class);
        assertNotNull("no error dialog", dialog);
        return dialog.description;
    }

    @Test
    public void deviceCheckEndsOnTheActivationScreen() throws Exception {
        MainActivity activity = start();
        assertNotNull(find(activity.getSupportFragmentManager(), ProfileFragment.class));
    }

    @Test
    public void typedCodeIsRefusedWithTheErrorDialog() throws Exception {
        MainActivity activity = start();
        assertEquals(activity.getString(R.string.err_msg_active_code), submitCode(activity, "1234"));
    }

    @Test
    public void emptyCodeGetsItsOwnMessage() throws Exception {
        MainActivity activity = start();
        assertEquals(activity.getString(R.string.err_msg_not_input_active_code), submitCode(activity, ""));
    }

    @Test
    public void savedCodeIsPickedFromTheHistoryListWithTheRemote() throws Exception {
        // Two codes used on this box before (the config's codeMap); the list shows them by name.
        ContentsManager.Companion.getInstance().getAppConfig().put("codeMap", new JSONObject()
                .put("a", new JSONObject().put("code", "abc123").put("name", "Home"))
                .put("b", new JSONObject().put("code", "xyz789").put("name", "Office")));
        try {
            MainActivity activity = start();
            // DOWN to the tab, DOWN to the field, RIGHT to Clear, RIGHT to History, OK opens the list, DOWN to "Office", OK picks it.
            for (int key : new int[] {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT,
                    KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER}) {
                Remote.press(activity, key);
                run(0.5);
            }
            assertEquals("XYZ789", ((EditText) activity.findViewById(R.id.codeEdit)).getText().toString());
            assertEquals(View.GONE, activity.findViewById(R.id.codeGroupView).getVisibility());
        } finally {
            ContentsManager.Companion.getInstance().getAppConfig().remove("codeMap");
        }
    }

    @Test
    public void qrTabShowsTheRefusalWithItsRetry() throws Exception {
        MainActivity activity = start();
        ViewPager2 pager = activity.findViewById(R.id.profileViewPager);
        pager.setCurrentItem(1, false);
        run(3);
        ProfileFragment.InputQrCodeViewFragment qr = find(activity.getSupportFragmentManager(), ProfileFragment.InputQrCodeViewFragment.class);
        assertNotNull(qr);
        assertEquals(View.VISIBLE, qr.errRootView.getVisibility());
        assertEquals(View.GONE, qr.rootView.getVisibility());
        assertTrue(qr.getView().findViewById(R.id.retryBtn).performClick());
        run(2);
        assertEquals(View.VISIBLE, qr.errRootView.getVisibility());
    }
}
