package app.vod.xtream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.channels.ContentsManager;
import app.sbox.leanback.trezorx.ui.ContentsDetailFragment;
import app.sbox.leanback.trezorx.ui.SeriesInfoFetcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StubServers;

/** The Xtream sources against the replacement Xtream server (standin.XtreamServer). */
@RunWith(RobolectricTestRunner.class)
public class XtreamSourcesTest {
    private String host;

    @Before
    public void startServers() throws Exception {
        host = StubServers.start().replace("http://", "") + "/xtream";
    }

    /** An xtream entry as ContentsManager.loadConnector builds it from the connector, with its key. */
    private JSONObject server(String key, boolean paging, String pass) throws Exception {
        return new JSONObject().put("protocol", "http").put("host", host).put("user", "demo").put("pass", pass)
                .put("secLevel", 0).put("usePasing", paging).put("p2pInfo", new JSONObject()).put("key", key);
    }

    private static TreeSet<String> ids(List<JSONObject> items) throws Exception {
        TreeSet<String> out = new TreeSet<>();
        for (JSONObject item : items) out.add(item.getString("id"));
        return out;
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<JSONObject> list(JSONObject record) throws Exception {
        return (ArrayList<JSONObject>) record.get("list");
    }

    private static byte[] fetch(String url) throws Exception {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(url, 200, response.code());
            return response.body().bytes();
        }
    }

    @Test
    public void liveCategoriesAndChannelsAreCachedByTheSync() throws Exception {
        XtreamLiveSource live = new XtreamLiveSource(server("x1_live", false, "secret"));
        live.refreshCategories();
        ArrayList<JSONObject> top = list(live.createEmptyRecord());
        // The Categories folder, then the categories that have channels ("Empty" is dropped), names trimmed.
        assertEquals("Categories", top.get(0).getString("name"));
        assertEquals(3, top.size());
        assertEquals("News", top.get(1).getString("name"));
        assertEquals("Sports", top.get(2).getString("name"));

        ArrayList<JSONObject> news = list(live.buildQuery(top.get(1), new JSONObject(), ""));
        // 103 lists category 1 among its category_ids.
        assertEquals(new TreeSet<>(List.of("101", "102", "103")), ids(news));
        for (JSONObject ch : news) {
            assertEquals("http://" + host + "/live/demo/secret/" + ch.getString("id") + ".ts", ch.getString("url"));
        }
        assertArrayEquals("RIFF".getBytes(), java.util.Arrays.copyOfRange(fetch(news.get(0).getString("url")), 0, 4));
        assertEquals(4, live.readCachedList("xtLive_all").size());
        assertEquals(1, live.search("arena").size());
    }

    @Test
    public void vodCategoryIsPagedByTheServer() throws Exception {
        XtreamVodProvider vod = new XtreamVodProvider(server("x1_movie", true, "secret"));
        JSONObject drama = new JSONObject().put("id", "10");
        JSONObject first = vod.buildQuery(drama, new JSONObject().put("page", 0).put("count", 5), "");
        assertEquals(5, list(first).size());
        assertEquals(1, first.getJSONObject("pageInfo").getInt("next_page"));
        JSONObject second = vod.buildQuery(drama, new JSONObject().put("page", 1).put("count", 5), "");
        assertEquals(new TreeSet<>(List.of("306", "307")), ids(list(second)));
        // The last page names no next page, which ends the rows' paging.
        assertFalse(second.getJSONObject("pageInfo").has("next_page"));

        JSONObject movie = null;
        for (JSONObject m : list(first)) if (m.getString("id").equals("301")) movie = m;
        assertEquals("http://" + host + "/movie/demo/secret/301.mp4", movie.getString("url"));
        assertEquals("9001", movie.getString("tmdbId"));
        assertEquals("https://image.example/t/p/w500/a1.jpg", movie.getString("icon"));
        byte[] head = fetch(movie.getString("url"));
        assertArrayEquals("RIFF".getBytes(), java.util.Arrays.copyOfRange(head, 0, 4));
    }

    @Test
    public void vodSearchMatchesNames() throws Exception {
        // With paging, the server matches the names of the category asked for.
        XtreamVodProvider paged = new XtreamVodProvider(server("x2_movie", true, "secret"));
        JSONObject found = paged.buildQuery(new JSONObject().put("id", "10"), new JSONObject().put("page", 0).put("count", 50), "HARBOUR");
        assertEquals(new TreeSet<>(List.of("301", "304")), ids(list(found)));
        // Without paging, the search runs over the synced list of all movies.
        XtreamVodProvider synced = new XtreamVodProvider(server("x4_movie", false, "secret"));
        synced.startSync();
        assertEquals(new TreeSet<>(List.of("301", "304", "309")), ids(synced.searchVods("harbour")));
        assertTrue(synced.searchVods("no such film").isEmpty());
    }

    @Test
    public void seriesSeasonsAndEpisodes() throws Exception {
        XtreamSeriesProvider series = new XtreamSeriesProvider(server("x1_series", false, "secret"));
        ContentsManager.getInstance().getClients().put("x1_series", series);
        series.refreshCategories();
        ArrayList<JSONObject> top = list(series.createEmptyRecord());
        assertEquals(3, top.size());
        ArrayList<JSONObject> mystery = list(series.buildQuery(top.get(1), new JSONObject(), ""));
        assertEquals(new TreeSet<>(List.of("501", "502")), ids(mystery));
        JSONObject fog = null;
        for (JSONObject s : mystery) if (s.getString("id").equals("501")) fog = s;

        JSONObject result = new SeriesInfoFetcher("x1_series",
                new ContentsDetailFragment.ContentRowsFragment(new ContentsDetailFragment(fog, null, null), null, fog)).run();
        assertEquals("A village and its secrets.", result.getJSONObject("mediaInfo").getString("plot"));
        @SuppressWarnings("unchecked")
        ArrayList<JSONObject> seasons = (ArrayList<JSONObject>) result.get("seasons");
        assertEquals(2, seasons.size());
        HashMap<Integer, JSONObject> byNum = new HashMap<>();
        for (JSONObject s : seasons) byNum.put(s.getInt("num"), s);
        ArrayList<JSONObject> one = list(byNum.get(1));
        assertEquals(2, one.size());
        assertEquals("Fog Island - Season 1", one.get(0).getString("seasonName"));
        JSONObject ep = list(byNum.get(2)).get(0);
        assertEquals("http://" + host + "/series/demo/secret/5021.mkv", ep.getString("url"));
        assertEquals(2019, ep.getJSONObject("mediaInfo").getInt("year"));
        fetch(ep.getString("url"));

        // A run time of "" and episodes without a season entry: the plot, the trailer and the season stay.
        JSONObject clock = null;
        for (JSONObject s : mystery) if (s.getString("id").equals("502")) clock = s;
        result = new SeriesInfoFetcher("x1_series",
                new ContentsDetailFragment.ContentRowsFragment(new ContentsDetailFragment(clock, null, null), null, clock)).run();
        assertEquals("Time runs out.", result.getJSONObject("mediaInfo").getString("plot"));
        assertEquals("clock502", result.getJSONObject("mediaInfo").getString("trailer"));
        assertEquals(1, ((ArrayList<?>) result.get("seasons")).size());
    }

    @Test
    public void recentListKeepsNewestFirstWithoutDuplicates() throws Exception {
        XtreamVodProvider vod = new XtreamVodProvider(server("x3_movie", false, "secret"));
        ContentsManager cm = ContentsManager.getInstance();
        cm.getClients().put("x3_movie", vod);
        vod.startSync();
        ArrayList<JSONObject> drama = vod.loadCachedList("xtMovie_10");
        assertEquals(7, drama.size());
        for (JSONObject movie : new JSONObject[]{drama.get(0), drama.get(1), drama.get(0)}) {
            vod.setCurrentItem(movie);
            cm.addRecentContent(movie);
        }
        assertEquals(2, vod.history.size());
        assertEquals(drama.get(0).getString("id"), vod.history.get(0).getString("id"));
        assertTrue(vod.history.get(0).getBoolean("isHistory"));

        // The ids are kept on file and read back against the synced movies.
        vod.loadHistory(vod.getStreamMap());
        assertEquals(List.of(drama.get(0).getString("id"), drama.get(1).getString("id")),
                List.of(vod.history.get(0).getString("id"), vod.history.get(1).getString("id")));
    }
}
