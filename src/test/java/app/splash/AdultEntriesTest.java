package app.splash;

import static app.splash.BehindTheCheck.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.channels.ContentsManager;
import app.dialog.PinCodeDialogFragment;
import app.sbox.leanback.trezorx.MainActivity;
import app.sbox.leanback.trezorx.R;
import app.sbox.leanback.trezorx.ui.RowBrowseFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StubServers;

/** A connector menu marked adult stays hidden until LEFT is released three times, and opens only with the PIN. */
@RunWith(RobolectricTestRunner.class)
public class AdultEntriesTest {
    private static void left(MainActivity activity, int times) {
        for (int i = 0; i < times; i++) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The rows of the menu entry shown in the main screen's content pane. */
    private static RowBrowseFragment.ContentRowsFragment shownRows(MainActivity activity) {
        androidx.fragment.app.Fragment pane = activity.getSupportFragmentManager().findFragmentById(app.sbox.leanback.trezorx.R.id.mainViewLay);
        Object rows = pane instanceof RowBrowseFragment ? ((RowBrowseFragment) pane).getCurrentFragment() : null;
        return rows instanceof RowBrowseFragment.ContentRowsFragment ? (RowBrowseFragment.ContentRowsFragment) rows : null;
    }

    private static PinCodeDialogFragment pinDialog(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PinCodeDialogFragment) return (PinCodeDialogFragment) f;
        }
        return null;
    }

    @Test
    public void leftThreeTimesShowsTheAdultEntryWhichAsksForThePin() throws Exception {
        JSONObject connector = BehindTheCheck.connector(StubServers.start().replace("http://", ""));
        connector.getJSONArray("mainMenu").getJSONObject(2).put("adult", true);
        try (BehindTheCheck load = new BehindTheCheck("127.0.0.1", connector)) {
            MainActivity activity = load.load();
            ListView menu = activity.stepFragment.mainList;
            assertEquals(2, menu.getAdapter().getCount());

            menu.requestFocus();
            left(activity, 2);
            assertEquals(2, menu.getAdapter().getCount());
            left(activity, 1);
            assertEquals(3, menu.getAdapter().getCount());
            assertEquals("Series", ((JSONObject) menu.getAdapter().getItem(2)).getString("title"));

            // The adult entry opens only after the PIN (0000 as shipped).
            menu.setSelection(2);
            menu.performItemClick(menu.getChildAt(2), 2, 2);
            shadowOf(Looper.getMainLooper()).idle();
            PinCodeDialogFragment dialog = pinDialog(activity);
            assertNotNull(dialog);
            for (int i = 0; i < 4; i++) dialog.requireView().findViewById(R.id.btn0).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(pinDialog(activity));
            await(() -> {
                RowBrowseFragment.ContentRowsFragment rows = shownRows(activity);
                return rows != null && rows.getContents().optString("title").equals("Series");
            });
        } finally {
            // The switch lives in the process-wide ContentsManager; hide the entries again for later tests.
            ContentsManager.getInstance().setLoaded(false);
        }
    }
}
