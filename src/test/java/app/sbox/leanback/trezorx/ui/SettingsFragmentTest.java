package app.sbox.leanback.trezorx.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import app.channels.ChannelCatalog;
import app.channels.ContentsManager;
import app.channels2.GroupAdapter;
import app.dialog.MessageDialogFragment;
import app.dialog.PinCodeDialogFragment;
import app.portal.PortalProvider;
import app.sbox.leanback.trezorx.R;
import app.sbox.leanback.trezorx.SboxApplication;
import app.sbox.leanback.trezorx.SettingsActivity;
import app.splash.GroupSetFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StubServers;

/** The settings rows of SettingsActivity: the PIN change and the channel-group filter. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    static final int[] DIGITS = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4,
            R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};

    static void idle() {
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static void type(PinCodeDialogFragment dialog, String pin) {
        for (char c : pin.toCharArray()) {
            dialog.requireView().findViewById(DIGITS[c - '0']).performClick();
        }
        idle();
    }

    static <T> T shown(SettingsActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    static SettingsFragment.PrefFragment screen(SettingsActivity activity) {
        SettingsFragment settings = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.settingsFragment);
        return (SettingsFragment.PrefFragment) settings.getChildFragmentManager().findFragmentById(android.R.id.widget_frame);
    }

    @Test
    public void newPinReplacesTheOld() throws Exception {
        StubServers.start();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        screen(activity).findPreference("prefs_parental_control").performClick();
        idle();
        ((ListPreference) screen(activity).findPreference("prefs_parental_control_check_pin")).setValue("none");
        screen(activity).findPreference("prefs_parental_control_pincode").performClick();
        idle();
        PinCodeDialogFragment change = shown(activity, PinCodeDialogFragment.class);
        assertTrue(change.changingPin);
        type(change, "0000");
        type(change, "2468");
        type(change, "2468");
        assertEquals("2468", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("prefs_parental_control_pincode", null));
        // only the PIN changed: the other settings stay
        assertEquals("none", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("prefs_parental_control_check_pin", null));

        List<Boolean> results = new ArrayList<>();
        PinCodeDialogFragment.PinCodeGate.request(activity.getSupportFragmentManager(), results::add, true);
        idle();
        PinCodeDialogFragment check = shown(activity, PinCodeDialogFragment.class);
        type(check, "0000");
        assertTrue(results.isEmpty());
        type(check, "2468");
        assertEquals(List.of(true), results);
    }

    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static File portal() throws Exception {
        StubServers.start();
        // the data load sits behind the licence check: hand the catalogue a portal reply of its own
        File dir = new File(SboxApplication.getAppContext().getFilesDir(), "Server/testportal");
        write(new File(dir, "tvGenre.dat"), "{\"js\":[{\"id\":\"News\",\"title\":\"News\"},{\"id\":\"Sports\",\"title\":\"Sports\"}]}");
        write(new File(dir, "tvChannels.dat"), "{\"js\":{\"data\":["
                + "{\"id\":\"1\",\"name\":\"News One\",\"tv_genre_id\":\"News\",\"cmd\":\"http://portal.test/1\"},"
                + "{\"id\":\"2\",\"name\":\"News Two\",\"tv_genre_id\":\"News\",\"cmd\":\"http://portal.test/2\"},"
                + "{\"id\":\"3\",\"name\":\"Match Day\",\"tv_genre_id\":\"Sports\",\"cmd\":\"http://portal.test/3\"}]}}");
        ContentsManager contents = ContentsManager.getInstance();
        contents.setServerConfig(new JSONObject("{\"fileName\":\"testportal\",\"urlbase\":\"http://portal.test\"}"));
        contents.setPortalProvider(new PortalProvider());
        contents.setGroupFilterMap(new JSONObject());
        // the catalogue is process-wide: drop what an earlier test loaded, so these replies are read
        ChannelCatalog.getInstance().set_channelSource(new ArrayList<>());
        assertTrue(ChannelCatalog.getInstance().loadChannels(false));
        assertEquals(3, ChannelCatalog.getInstance().getChannels().size());
        return dir;
    }

    @Test
    public void groupFilterHidesTheOtherGroupsChannels() throws Exception {
        File dir = portal();
        ContentsManager contents = ContentsManager.getInstance();
        ChannelCatalog catalog = ChannelCatalog.getInstance();

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        screen(activity).findPreference("prefs_ch_group_filter").performClick();
        idle();
        GroupSetFragment filter = shown(activity, GroupSetFragment.class);
        assertNotNull(filter);
        RecyclerView rows = filter.getRecyclerView();
        idle();
        // untick Sports, keep News
        int sports = catalog.getGroupNames().indexOf("Sports");
        rows.findViewHolderForAdapterPosition(sports).itemView.performClick();
        filter.requireView().findViewById(R.id.submitBtn).performClick();
        idle();

        assertFalse(filter.isAdded());
        assertEquals(2, catalog.getChannels().size());
        for (JSONObject c : catalog.getChannels()) assertEquals("News", c.getString("groupId"));
        assertFalse(contents.getGroupFilterMap().getBoolean("sports"));
        String saved = new String(Files.readAllBytes(new File(dir.getParentFile(), "testportal.dat").toPath()), StandardCharsets.UTF_8);
        assertFalse(new JSONObject(saved).getJSONObject("chGroupFilterMap").getBoolean("sports"));
    }

    @Test
    public void noGroupSelectedKeepsTheFilterAndSaysSo() throws Exception {
        File dir = portal();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        screen(activity).findPreference("prefs_ch_group_filter").performClick();
        idle();
        GroupSetFragment filter = shown(activity, GroupSetFragment.class);
        filter.requireView().findViewById(R.id.unSelAllBtn).performClick();
        filter.requireView().findViewById(R.id.submitBtn).performClick();
        idle();

        assertTrue(filter.isAdded());
        assertNotNull(shown(activity, MessageDialogFragment.class));
        assertEquals(3, ChannelCatalog.getInstance().getChannels().size());
        assertTrue(ContentsManager.getInstance().getGroupFilterMap().getBoolean("sports"));
        assertFalse(new File(dir.getParentFile(), "testportal.dat").exists());
    }

    @Test
    public void unselectAllThenSelectAllSetsGroupsOffScreenToo() throws Exception {
        File dir = portal();
        // more groups than the dialog shows at once
        StringBuilder genres = new StringBuilder(), channels = new StringBuilder();
        for (int i = 0; i < 150; i++) {
            genres.append(i == 0 ? "" : ",").append("{\"id\":\"G").append(i).append("\",\"title\":\"Group ").append(i).append("\"}");
            channels.append(i == 0 ? "" : ",").append("{\"id\":\"").append(i).append("\",\"name\":\"Channel ").append(i)
                    .append("\",\"tv_genre_id\":\"G").append(i).append("\",\"cmd\":\"http://portal.test/").append(i).append("\"}");
        }
        write(new File(dir, "tvGenre.dat"), "{\"js\":[" + genres + "]}");
        write(new File(dir, "tvChannels.dat"), "{\"js\":{\"data\":[" + channels + "]}}");
        ChannelCatalog.getInstance().set_channelSource(new ArrayList<>());
        assertTrue(ChannelCatalog.getInstance().loadChannels(false));

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        screen(activity).findPreference("prefs_ch_group_filter").performClick();
        idle();
        GroupSetFragment filter = shown(activity, GroupSetFragment.class);
        GroupAdapter groups = (GroupAdapter) filter.getRecyclerView().getAdapter();
        filter.requireView().findViewById(R.id.unSelAllBtn).performClick();
        idle();
        filter.requireView().findViewById(R.id.selAllBtn).performClick();
        idle();

        assertTrue(filter.isAdded());
        assertEquals(150, groups.groups.size());
        for (String group : groups.groups) assertTrue(groups.settings.getBoolean(group.toLowerCase()));
    }

    @Test
    public void groupFilterIsShownAgainWhenTheSettingsAreRecreated() throws Exception {
        portal();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        idle();
        screen(controller.get()).findPreference("prefs_ch_group_filter").performClick();
        idle();
        controller.recreate();
        idle();

        GroupSetFragment filter = shown(controller.get(), GroupSetFragment.class);
        assertNotNull(filter);
        assertEquals(List.of("News", "Sports"), ((GroupAdapter) filter.getRecyclerView().getAdapter()).groups);
    }

    @Test
    public void onceAsksForThePinUntilItWasEnteredOnce() throws Exception {
        StubServers.start();
        PinCodeDialogFragment.pinVerified = false; // a fresh process
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        screen(activity).findPreference("prefs_parental_control").performClick();
        idle();
        ((ListPreference) screen(activity).findPreference("prefs_parental_control_check_pin")).setValue("once");

        List<Boolean> results = new ArrayList<>();
        PinCodeDialogFragment.PinCodeGate.request(activity.getSupportFragmentManager(), results::add, false);
        idle();
        type(shown(activity, PinCodeDialogFragment.class), "0000");
        assertEquals(List.of(true), results);
        assertNull(shown(activity, PinCodeDialogFragment.class));
        PinCodeDialogFragment.PinCodeGate.request(activity.getSupportFragmentManager(), results::add, false);
        idle();
        assertNull(shown(activity, PinCodeDialogFragment.class));
        assertEquals(List.of(true, true), results);
    }
}
