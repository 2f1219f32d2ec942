package app.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.BaseCardView;

import app.channels.ContentsManager;
import app.dialog.MessageDialogFragment;
import app.sbox.leanback.trezorx.MainActivity;
import app.sbox.leanback.trezorx.R;
import app.sbox.leanback.trezorx.ui.ProfileFragment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StubServers;

/**
 * The profile picker, opened from the main screen (reached behind the licence check), with two more
 * profiles as the device check caches them from an earlier bmx.getProfile (made up here; the licence
 * server's replacement refuses): an expired one and a valid one.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilePickerTest {
    private MainActivity activity;

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private <T> T last(Class<T> type) {
        T found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) found = type.cast(f);
        return found;
    }

    /** Clicks the dialog's button at index, as OK on the remote does. */
    private static void press(MessageDialogFragment dialog, int index) {
        ((ViewGroup) dialog.requireView().findViewById(R.id.dialog_button_container)).getChildAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BaseCardView card(View root, String name) {
        return MainScreenFixture.find(root, BaseCardView.class,
                c -> c.getTag() instanceof JSONObject && name.equals(((JSONObject) c.getTag()).optString("profile_name")));
    }

    /** A profile as bmx.getProfile lists it and CheckDevCoroutine caches it. */
    private static void cache(JSONObject profile) throws Exception {
        ContentsManager cm = ContentsManager.getInstance();
        profile.put("type", "profile");
        cm.getPageInfo().put(profile.getString("second_key"), profile);
        cm.getChannelList().add(profile);
    }

    @Test
    public void expiredProfileIsGatedAndItsRemovalRefusedAValidOneIsSwitchedTo() throws Exception {
        try (BehindTheCheck load = new BehindTheCheck("127.0.0.1", BehindTheCheck.connector(StubServers.start().replace("http://", "")))) {
            activity = load.load();
            // The activation screen of the refused device check stays under the main screen here; a
            // device with cached profiles never shows it.
            ProfileFragment stale = last(ProfileFragment.class);
            if (stale != null) activity.getSupportFragmentManager().beginTransaction().remove(stale).commitNow();
            long now = System.currentTimeMillis() / 1000;
            cache(new JSONObject().put("second_key", "old").put("profile_name", "Old").put("expire_date", now - 3600)
                    .put("expire_msg", "Your plan has ended."));
            cache(new JSONObject().put("second_key", "new").put("profile_name", "New").put("expire_date", now + 365L * 24 * 3600)
                    .put("style", new JSONObject().put("sbgcolor", "#102030")));
            ContentsManager cm = ContentsManager.getInstance();

            // The profile button of the main screen opens the picker: two profile cards and the add card.
            activity.stepFragment.profileView.performClick();
            await(() -> last(ProfileFragment.class) != null && last(ProfileFragment.class).getView() != null
                    && card(last(ProfileFragment.class).gridView, "New") != null);
            ProfileFragment picker = last(ProfileFragment.class);
            assertEquals(3, picker.gridFragment.getRowAdapter().size());

            // The expired card shows its expire_msg and loads nothing.
            card(picker.gridView, "Old").performClick();
            await(() -> last(MessageDialogFragment.class) != null);
            MessageDialogFragment expired = last(MessageDialogFragment.class);
            assertEquals("Your plan has ended.", expired.description);
            press(expired, 0);
            assertEquals(BehindTheCheck.PROFILE, cm.getAppConfig().getString("lastProfileId"));

            // MENU on the expired card offers its removal; the licence server's replacement refuses it.
            picker.gridFragment.getViewHolder().getGridView().setSelectedPosition(0);
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
            await(() -> last(MessageDialogFragment.class) != null && last(MessageDialogFragment.class) != expired);
            MessageDialogFragment remove = last(MessageDialogFragment.class);
            assertEquals(activity.getString(R.string.msg_rm_profile), remove.description);
            press(remove, 0);
            await(() -> last(MessageDialogFragment.class) != null && last(MessageDialogFragment.class) != remove);
            assertEquals(activity.getString(R.string.err_mag_rm_profile), last(MessageDialogFragment.class).description);
            press(last(MessageDialogFragment.class), 0);
            assertEquals(2, cm.getChannelList().size());

            // The valid card switches: its id and style are saved and the main screen gives way to the load.
            card(picker.gridView, "New").performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("new", cm.getAppConfig().getString("lastProfileId"));
            assertEquals("#102030", cm.getAppConfig().getJSONObject("lastStyle").getString("sbgcolor"));
            assertFalse(activity.stepFragment.isAdded());
        }
    }
}
