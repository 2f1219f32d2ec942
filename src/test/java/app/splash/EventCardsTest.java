package app.splash;

import static app.splash.BehindTheCheck.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.leanback.widget.BaseCardView;
import androidx.leanback.widget.HorizontalGridView;
import androidx.work.impl.WorkManagerImpl;

import app.channels.PlaylistController;
import app.sbox.leanback.trezorx.MainActivity;
import app.sbox.leanback.trezorx.PlayerActivity;
import app.sbox.leanback.trezorx.manager.AlarmManager;
import app.sbox.leanback.trezorx.ui.RowBrowseFragment;

import com.synedor.leanback.cards.presenters.SboxEventBSubCardPresenter;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.StubServers;

/**
 * Event cards of a sports (world_soccer) menu, from the Omni replacement with a data file of the test's
 * own (setting sbox.omni.data): an upcoming event toggles its reminder, one with two addresses offers
 * the chooser and plays the chosen one.
 */
@RunWith(RobolectricTestRunner.class)
public class EventCardsTest {
    /** The rows of the menu entry shown in the main screen's content pane. */
    private static RowBrowseFragment.ContentRowsFragment shownRows(MainActivity activity) {
        androidx.fragment.app.Fragment pane = activity.getSupportFragmentManager().findFragmentById(app.sbox.leanback.trezorx.R.id.mainViewLay);
        Object rows = pane instanceof RowBrowseFragment ? ((RowBrowseFragment) pane).getCurrentFragment() : null;
        return rows instanceof RowBrowseFragment.ContentRowsFragment ? (RowBrowseFragment.ContentRowsFragment) rows : null;
    }

    private static BaseCardView card(View root, String label) {
        return MainScreenFixture.find(root, BaseCardView.class,
                c -> c.getTag() instanceof JSONObject && label.equals(((JSONObject) c.getTag()).optString("label")));
    }

    @Test
    public void upcomingEventTogglesItsReminderAndTwoAddressesOfferTheChooser() throws Exception {
        // Reminders and WorkManager are process-wide; start them on this test's application.
        Field f = AlarmManager.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field w = WorkManagerImpl.class.getDeclaredField(name);
            w.setAccessible(true);
            w.set(null, null);
        }
        long now = System.currentTimeMillis() / 1000;
        JSONArray events = new JSONArray()
                .put(new JSONObject().put("label", "Later Match").put("startTS", String.valueOf(now + 7200))
                        .put("event_league", "Cup").put("url", "omniiptv://t/play/later"))
                .put(new JSONObject().put("label", "Twin Match").put("startTS", String.valueOf(now + 7200))
                        .put("event_league", "Cup").put("url", "omniiptv://t/play/twin"))
                .put(new JSONObject().put("label", "Live Match").put("startTS", String.valueOf(now - 600))
                        .put("event_league", "Cup").put("urls", new JSONArray()
                                .put(new JSONObject().put("name", "Main feed").put("url", "omniiptv://t/play/main"))
                                .put(new JSONObject().put("name", "Backup feed").put("url", "omniiptv://t/play/backup"))));
        // further along the row, past the cards first drawn: events without team icons, then one with them
        for (int i = 1; i <= 3; i++) {
            events.put(new JSONObject().put("label", "Round " + i).put("startTS", String.valueOf(now + 7200 + i * 600))
                    .put("event_league", "Cup").put("url", "omniiptv://t/play/round" + i));
        }
        events.put(new JSONObject().put("label", "Derby").put("startTS", String.valueOf(now + 14400)).put("event_league", "Cup")
                .put("team1Icon", "http://127.0.0.1:1/home.png").put("team2Icon", "http://127.0.0.1:1/away.png")
                .put("url", "omniiptv://t/play/derby"));
        File data = File.createTempFile("omni", ".json");
        Files.write(data.toPath(), new JSONObject().put("urlLists", new JSONObject()).put("directories", new JSONObject()
                .put("omniiptv://t/events", new JSONObject().put("items", events))).toString().getBytes(StandardCharsets.UTF_8));

        JSONObject connector = BehindTheCheck.connector(StubServers.start().replace("http://", ""));
        connector.getJSONArray("mainMenu").put(new JSONObject().put("type", "world_soccer").put("name", "Sports")
                .put("plugin_id", "ws1").put("url", "omniiptv://t/events"));
        System.setProperty("sbox.omni.data", data.getPath());
        try (BehindTheCheck load = new BehindTheCheck("127.0.0.1", connector)) {
            MainActivity activity = load.load();
            while (shadowOf(activity).getNextStartedActivity() != null) {
                // the start's own permission request
            }
            ListView menu = activity.stepFragment.mainList;
            menu.setSelection(3);
            menu.performItemClick(menu.getChildAt(3), 3, 3);
            await(() -> shownRows(activity) != null && card(shownRows(activity).getView(), "Live Match") != null);
            RowBrowseFragment.ContentRowsFragment rows = shownRows(activity);
            // RIGHT along the row to the upcoming event (sorted after the running one).
            HorizontalGridView row = MainScreenFixture.find(rows.getView(), HorizontalGridView.class, g -> true);
            row.setSelectedPosition(1);
            await(() -> card(rows.getView(), "Later Match") != null);

            // The upcoming event: a click sets its reminder, the next click takes it away; nothing plays.
            // Another event at the same start keeps a reminder of its own.
            BaseCardView later = card(rows.getView(), "Later Match");
            JSONObject laterEvent = (JSONObject) later.getTag();
            later.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(AlarmManager.getInstance().isScheduled(laterEvent));
            row.setSelectedPosition(2);
            await(() -> card(rows.getView(), "Twin Match") != null);
            assertFalse(AlarmManager.getInstance().isScheduled((JSONObject) card(rows.getView(), "Twin Match").getTag()));
            row.setSelectedPosition(1);
            await(() -> card(rows.getView(), "Later Match") != null);
            card(rows.getView(), "Later Match").performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(AlarmManager.getInstance().isScheduled(laterEvent));
            assertEquals(null, shadowOf(activity).getNextStartedActivity());

            // A card view reused further along the row shows the team icons of the event that has them.
            for (int i = 3; i <= 6; i++) {
                row.setSelectedPosition(i);
                shadowOf(Looper.getMainLooper()).idle();
            }
            await(() -> card(rows.getView(), "Derby") != null);
            BaseCardView derby = card(rows.getView(), "Derby");
            assertEquals(View.VISIBLE, derby.findViewById(app.sbox.leanback.trezorx.R.id.team1Img).getVisibility());
            assertEquals(View.VISIBLE, derby.findViewById(app.sbox.leanback.trezorx.R.id.team2Img).getVisibility());

            // The running event with two addresses: the chooser lists them and plays the one picked.
            row.setSelectedPosition(0);
            await(() -> card(rows.getView(), "Live Match") != null);
            // RIGHT from the menu moves the focus into the rows, onto the selected card.
            menu.requestFocus();
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
            shadowOf(Looper.getMainLooper()).idle();
            BaseCardView live = card(rows.getView(), "Live Match");
            assertTrue(live.hasFocus());
            // Robolectric answers getCurrentFocus from its shadow; hand it the focused view, as the window would.
            shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
            live.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            PopupMenu chooser = ShadowPopupMenu.getLatestPopupMenu();
            assertNotNull(chooser);
            assertEquals(2, chooser.getMenu().size());
            assertEquals("Backup feed", chooser.getMenu().getItem(1).getTitle().toString());
            shadowOf(chooser).getOnMenuItemClickListener().onMenuItemClick(chooser.getMenu().getItem(1));
            Intent play = shadowOf(activity).getNextStartedActivity();
            assertNotNull(play);
            assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
            assertEquals("omniiptv://t/play/backup",
                    ((JSONObject) PlaylistController.getInstance().getItems().get(0)).getString("url"));
        } finally {
            System.clearProperty("sbox.omni.data");
            data.delete();
        }
    }

    @Test
    public void aReusedSubCardShowsTheLeagueAndHidesTheTeamIconOfTheEventBoundLast() throws Exception {
        SboxEventBSubCardPresenter presenter = new SboxEventBSubCardPresenter(RuntimeEnvironment.getApplication(), null);
        BaseCardView view = presenter.createCardView();
        presenter.bindCard(new JSONObject().put("label", "Final")
                .put("team1", new JSONObject().put("icon", "http://127.0.0.1:1/home.png")), view);
        presenter.bindCard(new JSONObject().put("label", "Semi").put("rem", "Cup"), view);
        assertEquals(View.VISIBLE, view.findViewById(app.sbox.leanback.trezorx.R.id.evtLeagueLbl).getVisibility());
        assertEquals(View.GONE, view.findViewById(app.sbox.leanback.trezorx.R.id.team1Img).getVisibility());
    }
}
