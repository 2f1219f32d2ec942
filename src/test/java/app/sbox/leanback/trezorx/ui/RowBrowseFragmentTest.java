package app.sbox.leanback.trezorx.ui;

import static app.splash.MainScreenFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.BaseCardView;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;

import app.addons.YTSearchAddon;
import app.channels.ContentsManager;
import app.channels.PlaylistController;
import app.sbox.leanback.trezorx.MainActivity;
import app.sbox.leanback.trezorx.PlayerActivity;
import app.sbox.leanback.trezorx.R;
import app.sbox.leanback.trezorx.Remote;
import app.sbox.leanback.trezorx.SboxApplication;
import app.splash.BehindTheCheck;
import app.splash.MainFragment;
import app.splash.MainScreenFixture;
import app.vod.xtream.RecentContents;

import com.synedor.leanback.cards.CardListRow;
import com.synedor.leanback.cards.presenters.SboxIconCardPresenter;
import com.synedor.leanback.cards.presenters.SboxPosterCardPresenter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StubServers;
import standin.YoutubeServer;

import static org.robolectric.Shadows.shadowOf;

/** Browsing from a menu entry's rows: folders, the detail screen, favourites and history. */
@RunWith(RobolectricTestRunner.class)
public class RowBrowseFragmentTest {
    private final MainScreenFixture app = new MainScreenFixture();
    private MainActivity activity;

    @After
    public void stop() {
        app.stop();
    }

    private RowBrowseFragment.ContentRowsFragment rows() {
        Fragment pane = activity.getSupportFragmentManager().findFragmentById(R.id.mainViewLay);
        return pane instanceof RowBrowseFragment && ((RowBrowseFragment) pane).getCurrentFragment() instanceof RowBrowseFragment.ContentRowsFragment
                ? (RowBrowseFragment.ContentRowsFragment) ((RowBrowseFragment) pane).getCurrentFragment() : null;
    }

    private RowBrowseFragment.ContentGridFragment grid() {
        Fragment pane = activity.getSupportFragmentManager().findFragmentById(R.id.mainViewLay);
        return pane instanceof RowBrowseFragment && ((RowBrowseFragment) pane).getCurrentFragment() instanceof RowBrowseFragment.ContentGridFragment
                ? (RowBrowseFragment.ContentGridFragment) ((RowBrowseFragment) pane).getCurrentFragment() : null;
    }

    private static CardListRow row(RowBrowseFragment.ContentRowsFragment rows, String title) {
        return row(rows.getRowsAdapter(), title);
    }

    private static CardListRow row(ArrayObjectAdapter rows, String title) {
        for (int i = 0; i < rows.size(); i++) {
            CardListRow row = (CardListRow) rows.get(i);
            if (title.equals(row.getHeaderItem().getName())) return row;
        }
        return null;
    }

    private static List<String> names(CardListRow row) {
        List<String> out = new ArrayList<>();
        ArrayObjectAdapter adapter = (ArrayObjectAdapter) row.getAdapter();
        for (int i = 0; i < adapter.size(); i++) out.add(((JSONObject) adapter.get(i)).optString("name"));
        return out;
    }

    /** Opens a menu entry, waits until its rows hold the row rowTitle with the card named card, and scrolls to that card. */
    private RowBrowseFragment.ContentRowsFragment open(int menu, String rowTitle, String card) throws Exception {
        activity = app.start();
        app.openMenu(menu);
        await(() -> rows() != null && row(rows(), rowTitle) != null && names(row(rows(), rowTitle)).contains(card),
                () -> rows() == null ? "no rows" : String.valueOf(rows().getRowsAdapter().size()));
        RowBrowseFragment.ContentRowsFragment rows = rows();
        CardListRow row = row(rows, rowTitle);
        int index = rows.getRowsAdapter().indexOf(row);
        rows.setSelectedPosition(index);
        MainScreenFixture.idle();
        ((ListRowPresenter.ViewHolder) rows.getRowViewHolder(index)).getGridView().setSelectedPosition(names(row).indexOf(card));
        await(() -> card(rows.getView(), card) != null);
        return rows;
    }

    private static BaseCardView card(View root, String name) {
        return MainScreenFixture.find(root, BaseCardView.class,
                c -> c.getTag() instanceof JSONObject && name.equals(((JSONObject) c.getTag()).optString("name")));
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    /** Starts the app and opens Movies; DOWN from Categories to Drama's first movie, OK opens its detail. */
    private void openDramasFirstDetailWithKeys() throws Exception {
        activity = app.start();
        app.openMenu(MainScreenFixture.MOVIES);
        await(() -> rows() != null && row(rows(), "Drama") != null && names(row(rows(), "Drama")).contains("Silent Rooms"));
        app.press(KeyEvent.KEYCODE_DPAD_DOWN);
        app.press(KeyEvent.KEYCODE_DPAD_CENTER);
        await(() -> top() instanceof ContentsDetailFragment && activity.busyView.getVisibility() != View.VISIBLE);
    }

    private ContentsDetailFragment openDetail(String movie) throws Exception {
        card(rows().getView(), movie).performClick();
        MainScreenFixture.idle();
        assertTrue(top() instanceof ContentsDetailFragment);
        ContentsDetailFragment detail = (ContentsDetailFragment) top();
        await(() -> detail.getContentRowsFragment() != null && detail.getContentRowsFragment().getView() != null
                && card(detail.getContentRowsFragment().getView(), activity.getString(R.string.close)) != null);
        return detail;
    }

    @Test
    public void folderCardOpensItsSubScreenAndBackReturns() throws Exception {
        RowBrowseFragment.ContentRowsFragment movies = open(MainScreenFixture.MOVIES, "Categories", "Drama");
        // Folder cards get the icon card, movies the poster card.
        ObjectAdapter folders = row(movies, "Categories").getAdapter(), drama = row(movies, "Drama").getAdapter();
        assertTrue(folders.getPresenter(folders.get(0)) instanceof SboxIconCardPresenter);
        assertTrue(drama.getPresenter(drama.get(0)) instanceof SboxPosterCardPresenter);
        card(rows().getView(), "Drama").performClick();
        MainScreenFixture.idle();
        assertTrue(top() instanceof SubRowBrowseFragment);
        SubRowBrowseFragment sub = (SubRowBrowseFragment) top();
        assertEquals("Drama", sub.titleLabel.getText().toString());
        // The folder's movies come from the Xtream replacement into the sub-screen.
        await(() -> card(sub.getView(), "Seven Bridges") != null);

        app.press(KeyEvent.KEYCODE_BACK);
        assertTrue(top() instanceof MainFragment);
        assertFalse(sub.isAdded());
    }

    @Test
    public void movieCardOpensTheDetailWithPlotAndRecommendations() throws Exception {
        open(MainScreenFixture.MOVIES, "Drama", "The Quiet Harbour");
        ContentsDetailFragment detail = openDetail("The Quiet Harbour");
        // The plot from the Xtream VOD info; the recommendations from the TMDB replacement, matched in the cached list
        // (the one cached there stands on the second of two pages).
        await(() -> MainScreenFixture.find(detail.getView(), TextView.class,
                t -> t.getText().toString().contains("A keeper and a storm.")) != null);
        await(() -> row(detail.getContentRowsFragment().getRowsAdapter(), "Movie Recommendations") != null);
        assertEquals(List.of("A Winter Garden"), names(row(detail.getContentRowsFragment().getRowsAdapter(), "Movie Recommendations")));

        app.press(KeyEvent.KEYCODE_BACK);
        assertTrue(top() instanceof MainFragment);
    }

    @Test
    public void closeLeavesTheDetailSoTheNextOnePlays() throws Exception {
        openDramasFirstDetailWithKeys();
        // RIGHT twice to Close.
        app.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(top() instanceof MainFragment);
        // The next movie's detail, and Watch now on it.
        app.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.press(KeyEvent.KEYCODE_DPAD_CENTER);
        await(() -> top() instanceof ContentsDetailFragment && activity.busyView.getVisibility() != View.VISIBLE);
        shadowOf(activity).clearNextStartedActivities();
        app.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertNotNull("Watch now started nothing", shadowOf(activity).getNextStartedActivity());
        assertEquals("Silent Rooms", ((JSONObject) PlaylistController.getInstance().getItems().get(0)).getString("name"));
    }

    @Test
    public void recreatedWithADetailOpenStartsOver() throws Exception {
        openDramasFirstDetailWithKeys();

        // as after the process was ended in the background: the detail's live objects are not rebuilt
        app.controller.recreate();
        activity = app.controller.get();
        MainScreenFixture.idle();
        // a fresh start: the splash, then the code screen, as the licence server's replacement refuses
        assertTrue(String.valueOf(top()), top() instanceof ProfileFragment);
    }

    @Test
    public void addingAndRemovingAFavouriteChangesTheFavouritesRow() throws Exception {
        RowBrowseFragment.ContentRowsFragment movies = open(MainScreenFixture.MOVIES, "Drama", "Seven Bridges");
        String favTitle = activity.getString(R.string.fav);
        assertEquals(null, row(movies, favTitle));

        ContentsDetailFragment detail = openDetail("Seven Bridges");
        card(detail.getContentRowsFragment().getView(), activity.getString(R.string.add_fav)).performClick();
        MainScreenFixture.idle();
        assertEquals(List.of("Seven Bridges"), names(row(movies, favTitle)));

        await(() -> card(detail.getContentRowsFragment().getView(), activity.getString(R.string.rm_fav)) != null);
        card(detail.getContentRowsFragment().getView(), activity.getString(R.string.rm_fav)).performClick();
        MainScreenFixture.idle();
        assertEquals(null, row(movies, favTitle));
    }

    @Test
    public void aFavouriteFromAnEarlierRunIsAFolderAndARowUntilRemoved() throws Exception {
        ContentsManager cm = ContentsManager.Companion.getInstance();
        cm.setServerConfig(new JSONObject().put("fileName", MainScreenFixture.PROFILE));
        cm.addFavorite(new JSONObject().put("type", "xtMovie").put("xtKey", "x1_movie").put("id", "307"));
        String favTitle = ApplicationProvider.getApplicationContext().getString(R.string.fav);
        RowBrowseFragment.ContentRowsFragment movies = open(MainScreenFixture.MOVIES, favTitle, "Seven Bridges");
        assertEquals(favTitle, names(row(movies, "Categories")).get(0));

        ContentsDetailFragment detail = openDetail("Seven Bridges");
        card(detail.getContentRowsFragment().getView(), activity.getString(R.string.rm_fav)).performClick();
        MainScreenFixture.idle();
        // The last favourite gone: the row and its folder card in the first row go too.
        assertEquals(null, row(movies, favTitle));
        assertEquals(List.of("Drama", "Comedy"), names(row(movies, "Categories")));
    }

    @Test
    public void plugflixGenreOpensItsContentsAndPagesOn() throws Exception {
        app.moreMenus.put(new JSONObject().put("type", "plugflix").put("name", "Flix").put("plugin_id", "pf1")
                .put("url", StubServers.start() + "/plugflix/"));
        // The Plugflix home (the fourth menu entry) begins with its genres row, which has no title; OK on its first genre.
        open(3, "", "Drama");
        app.press(KeyEvent.KEYCODE_DPAD_CENTER);
        await(() -> top() instanceof SubRowBrowseFragment
                && ((SubRowBrowseFragment) top()).getContentsFragment() instanceof SubRowBrowseFragment.ContentGridFragment);
        SubRowBrowseFragment genre = (SubRowBrowseFragment) top();
        assertEquals("Drama", genre.titleLabel.getText().toString());
        // The genre's contents in the server's pages of 3: two pages at once, the last as the selection moves on.
        ArrayObjectAdapter titles = ((SubRowBrowseFragment.ContentGridFragment) genre.getContentsFragment()).getAdapter2();
        await(() -> titles.size() == 6);
        app.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        await(() -> titles.size() == 7);
        List<String> got = new ArrayList<>();
        for (int i = 0; i < titles.size(); i++) got.add(((JSONObject) titles.get(i)).getString("title"));
        assertEquals(List.of("Paper Lanterns", "Quiet Harbour", "Lantern Festival", "Lantern Street", "North Platform",
                "Salt Roads", "Night Ferry"), got);
    }

    @Test
    public void aSubScreenRowOfTwelveEventsKeepsItsCardsWhenTheSelectionNearsItsEnd() throws Exception {
        // A group menu's folder of a sports list: its sub-screen has one row per league, filled with the league's events.
        JSONArray events = new JSONArray();
        for (int i = 1; i <= 12; i++) {
            events.put(new JSONObject().put("label", "Round " + i).put("startTS", String.valueOf(1767300000 + i * 3600))
                    .put("event_league", "Cup").put("url", "omniiptv://t/play/" + i));
        }
        File data = File.createTempFile("omni", ".json");
        Files.write(data.toPath(), new JSONObject().put("urlLists", new JSONObject()).put("directories", new JSONObject()
                .put("omniiptv://t/cup", new JSONObject().put("items", events))).toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("sbox.omni.data", data.getPath());
        try {
            app.moreMenus.put(new JSONObject().put("type", "group").put("name", "Sports").put("title_on_home", "Competitions")
                    .put("collection", new JSONArray().put(new JSONObject().put("type", "world_soccer").put("name", "Cup")
                            .put("url", "omniiptv://t/cup"))));
            open(3, "Competitions", "Cup");
            app.press(KeyEvent.KEYCODE_DPAD_CENTER);
            await(() -> top() instanceof SubRowBrowseFragment
                    && ((SubRowBrowseFragment) top()).getContentsFragment() instanceof SubRowBrowseFragment.ContentRowsFragment);
            ArrayObjectAdapter leagues = (ArrayObjectAdapter) ((SubRowBrowseFragment.ContentRowsFragment) ((SubRowBrowseFragment) top()).getContentsFragment()).getAdapter();
            await(() -> row(leagues, "Cup") != null);
            ArrayObjectAdapter cup = (ArrayObjectAdapter) row(leagues, "Cup").getAdapter();
            assertEquals(12, cup.size());
            // RIGHT to the fourth card, among the row's last ten.
            for (int i = 0; i < 3; i++) app.press(KeyEvent.KEYCODE_DPAD_RIGHT);
            assertEquals(12, cup.size());
        } finally {
            System.clearProperty("sbox.omni.data");
            data.delete();
        }
    }

    @Test
    public void youtubeSearchMenuAsRowsShowsTheResultsAndPlaysOne() throws Exception {
        app.moreMenus.put(new JSONObject().put("type", "youtube_search").put("name", "Recipes").put("query", "recipe").put("isLiveOnly", false));
        YTSearchAddon.setApiKey(YoutubeServer.dataApiKey());
        activity = app.start();
        // The menu has no viewType, so it shows rows: one, titled with the query, holding its results.
        app.openMenu(3);
        await(() -> rows() != null && row(rows(), "recipe") != null && row(rows(), "recipe").getAdapter().size() == 3);
        assertEquals(1, rows().getRowsAdapter().size());
        assertEquals("Kettle Recipe 1", ((JSONObject) row(rows(), "recipe").getAdapter().get(0)).getString("title"));
        // RIGHT to the second result, OK plays it.
        app.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertNotNull("OK started nothing", shadowOf(activity).getNextStartedActivity());
        PlaylistController playlist = PlaylistController.getInstance();
        assertEquals("Falcon Recipe 2", ((JSONObject) playlist.getItems().get(playlist.getIndex())).getString("title"));
    }

    @Test
    public void youtubeSearchMenuAsGridOpensWithTheMenuCollapsed() throws Exception {
        app.moreMenus.put(new JSONObject().put("type", "youtube_search").put("name", "Recipes").put("query", "recipe").put("isLiveOnly", false).put("viewType", "grid"));
        YTSearchAddon.setApiKey(YoutubeServer.dataApiKey());
        activity = app.start();
        app.openMenu(3);
        await(() -> grid() != null && grid().getGridAdapter().size() == 3);
        MainScreenFixture.idle();
        assertFalse("the menu stays expanded over the grid", activity.stepFragment.isShown());
        View focused = activity.getWindow().getDecorView().findFocus();
        assertTrue(String.valueOf(focused), focused instanceof BaseCardView);
    }

    @Test
    public void customContentGridOpensWithTheMenuCollapsed() throws Exception {
        // The section's cards come with the add-on's answer, so the grid is filled as it is made.
        String stubs = StubServers.start();
        JSONObject connector = BehindTheCheck.connector(stubs.replace("http://", ""));
        connector.getJSONObject("preload").put("plugins", new JSONObject().put("cc1", new JSONObject().put("api_url", stubs + "/custCont")
                .put("secInfo", new JSONObject().put("token", "cc-token-3")).put("playable", true)));
        connector.getJSONArray("mainMenu").put(new JSONObject().put("type", "cust_cont").put("name", "Travel").put("plugin_id", "cc1")
                .put("cc_params", new JSONObject().put("section", "travel")));
        try (BehindTheCheck load = new BehindTheCheck("127.0.0.1", connector)) {
            activity = load.load();
            app.activity = activity;
            app.openMenu(3);
            await(() -> grid() != null);
            // The grid takes the focus 100 ms after its view is made.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertFalse("the menu stays expanded over the grid", activity.stepFragment.isShown());
            assertTrue(activity.getWindow().getDecorView().findFocus() instanceof BaseCardView);
        }
    }

    @Test
    public void deletingAHistoryEntryFromItsMenu() throws Exception {
        // The Quiet Harbour was watched a while ago (the player leaves it in the Xtream client's history this way);
        // now Seven Bridges is played from its detail, which is then closed.
        activity = app.start();
        ContentsManager cm = ContentsManager.Companion.getInstance();
        JSONObject earlier = new JSONObject().put("type", "xtMovie").put("xtKey", "x1_movie").put("id", "301").put("name", "The Quiet Harbour");
        RecentContents movies = (RecentContents) cm.getClients().get("x1_movie");
        movies.setCurrentItem(earlier);
        cm.addRecentContent(earlier);
        app.openMenu(MainScreenFixture.MOVIES);
        await(() -> rows() != null && row(rows(), "Drama") != null && names(row(rows(), "Drama")).contains("Seven Bridges"));
        // Categories, History, then Drama's first movie: OK opens its detail, and OK once it has loaded is Watch now.
        app.press(KeyEvent.KEYCODE_DPAD_DOWN);
        app.press(KeyEvent.KEYCODE_DPAD_DOWN);
        app.press(KeyEvent.KEYCODE_DPAD_CENTER);
        await(() -> top() instanceof ContentsDetailFragment && activity.busyView.getVisibility() != View.VISIBLE);
        shadowOf(activity).clearNextStartedActivities();
        app.press(KeyEvent.KEYCODE_DPAD_CENTER);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertNotNull("Watch now started nothing", play);
        // The player comes in front of the main screen; BACK hides its controls, then ends it.
        app.controller.pause();
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, play).setup();
        app.controller.stop();
        await(() -> movies.history.size() == 2);
        Remote.press(player.get(), KeyEvent.KEYCODE_BACK);
        Remote.press(player.get(), KeyEvent.KEYCODE_BACK);
        assertTrue(player.get().isFinishing());
        player.pause();
        app.controller.restart().resume();
        player.stop().destroy();
        SboxApplication.playerActivity = null;
        MainScreenFixture.idle();
        // Back on the detail: RIGHT twice to Close, then UP from the movie to the History row above it.
        app.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.press(KeyEvent.KEYCODE_DPAD_CENTER);
        app.press(KeyEvent.KEYCODE_DPAD_UP);
        String history = activity.getString(R.string.history);
        assertEquals(List.of("Seven Bridges", "The Quiet Harbour"), names(row(rows(), history)));

        // MENU on the history card opens its menu: Delete (the first item) removes that entry, Delete all the row.
        app.press(KeyEvent.KEYCODE_MENU);
        app.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(List.of("The Quiet Harbour"), names(row(rows(), history)));
        app.press(KeyEvent.KEYCODE_MENU);
        app.press(KeyEvent.KEYCODE_DPAD_DOWN);
        app.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(null, row(rows(), history));
        assertEquals(0, movies.history.size());
    }
}
