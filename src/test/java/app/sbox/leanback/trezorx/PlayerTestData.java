package app.sbox.leanback.trezorx;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;


import app.channels.ContentsManager;
import app.channels.EpgRepository;
import app.splash.BehindTheCheck;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;

import standin.StubServers;

/**
 * Test helper: the data behind the licence check, got as SplashLoadDataCoroutineTest gets it. The
 * licence server refuses; the load is then handed a profile and a connector host of the test's own,
 * whose connector names the Xtream replacement (standin.XtreamServer) as the main live server and a
 * secured Plugflix server sv1 (the cookie of standin.PlugflixServer's data).
 */
final class PlayerTestData implements AutoCloseable {
    static final String PROFILE = "p1";
    final String stubs;
    private final HttpServer connectorHost;

    PlayerTestData() throws Exception {
        stubs = StubServers.start();
        JSONObject xtream = new JSONObject().put("protocol", "http").put("dns", stubs.replace("http://", "") + "/xtream/")
                .put("username", "demo").put("password", "secret");
        JSONArray menus = new JSONArray().put(new JSONObject().put("type", "xtream").put("cType", "live").put("xId", "x1")
                .put("name", "Live TV").put("isMainLive", true).put("icon_type", "live"));
        byte[] reply = new JSONObject().put("wd_time", 3605).put("timezone", "Europe/Berlin")
                .put("preload", new JSONObject().put("xtream", new JSONObject().put("x1", xtream))
                        .put("plugflix", new JSONObject().put("sv1", new JSONObject().put("sec_level", 1).put("cot_pc", "pf-session-7"))))
                .put("mainMenu", menus).toString().getBytes(StandardCharsets.UTF_8);
        connectorHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        connectorHost.createContext("/connector/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = exchange.getRequestURI().getPath().endsWith("/bmx.getConnector") ? reply : "{}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        connectorHost.start();
    }

    /**
     * Starts the app, lets the licence check refuse, then runs the data load with the test's connector;
     * the main screen is then paused and stopped, as when the player's activity comes over it.
     */
    MainActivity load() throws Exception {
        ActivityController<MainActivity> controller = BehindTheCheck.load(
                "http://127.0.0.1:" + connectorHost.getAddress().getPort() + "/connector",
                // The manager is process-wide: no group stays hidden by an earlier test's filter.
                () -> ContentsManager.Companion.getInstance().setGroupFilterMap(new JSONObject()));
        MainActivity activity = controller.get();
        controller.pause().stop();
        return activity;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The clock goes on in small steps, so a short state (a 2-s file ready, then ended) is seen.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5));
            Thread.sleep(5);
        }
    }

    /** Lets the main looper run for a while (posted delays included). */
    static void idleFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    @Override
    public void close() {
        ContentsManager cm = ContentsManager.Companion.getInstance();
        if (cm.getWatchDog().getJob() != null) cm.getWatchDog().getJob().cancel(null);
        EpgRepository.Companion.getInstance().getViewModel().cancelJob();
        connectorHost.stop(0);
    }
}
