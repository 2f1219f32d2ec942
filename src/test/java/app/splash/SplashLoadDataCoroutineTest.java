package app.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import app.channels.ChannelCatalog;
import app.channels.ContentsManager;
import app.channels.EpgRepository;
import app.sbox.leanback.trezorx.MainActivity;
import app.sbox.leanback.trezorx.R;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StubServers;

/**
 * The data load behind the licence check. The licence server refuses as always; the test then
 * hands the load a profile (pageInfo and lastProfileId, as CheckDevCoroutine and the config would)
 * and a connector host of its own (hostInfo "curBc", the host loadConnector reuses), which answers
 * bmx.getConnector with a made-up connector whose main live Xtream server is the replacement on this
 * machine (standin.XtreamServer).
 */
@RunWith(RobolectricTestRunner.class)
public class SplashLoadDataCoroutineTest {
    private static final String PROFILE = "p1";
    private HttpServer connectorHost;

    private static JSONObject connector(String stubs) throws Exception {
        JSONObject xtream = new JSONObject().put("protocol", "http").put("dns", stubs.replace("http://", "") + "/xtream/")
                .put("username", "demo").put("password", "secret");
        JSONArray menus = new JSONArray()
                .put(new JSONObject().put("type", "xtream").put("cType", "live").put("xId", "x1").put("name", "Live TV")
                        .put("isMainLive", true).put("icon_type", "live"))
                .put(new JSONObject().put("type", "home").put("name", "Home").put("icon_type", "home")
                        .put("collection", new JSONArray().put(new JSONObject().put("type", "xtream")
                                .put("cType", "movie").put("xId", "x1").put("name", "Movies"))))
                .put(new JSONObject().put("type", "group").put("name", "Shows")
                        .put("collection", new JSONArray()))
                .put(new JSONObject().put("type", "radio-unknown").put("name", "Skipped"));
        return new JSONObject().put("wd_time", 3605).put("timezone", "Europe/Berlin")
                .put("preload", new JSONObject().put("xtream", new JSONObject().put("x1", xtream)))
                .put("mainMenu", menus);
    }

    @Before
    public void startServers() throws Exception {
        byte[] reply = connector(StubServers.start()).toString().getBytes(StandardCharsets.UTF_8);
        connectorHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        connectorHost.createContext("/connector/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            boolean known = exchange.getRequestURI().getPath().endsWith("/bmx.getConnector");
            byte[] body = known ? reply : "{}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        connectorHost.start();
    }

    @After
    public void stop() {
        // The watchdog would send bmx.watchDog to the licence server, which refuses; end it first.
        if (ContentsManager.Companion.getInstance().getWatchDog().getJob() != null) {
            ContentsManager.Companion.getInstance().getWatchDog().getJob().cancel(null);
        }
        EpgRepository.Companion.getInstance().getViewModel().cancelJob();
        connectorHost.stop(0);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Starts the app, lets the licence check refuse, then runs the data load with the test's connector. */
    private MainActivity loadBehindTheCheck() throws Exception {
        MainActivity activity = BehindTheCheck.load("http://127.0.0.1:" + connectorHost.getAddress().getPort() + "/connector", () -> { }).get();
        return activity;
    }

    @Test
    public void loadReachesMainFragmentWithTheConnectorsMenus() throws Exception {
        MainActivity activity = loadBehindTheCheck();
        ContentsManager cm = ContentsManager.Companion.getInstance();

        JSONObject server = cm.getServerConfig();
        assertEquals(PROFILE, server.getString("fileName"));
        assertEquals("Xtream", server.getString("serverType"));
        assertEquals(3600_000L, server.getLong("wdt"));
        assertFalse(server.getBoolean("hideLive"));
        assertEquals(StubServers.start() + "/xtream", server.getString("urlbase"));
        assertNotNull(cm.getPortalProvider());

        ListAdapter menus = activity.stepFragment.mainList.getAdapter();
        assertEquals(3, menus.getCount());
        assertEquals("itv", ((JSONObject) menus.getItem(0)).getString("type"));
        assertEquals("Home", ((JSONObject) menus.getItem(1)).getString("title"));
        assertEquals("Shows", ((JSONObject) menus.getItem(2)).getString("title"));
        Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.main_frame);
        assertTrue(top instanceof MainFragment);

        // The channels come from the Xtream replacement.
        ChannelCatalog catalog = ChannelCatalog.Companion.getInstance();
        assertTrue(catalog.getChannelsById().has("101"));
        assertTrue(catalog.getChannelsById().has("104"));
        // The watchdog waits wdt before its first call, so it is running and has not yet been refused.
        assertTrue(cm.getWatchDog().getJob().isActive());

        // The EPG loop writes the cache file of a channel with EPG, and EpgRepository reads now/next back.
        EpgRepository repo = EpgRepository.Companion.getInstance();
        assertTrue(repo.getViewModel().mJob.isActive());
        Context ctx = ApplicationProvider.getApplicationContext();
        File ext = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) : null;
        String base = ext != null ? ext.getAbsolutePath() : ctx.getFilesDir().getAbsolutePath();
        File cache = new File(base + "/Server/" + PROFILE + "/epg/" + catalog.getChannelsById().getJSONObject("101").getString("epgId"));
        await(cache::exists);
        ArrayList<JSONObject> progs = repo.getProgramsAfter("101", System.currentTimeMillis());
        assertTrue(progs.size() >= 2);
        assertTrue(progs.get(0).getLong("startUtcMs") <= System.currentTimeMillis());
        assertTrue(progs.get(1).getLong("startUtcMs") >= progs.get(0).getLong("endUtcMs"));
    }

    @Test
    public void favouritesLocksAndHistorySurviveARestart() throws Exception {
        ContentsManager cm = ContentsManager.Companion.getInstance();
        cm.setServerConfig(new JSONObject().put("fileName", PROFILE));
        JSONObject kept = new JSONObject().put("type", "vod").put("id", "v1").put("name", "Kept");
        JSONObject dropped = new JSONObject().put("type", "vod").put("id", "v2").put("name", "Dropped");
        JSONObject channel = new JSONObject().put("type", "itv").put("id", "12");
        JSONObject unlocked = new JSONObject().put("type", "itv").put("id", "13");
        cm.addFavorite(kept);
        cm.addFavorite(dropped);
        cm.removeFavorite(dropped);
        cm.addLock(channel);
        cm.addLock(unlocked);
        cm.removeLock(unlocked);
        cm.addRecentContent(new JSONObject().put("type", "vod").put("id", "a"));
        cm.addRecentContent(new JSONObject().put("type", "vod").put("id", "b"));
        cm.addRecentContent(new JSONObject().put("type", "vod").put("id", "c"));
        cm.removeRecentContent(new JSONObject().put("type", "vod").put("id", "b"));

        // A restart: the maps in memory are gone, the load reads them back from the server's files.
        cm.setFavMap(new JSONObject());
        cm.setLockMap(new JSONObject());
        cm.setRecentContents(new JSONObject());
        loadBehindTheCheck();

        assertTrue(cm.isFavorite(kept));
        assertFalse(cm.isFavorite(dropped));
        assertTrue(cm.isLocked(channel));
        assertFalse(cm.isLocked(unlocked));
        Object list = cm.getRecentContents().getJSONObject("vod").get("list");
        assertEquals(new ArrayList<>(java.util.Arrays.asList("c", "a")), list);
    }
}
