package app.addons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.channels.ContentsManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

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
import standin.YoutubeServer;

/**
 * The YouTube add-ons against the replacement YouTube (standin.YoutubeServer): the start-up key
 * load, a channel's tabs as ContentsManager sets them up, paging by continuation, the search of a
 * channel as the search screen asks it, play, and the Data API search add-on.
 */
@RunWith(RobolectricTestRunner.class)
public class YoutubeAddonTest {

    @Before
    public void start() throws Exception {
        StubServers.start();
        YoutubeAddon.Companion.setApiKey("YOUR_API_KEY");
        // The launch block SplashFragment starts.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, new YoutubeAddonInitCoroutine(null));
    }

    private static YoutubeAddon channel(String handle) throws InterruptedException {
        YoutubeAddon addon = new YoutubeAddon();
        addon.loadChannel(handle);
        long end = System.currentTimeMillis() + 20_000;
        while (addon.getState() != YoutubeAddon.PlaybackState.Ready) {
            assertTrue("channel not loaded", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        return addon;
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<JSONObject> list(JSONObject page) throws Exception {
        return (ArrayList<JSONObject>) page.get("list");
    }

    @Test
    public void channelTabsListVideosAndPageByContinuation() throws Exception {
        assertEquals("stub-innertube-key", YoutubeAddon.Companion.getApiKey());
        assertEquals("stub-visitor-data", YoutubeAddon.Companion.getVisitorData());
        YoutubeAddon addon = channel("@demo");
        assertTrue(addon.hasPlaylists());

        JSONObject page = addon.loadListing(new JSONObject().put("type", "videos").toString());
        ArrayList<JSONObject> videos = list(page);
        assertEquals(5, videos.size());
        assertEquals("Harbour Walk 1", videos.get(0).getString("title"));
        assertEquals("live", videos.get(0).getString("overlayStyle"));
        assertEquals("demoVid0001", addon.extractId(videos.get(0)));
        int seen = videos.size();
        while (page.has("nextPage")) {
            page = addon.loadListing(page.getJSONObject("nextPage").toString());
            assertFalse(list(page).isEmpty());
            seen += list(page).size();
        }
        assertEquals(12, seen);
        assertEquals("Tidal Walk 12", list(page).get(list(page).size() - 1).getString("title"));

        // A playlist folder opens through the watch-next shelf, again paged by continuation.
        ArrayList<JSONObject> playlists = list(addon.loadListing(new JSONObject().put("type", "playlists").toString()));
        assertEquals(2, playlists.size());
        assertEquals("folder", playlists.get(0).getString("type"));
        assertEquals("Best Walks", playlists.get(0).getString("title"));
        JSONObject shelf = addon.loadListing(playlists.get(0).getString("url"));
        assertEquals(5, list(shelf).size());
        assertEquals("Lantern Walk 2 | Demo Trails", list(shelf).get(0).getString("title"));
        assertEquals("4:07", list(shelf).get(0).getString("duration"));
        JSONObject rest = addon.loadListing(shelf.getJSONObject("nextPage").toString());
        assertEquals(2, list(rest).size());
        assertFalse(rest.has("nextPage"));
    }

    @Test
    public void searchInAChannel() throws Exception {
        YoutubeAddon addon = channel("@demo");
        // The payload SearchQueryCoroutine sends.
        JSONObject result = addon.fetchMetadata(new JSONObject().put("type", "search").put("query", "walk 1"));
        ArrayList<String> titles = new ArrayList<>();
        for (JSONObject item : list(result)) titles.add(item.getString("title"));
        assertEquals(java.util.List.of("Harbour Walk 1", "Canyon Walk 10", "Ember Walk 11", "Tidal Walk 12"), titles);
        assertFalse(result.has("nextPage"));

        JSONObject all = addon.fetchMetadata(new JSONObject().put("type", "search").put("query", "walk"));
        assertEquals(5, list(all).size());
        JSONObject more = addon.fetchMetadata(all.getJSONObject("nextPage"));
        assertEquals(5, list(more).size());
        assertTrue(more.has("nextPage"));

        assertTrue(list(channel("@cooking").fetchMetadata(new JSONObject().put("type", "search").put("query", "walk"))).isEmpty());
    }

    @Test
    public void playGivesTheHlsUrl() throws Exception {
        YoutubeAddon addon = channel("@demo");
        JSONObject video = list(addon.loadListing(new JSONObject().put("type", "videos").toString())).get(1);
        JSONObject stream = addon.resolveStream(video);
        String url = stream.getString("url");
        assertEquals(StubServers.start() + "/youtube/hls/demoVid0002.m3u8", url);
        assertTrue(stream.getJSONObject("headers").getString("User-Agent").startsWith("com.google.ios.youtube/"));
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(200, response.code());
            assertTrue(response.body().string().startsWith("#EXTM3U"));
        }
        assertEquals(url, YoutubeAddon.Companion.getStreamForVideo("https://www.youtube.com/watch?v=demoVid0002").getString("url"));
        // An unknown video has no streamingData: no url.
        assertFalse(YoutubeAddon.Companion.getStreamForVideo("noSuchVideo").has("url"));
        // Without the key from the start page the API refuses and the lists stay empty.
        YoutubeAddon.Companion.setApiKey("YOUR_API_KEY");
        assertTrue(list(addon.loadListing(new JSONObject().put("type", "videos").toString())).isEmpty());
    }

    /**
     * The connector's youtube and youtube_search menus, as ContentsManager.loadConnector sets them
     * up from a made-up connector (handed over by a connector host of the test's own, as
     * SplashLoadDataCoroutineTest does behind the licence check).
     */
    @Test
    public void connectorMenusReachTheAddons() throws Exception {
        JSONObject connector = new JSONObject().put("wd_time", 3605)
                .put("apiinfos", new JSONObject().put("google", new JSONObject().put("v3", new JSONObject().put("apiKey", YoutubeServer.dataApiKey()))))
                .put("mainMenu", new JSONArray()
                        .put(new JSONObject().put("type", "youtube").put("name", "Trails").put("url", "@demo").put("input_key", "videos"))
                        .put(new JSONObject().put("type", "youtube_search").put("name", "Recipes").put("query", "recipe").put("isLiveOnly", false))
                        .put(new JSONObject().put("type", "youtube_search").put("name", "Live").put("query", "walk").put("isLiveOnly", true)));
        byte[] reply = connector.toString().getBytes(StandardCharsets.UTF_8);
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/connector/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        host.start();
        JSONObject loaded;
        try {
            ContentsManager cm = ContentsManager.Companion.getInstance();
            cm.getGetHostInfo().put("curBc", "http://127.0.0.1:" + host.getAddress().getPort() + "/connector");
            loaded = cm.loadConnector("p1");
        } finally {
            host.stop(0);
        }
        @SuppressWarnings("unchecked")
        ArrayList<JSONObject> menus = (ArrayList<JSONObject>) loaded.get("mainMenus");
        assertEquals(3, menus.size());

        YoutubeAddon channel = (YoutubeAddon) menus.get(0).get("addon");
        long end = System.currentTimeMillis() + 20_000;
        while (channel.getState() != YoutubeAddon.PlaybackState.Ready) {
            assertTrue("channel not loaded", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        assertEquals("Harbour Walk 1", list(channel.loadListing(menus.get(0).getString("url"))).get(0).getString("title"));

        YTSearchAddon addon = (YTSearchAddon) menus.get(1).get("addon");
        ArrayList<JSONObject> found = list(addon.loadSection(menus.get(1).getString("url")));
        assertEquals(3, found.size());
        assertEquals("Kettle Recipe 1", found.get(0).getString("title"));
        assertEquals("https://i.example/vi/chefVid0001/hqdefault.jpg", found.get(0).getString("icon"));
        assertTrue(addon.resolveStream(found.get(0)).getString("url").endsWith("/youtube/hls/chefVid0001.m3u8"));

        ArrayList<JSONObject> live = list(((YTSearchAddon) menus.get(2).get("addon")).loadSection(menus.get(2).getString("url")));
        assertEquals(1, live.size());
        assertEquals("live", live.get(0).getString("overlayStyle"));

        // A key the Data API does not know gets its error answer: no results.
        YTSearchAddon.setApiKey("wrong");
        assertTrue(list(addon.loadSection(menus.get(1).getString("url"))).isEmpty());
    }
}
