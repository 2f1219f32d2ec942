package app.addons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.channels.ContentsManager;

import cast.PlexTvCast;
import cast.PlutoTVCast;
import cast.SamsunTVCast;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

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

/**
 * The Plugflix, custom-content, Omni, events and cast add-ons as the connector's menus set them up
 * (ContentsManager.loadConnector with a made-up connector handed over by a connector host of the
 * test's own, as SplashLoadDataCoroutineTest does behind the licence check), against the
 * replacement servers of stubs/ (PlugflixServer, CustContentServer, OmniServer, CastServer).
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectorAddonsTest {
    private String stubs;
    private ArrayList<JSONObject> menus;

    @Before
    public void loadConnector() throws Exception {
        stubs = StubServers.start();
        JSONObject connector = new JSONObject().put("wd_time", 3605)
                .put("preload", new JSONObject()
                        .put("plugins", new JSONObject().put("cc1", new JSONObject().put("api_url", stubs + "/custCont")
                                .put("secInfo", new JSONObject().put("token", "cc-token-3"))
                                .put("home_params", new JSONObject().put("section", "home")).put("playable", true)))
                        .put("plugflix", new JSONObject().put("sv1", new JSONObject().put("sec_level", 1).put("cot_pc", "pf-session-7"))))
                .put("mainMenu", new JSONArray()
                        .put(new JSONObject().put("type", "plugflix").put("name", "Flix").put("plugin_id", "pf1").put("url", stubs + "/plugflix/"))
                        .put(new JSONObject().put("type", "cust_cont").put("name", "Shorts").put("plugin_id", "cc1")
                                .put("cc_params", new JSONObject().put("section", "shorts")))
                        .put(new JSONObject().put("type", "home").put("name", "Home").put("collection", new JSONArray()
                                .put(new JSONObject().put("type", "cust_cont").put("name", "Picks").put("plugin_id", "cc1"))))
                        .put(new JSONObject().put("type", "omni").put("name", "News").put("plugin_id", "om1").put("url", "omniiptv://demo/news"))
                        .put(new JSONObject().put("type", "world_soccer").put("name", "Sports").put("plugin_id", "ws1")
                                .put("url", "omniiptv://demo/sports/events"))
                        .put(cast("pluto")).put(cast("samsung")).put(cast("plex")));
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
        try {
            ContentsManager cm = ContentsManager.Companion.getInstance();
            cm.getGetHostInfo().put("curBc", "http://127.0.0.1:" + host.getAddress().getPort() + "/connector");
            menus = list(cm.loadConnector("p1"), "mainMenus");
        } finally {
            host.stop(0);
        }
        assertEquals(8, menus.size());
    }

    private JSONObject cast(String type) throws Exception {
        return new JSONObject().put("type", "cast").put("name", type).put("c_type", type).put("url", stubs + "/cast/" + type + ".json");
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<JSONObject> list(JSONObject page, String key) throws Exception {
        return (ArrayList<JSONObject>) page.get(key);
    }

    private static List<String> names(List<JSONObject> items, String key) throws Exception {
        ArrayList<String> out = new ArrayList<>();
        for (JSONObject item : items) out.add(item.getString(key));
        return out;
    }

    private static String fetch(String url) throws Exception {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(200, response.code());
            return response.body().string();
        }
    }

    @Test
    public void plugflixHomeGenrePagesSearchSeasonsAndSecuredPlay() throws Exception {
        PlugflixAddon addon = (PlugflixAddon) menus.get(0).get("addon");
        JSONObject home = addon.loadListing(menus.get(0).getString("url"));
        assertEquals(List.of("New This Week", "Series to Binge"), names(list(home, "list"), "name"));
        List<JSONObject> genres = list(home, "genres");
        assertEquals(List.of("Drama", "Comedy"), names(genres, "name"));

        // A genre pages by nextPage: 3 + 3 + 1 items.
        JSONObject page = addon.loadSection(genres.get(0).getString("url"));
        ArrayList<JSONObject> drama = new ArrayList<>(list(page, "list"));
        assertEquals(3, drama.size());
        while (page.has("nextPage")) {
            page = addon.loadSection(page.getJSONObject("nextPage").toString());
            drama.addAll(list(page, "list"));
        }
        assertEquals(7, drama.size());
        assertEquals("Night Ferry", drama.get(6).getString("title"));
        assertEquals(stubs + "/plugflix/play/m1", drama.get(0).getString("url"));
        assertEquals("nbanner", drama.get(0).getString("cardType"));

        // The two search entries of the menu: movies, then series ("season").
        assertEquals(List.of("Paper Lanterns", "Lantern Festival"),
                names(list(addon.fetchMetadata(new JSONObject().put("query", "LANTERN").put("searchType", "movie")), "list"), "title"));
        List<JSONObject> series = list(addon.fetchMetadata(new JSONObject().put("query", "lantern").put("searchType", "season")), "list");
        assertEquals(List.of("Lantern Street"), names(series, "title"));

        List<JSONObject> seasons = list(addon.resolveUrls(series.get(0), true), "seasons");
        assertEquals(List.of("Season 1", "Season 2"), names(seasons, "name"));
        assertEquals(List.of("The First Light", "Wicks"), names(list(seasons.get(0), "list"), "title"));
        assertEquals(stubs + "/plugflix/play/s1e3", list(seasons.get(1), "list").get(0).getString("url"));

        // A secured stream: the server's redirect (sent the cot_pc cookie) is the address played, its host looked up by DoH.
        JSONObject stream = addon.resolveStream(drama.get(0));
        assertEquals("http3://media.example:8889/plugflix/media/m1.m3u8", stream.getString("url"));
        assertEquals("MAP media.example 127.0.0.1", stream.getJSONObject("param").getString("host_resolver_rules"));
        assertEquals("cot_pc=pf-session-7", stream.getJSONObject("headers").getString("Cookie"));
        assertTrue(fetch(stubs + "/plugflix/media/m1.m3u8").startsWith("#EXTM3U"));
    }

    @Test
    public void customContentSectionAsGridAndAsRows() throws Exception {
        CustContentAddon addon = (CustContentAddon) menus.get(1).get("addon");
        JSONObject grid = addon.loadSection(menus.get(1).getString("url"));
        assertEquals("grid", grid.getString("viewType"));
        assertEquals(4, grid.getInt("gridMaxCol"));
        assertEquals(List.of("Chalk Lines", "The Last Tram", "Open Air", "Tram Stop Blues"), names(list(grid, "list"), "name"));

        // The home collection loads the plugin's home_params: rows of collections, each child's url its cc_params.
        JSONObject picks = list(menus.get(2), "collections").get(0);
        JSONObject rows = addon.fetchSections(picks.getString("url"));
        assertEquals("rows", rows.getString("viewType"));
        List<JSONObject> collections = list(rows, "list");
        assertEquals(List.of("Featured", "All Documentaries"), names(collections, "name"));
        List<JSONObject> featured = list(collections.get(0), "list");
        assertEquals(List.of("Short Films", "Travel"), names(featured, "name"));
        assertEquals(List.of("Coastline by Bike"), names(list(addon.loadSection(featured.get(1).getString("url")), "list"), "name"));
        assertEquals("nbanner", addon.loadSection(collections.get(1).getString("url")).getString("cardType"));

        // A secured item plays from the redirect; a direct one needs no resolving.
        JSONObject secured = addon.resolveStream(list(grid, "list").get(1));
        assertEquals("http3://media.example:8889/custCont/media/sh2.m3u8", secured.getString("url"));
        assertEquals("cot_pc=cc-session-5", secured.getJSONObject("headers").getString("Cookie"));
        assertEquals(0, addon.resolveStream(list(grid, "list").get(2)).length());
    }

    @Test
    public void omniDirectoryPagesAndEventsByLeague() throws Exception {
        PagedAddon omni = (PagedAddon) menus.get(3).get("addon");
        JSONObject page = omni.loadListing(menus.get(3).getString("url"));
        assertEquals(List.of("Morning Desk", "City Council Live", "Weather Hour", "Market Close"), names(list(page, "list"), "name"));
        assertEquals("omniiptv://demo/news?page=2", page.getString("nextPage"));
        page = omni.loadSection(omni.loadSection(page.getString("nextPage")).getString("nextPage"));
        assertEquals(List.of("Late Desk", "Sunday Review"), names(list(page, "list"), "name"));
        assertFalse(page.has("nextPage"));
        // A dynamic item's urls, and a virtual stream resolved to its real address.
        assertEquals(2, list(omni.resolveUrls(list(omni.loadListing("omniiptv://demo/news"), "list").get(2), true), "urls").size());
        assertEquals(stubs + "/omni/media/n2.m3u8", omni.resolveStream(new JSONObject().put("url", "omniiptv://demo/play/n2")).getString("url"));
        // A YouTube link goes to the YouTube add-on (its key loaded as SplashFragment does).
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, new YoutubeAddonInitCoroutine(null));
        assertEquals(stubs + "/youtube/hls/demoVid0002.m3u8", omni.resolveStream(new JSONObject().put("url", "omniiptv://demo/play/n1")).getString("url"));

        // Events sorted by start, grouped by league ignoring case and blanks; one without a start is left out.
        EventsAddon events = (EventsAddon) menus.get(4).get("addon");
        List<JSONObject> leagues = list(events.loadListing(menus.get(4).getString("url")), "list");
        assertEquals(List.of("Premier Cup", "Coast League"), names(leagues, "name"));
        assertEquals(List.of("Northfield vs Lakeport", "Old Bridge vs Westmoor"), names(list(leagues.get(0), "list"), "label"));
        assertEquals(List.of("Eastgate vs Pinehurst", "Hillside vs Rivertown"), names(list(leagues.get(1), "list"), "label"));
        assertEquals(1767304800000L, list(leagues.get(1), "list").get(0).getLong("startUtcMs"));
    }

    @Test
    public void castRegionsAndChannels() throws Exception {
        PlutoTVCast pluto = (PlutoTVCast) menus.get(5).get("addon");
        List<JSONObject> root = list(pluto.loadListing(menus.get(5).getString("url")), "list");
        assertEquals(List.of("Regions", "East Coast", "West Valley"), names(root, "name"));
        List<JSONObject> regions = list(root.get(0), "list");
        assertEquals(List.of("east", "west"), names(regions, "groupId"));
        // A channel without a group is left out.
        assertEquals(List.of("Harbour News", "Classic Reels", "Coast Weather"), names(list(root.get(1), "list"), "name"));
        List<JSONObject> groups = list(pluto.loadSection(regions.get(0).getString("url")), "list");
        assertEquals(List.of("News", "Movies"), names(groups, "name"));
        JSONObject channel = list(groups.get(0), "list").get(0);
        assertEquals(101, channel.getInt("num"));
        // The channel carries its region's headers.
        assertEquals("east", channel.getJSONObject("headers").getString("X-Region"));
        assertEquals(stubs + "/cast/plu-p-news1.m3u8", channel.getString("url"));
        assertEquals(stubs + "/cast/alt-p-news2.m3u8", list(groups.get(0), "list").get(1).getString("url"));
        assertTrue(fetch(channel.getString("url")).startsWith("#EXTM3U"));

        SamsunTVCast samsung = (SamsunTVCast) menus.get(6).get("addon");
        assertEquals(List.of(stubs + "/cast/stvp-s-doc1", stubs + "/cast/stvp-s-cook1"),
                names(list(samsung.fetchSections(menus.get(6).getString("url")), "list"), "url"));

        // Plex: channels apart from regions, each in its first region.
        PlexTvCast plex = (PlexTvCast) menus.get(7).get("addon");
        List<JSONObject> plexRoot = list(plex.loadListing(menus.get(7).getString("url")), "list");
        assertEquals(List.of("Regions", "East Coast", "West Valley"), names(plexRoot, "name"));
        assertEquals(List.of("Retro Arcade TV", "Orbit Stories"), names(list(plex.loadSection(new JSONObject().put("groupId", "east").toString()), "list"), "name"));
        assertEquals("west", list(plexRoot.get(2), "list").get(0).getJSONObject("headers").getString("X-Region"));
        assertEquals(stubs + "/cast/plex-x-garden.m3u8", list(plexRoot.get(2), "list").get(0).getString("url"));
    }
}
