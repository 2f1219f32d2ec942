package app.sbox.leanback.trezorx;

import static app.sbox.leanback.trezorx.PlayerTestData.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.work.impl.WorkManagerImpl;

import app.channels.ChannelCatalog;
import app.channels.ContentsManager;
import app.channels.EpgRepository;
import app.sbox.leanback.trezorx.guide.ProgramItemView;
import app.sbox.leanback.trezorx.guide.TimelineRow;
import app.sbox.leanback.trezorx.manager.AlarmManager;

import epg.GenreRepository;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The programme guide (epg.ProgramGuide) as the live player opens it on the menu key, on the channels
 * and EPG of the Xtream replacement (standin.XtreamServer), got behind the licence check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class ProgramGuideTest {
    private PlayerTestData data;
    private ActivityController<PlayerActivity> controller;

    @Before
    public void load() throws Exception {
        data = new PlayerTestData();
        MainActivity main = data.load();
        // The EPG loop has fetched channel 101's programmes.
        await(() -> EpgRepository.Companion.getInstance().getProgramsAfter("101", System.currentTimeMillis()).size() >= 2);
        // The player comes on top, where the menu screen no longer lays out: its list's focus
        // listener posts a relayout on every focus change, which idling Robolectric would run forever.
        main.getWindowManager().removeViewImmediate(main.getWindow().getDecorView());
    }

    @After
    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
        data.close();
    }

    /** The live player on a channel click's intent (isLive, chId); the menu key once its overlay has gone. */
    private PlayerActivity openGuide(String chId) throws Exception {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), PlayerActivity.class)
                .putExtra("isLive", true).putExtra("chId", chId);
        // A remote control, not a touch screen: focus goes where the guide puts it.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        PlayerActivity activity = controller.get();
        await(() -> !activity.getLiveControlFragment().isShowing());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        // Shown once the rows are built and a programme has focus.
        View guide = activity.findViewById(R.id.program_guide);
        await(() -> guide.findFocus() instanceof ProgramItemView);
        return activity;
    }

    private static void collect(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v) && v.isShown()) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    /** The shown texts of the TextViews with [id] (0: of every ProgramItemView) under [root]. */
    private static List<String> texts(View root, int id) {
        List<View> views = new ArrayList<>();
        collect(root, id == 0 ? ProgramItemView.class : TextView.class, views);
        List<String> out = new ArrayList<>();
        for (View v : views) {
            if (id == 0 || v.getId() == id) out.add(((TextView) v).getText().toString());
        }
        return out;
    }

    private static View shown(View root, Class<?> type, String text) {
        List<View> views = new ArrayList<>();
        collect(root, type, views);
        for (View v : views) {
            if (((TextView) v).getText().toString().equals(text)) return v;
        }
        throw new AssertionError(text + " not shown");
    }

    @Test
    public void menuKeyOpensTheGuideOnThePlayingChannelsGenre() throws Exception {
        PlayerActivity player = openGuide("101");
        View guide = player.findViewById(R.id.program_guide);
        assertTrue(player.epgHelper.isShowing());
        // The genre of the playing channel (News; channel 103 is in News and Sports).
        assertEquals(Arrays.asList("Demo News One", "Demo News Two", "Demo Sports Arena"), texts(guide, R.id.program_guide_channel_name));
        // Channel 101's programme on the air and the next one; 102 has no EPG.
        assertTrue(texts(guide, 0).containsAll(Arrays.asList("Market Report", "Evening Headlines", "No information")));
        // The programme on the air has focus and shows in its row's detail, beside the now indicator.
        assertEquals("Market Report", ((TextView) guide.findFocus()).getText().toString());
        assertEquals(Arrays.asList("Market Report"), texts(guide, R.id.program_guide_detail_title));
        assertTrue(player.findViewById(R.id.current_time_indicator).isShown());
        assertTrue(shown(guide, ProgramItemView.class, "Evening Headlines").requestFocus());
        assertEquals(Arrays.asList("Evening Headlines"), texts(guide, R.id.program_guide_detail_title));
        assertEquals(Arrays.asList("The news of the evening."), texts(guide, R.id.program_guide_detail_description));

        // Moving right (to Night Talk, or in an hour's first minute, when the grid starts half an hour
        // earlier, to the end of Evening Headlines) scrolls the time window and the timeline with it,
        // so that the focused programme is in view.
        View next = guide.findFocus().focusSearch(View.FOCUS_RIGHT);
        assertTrue(next instanceof ProgramItemView && next.requestFocus());
        GenreRepository repo = GenreRepository.getInstance();
        long perHour = player.getResources().getDimensionPixelSize(R.dimen.program_guide_table_width_per_hour);
        TimelineRow timeline = player.findViewById(R.id.time_row);
        await(() -> timeline.getScrollOffset() == (repo.getVisibleStartTime() - repo.getStartTime()) * perHour / 3600000L);
        assertTrue(next.getGlobalVisibleRect(new Rect()));

        // Full mode: the side panel is hidden and the table starts at the left.
        View table = player.findViewById(R.id.program_guide_table);
        await(() -> table.getTranslationX() == 0f);

        // Choosing a genre in the side panel (partial mode: the table moves aside) narrows the rows.
        assertTrue(shown(player.findViewById(R.id.program_guide_side_panel), TextView.class, "Sports").requestFocus());
        float panel = player.getResources().getDimension(R.dimen.program_guide_side_panel_width);
        await(() -> table.getTranslationX() == panel);
        await(() -> texts(guide, R.id.program_guide_channel_name).equals(Arrays.asList("Demo Sports Arena", "Demo Goal Channel")));
        // Back in the table, full mode again.
        assertTrue(shown(guide, ProgramItemView.class, "No information").requestFocus());
        await(() -> table.getTranslationX() == 0f);

        // Back closes the guide.
        player.onBackPressed();
        await(() -> guide.getVisibility() == View.GONE);
    }

    @Test
    public void programmeCellsTakeClicksAndTheMenuKey() throws Exception {
        PlayerActivity player = openGuide("102");
        View guide = player.findViewById(R.id.program_guide);
        // Reminders go through WorkManager, which (as AlarmManagerTest does) starts on this test's application.
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field w = WorkManagerImpl.class.getDeclaredField(name);
            w.setAccessible(true);
            w.set(null, null);
        }
        AlarmManager alarms = AlarmManager.getInstance();

        // A programme that has not started: the first click sets a reminder, the second drops it.
        ProgramItemView later = (ProgramItemView) shown(guide, ProgramItemView.class, "Evening Headlines");
        later.performClick();
        assertTrue(alarms.isScheduled(later.getEntry().getProgram()));
        assertEquals("\u23F0 Evening Headlines", later.getText().toString());
        later.performClick();
        assertFalse(alarms.isScheduled(later.getEntry().getProgram()));
        assertEquals("Evening Headlines", later.getText().toString());

        // The menu key on a cell opens its channel's menu, whose items act on the channel.
        View onAir = shown(guide, ProgramItemView.class, "Market Report");
        onAir.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getMenu().size(); i++) items.add(menu.getMenu().getItem(i).getTitle().toString());
        assertEquals(Arrays.asList("Catch-up", "Watch now", "Add to favourites", "Lock"), items);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(2));
        assertTrue(ContentsManager.Companion.getInstance().isFavorite(ChannelCatalog.Companion.getInstance().getChannelsById().getJSONObject("101")));

        // The programme on the air: its channel plays and the guide closes.
        onAir.performClick();
        await(() -> !player.epgHelper.isShowing());
        String live101 = data.stubs + "/xtream/live/demo/secret/101.ts";
        await(() -> player.player != null && player.player.getCurrentMediaItem() != null
                && player.player.getCurrentMediaItem().localConfiguration.uri.toString().equals(live101));
    }
}
