package app.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.leanback.app.SearchSupportFragment;
import androidx.leanback.widget.BaseCardView;
import androidx.leanback.widget.ObjectAdapter;

import app.addons.BaseAddon;
import app.channels.ContentsManager;
import app.sbox.leanback.trezorx.PlayerActivity;
import app.sbox.leanback.trezorx.R;
import app.sbox.leanback.trezorx.Remote;

import com.synedor.leanback.cards.CardListRow;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.StubServers;

/**
 * Search (opened from the main screen's header) over the data loaded behind the licence check: the
 * Xtream movies and series of the replacement server and the channel names.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {
    private BehindTheCheck load;
    private SearchFragment search;

    @Before
    public void openSearch() throws Exception {
        String stubs = StubServers.start().replace("http://", "");
        load = new BehindTheCheck("127.0.0.1", BehindTheCheck.connector(stubs));
        load.load();
        // The switch for live results is off as shipped; it is turned on to search the channel names too.
        SearchFragment.Companion.setShowLiveResults(true);
        load.activity.stepFragment.searchView.performClick();
        BehindTheCheck.await(() -> load.activity.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof SearchFragment
                && load.activity.getSupportFragmentManager().findFragmentById(R.id.main_frame).getView() != null);
        search = (SearchFragment) load.activity.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    @After
    public void close() {
        SearchFragment.Companion.setShowLiveResults(false);
        load.close();
    }

    private ObjectAdapter rows() {
        return ((SearchSupportFragment.SearchResultProvider) search).getResultsAdapter();
    }

    /** Result rows by their type: the ids of their items. */
    private Map<String, TreeSet<String>> results() throws Exception {
        Map<String, TreeSet<String>> rows = new TreeMap<>();
        ObjectAdapter adapter = rows();
        for (int i = 1; i < adapter.size(); i++) {
            CardListRow row = (CardListRow) adapter.get(i);
            TreeSet<String> ids = new TreeSet<>();
            for (int j = 0; j < row.getAdapter().size(); j++) ids.add(((JSONObject) row.getAdapter().get(j)).getString("id"));
            rows.put(row.contents.getString("type"), ids);
        }
        return rows;
    }

    private String state() {
        try {
            org.json.JSONObject clients = ContentsManager.Companion.getInstance().getClients();
            app.vod.xtream.XtreamVodProvider vod = (app.vod.xtream.XtreamVodProvider) clients.get("x1_movie");
            app.vod.xtream.XtreamSeriesProvider series = (app.vod.xtream.XtreamSeriesProvider) clients.get("x1_series");
            return results() + " vod " + vod.getSync().getReady() + " " + java.util.Arrays.toString(new File(search.requireContext().getFilesDir(), "x1_movie").list())
                    + " series " + series.getSyncState().getLoaded() + " " + java.util.Arrays.toString(new File(search.requireContext().getFilesDir(), "x1_series").list());
        } catch (Exception e) {
            return e.toString();
        }
    }

    /** The names in the recent keyword row. */
    private List<String> keywords() throws Exception {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < search.getRecentKeywordsAdapter().size(); i++) {
            names.add(((JSONObject) search.getRecentKeywordsAdapter().get(i)).getString("name"));
        }
        return names;
    }

    private void press(int keyCode) throws InterruptedException {
        Remote.press(load.activity, keyCode);
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /** The card whose item has this key and value. */
    private static BaseCardView card(View view, String key, String value) {
        if (view instanceof BaseCardView && view.getTag() instanceof JSONObject
                && ((JSONObject) view.getTag()).optString(key).equals(value)) return (BaseCardView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                BaseCardView card = card(((ViewGroup) view).getChildAt(i), key, value);
                if (card != null) return card;
            }
        }
        return null;
    }

    @Test
    public void queryFindsAMovieASeriesAndAChannel() throws Exception {
        // "an": Paper L-an-terns, Fog Isl-an-d, Demo Goal Ch-an-nel, and nothing else.
        search.setSearchQuery("an", true);
        BehindTheCheck.await(() -> rows().size() == 4, this::state);
        Map<String, TreeSet<String>> rows = results();
        assertEquals(new TreeSet<>(List.of("302")), rows.get("xtreamVod"));
        assertEquals(new TreeSet<>(List.of("501")), rows.get("xtreamSeries"));
        assertEquals(new TreeSet<>(List.of("104")), rows.get("itv"));

        // The channel's card plays it.
        shadowOf(Looper.getMainLooper()).idle();
        card(search.getView(), "id", "104").performClick();
        Intent play = shadowOf(load.activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getBooleanExtra("isLive", false));
        assertEquals("104", play.getStringExtra("chId"));
    }

    @Test
    public void keywordIsKeptAndCanBeRemoved() throws Exception {
        File file = new File(search.requireContext().getFilesDir(), "recentKeywords.dat");
        search.setSearchQuery("harbour", true);
        search.setSearchQuery("fog", true);
        assertEquals("fog", ContentsManager.Companion.getInstance().getRecentKeywords().getJSONObject(0).getString("name"));
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("\"harbour\""));
        assertEquals(List.of("fog", "harbour"), keywords().subList(0, 2));

        // The results of "fog" take the focus. With the remote: UP to the keyword row ("fog"), RIGHT to "harbour", MENU opens its menu, OK on
        // "remove" takes it out of the row and the file.
        BehindTheCheck.await(() -> search.getView().findFocus() instanceof BaseCardView);
        for (int key : new int[] {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MENU}) press(key);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(search.getString(R.string.rm_keyword), menu.getMenu().getItem(0).getTitle().toString());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("fog", keywords().get(0));
        assertFalse(keywords().contains("harbour"));
        assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("harbour"));

        // MENU, DOWN to "remove all", OK empties both.
        for (int key : new int[] {KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER}) press(key);
        assertEquals(List.of(), keywords());
        assertEquals("[]", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void queryWithoutMatchShowsNoResultRows() throws Exception {
        search.setSearchQuery("an", true);
        BehindTheCheck.await(() -> rows().size() == 4, this::state);
        // A new query drops the earlier rows at once; nothing matches this one.
        search.setSearchQuery("zzz", true);
        assertEquals(1, rows().size());
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(1, rows().size());
        assertEquals("zzz", keywords().get(0));
    }

    @Test
    public void secondQueryRightAfterTheFirstLeavesOnlyItsRows() throws Exception {
        search.setSearchQuery("an", true);
        search.setSearchQuery("harbour", true);
        BehindTheCheck.await(() -> rows().size() >= 2, this::state);
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(Map.of("xtreamVod", new TreeSet<>(List.of("301", "304", "309"))), results());
    }

    @Test
    public void addonSearchWithoutAListSparesTheOtherAddonSearches() throws Exception {
        // A bare add-on answers a search with no "list"; the add-on after it answers a moment later with one item.
        BaseAddon finder = new BaseAddon() {
            @Override
            public JSONObject fetchMetadata(JSONObject media) throws JSONException {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    return new JSONObject();
                }
                return new JSONObject().put("list", new ArrayList<>(List.of(new JSONObject().put("id", "f1").put("name", "Anchor"))));
            }
        };
        List<JSONObject> items = ContentsManager.Companion.getInstance().getSearchItems();
        items.add(new JSONObject().put("name", "Bare").put("addon", new BaseAddon()));
        items.add(new JSONObject().put("name", "Finder").put("type", "finder").put("addon", finder));
        search.setSearchQuery("an", true);
        BehindTheCheck.await(() -> rows().size() == 5, this::state);
        assertEquals(new TreeSet<>(List.of("f1")), results().get("finder"));
    }
}
