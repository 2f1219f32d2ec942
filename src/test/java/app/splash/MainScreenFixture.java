package app.splash;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;


import app.channels.ContentsManager;
import app.channels.EpgRepository;
import app.sbox.leanback.trezorx.MainActivity;
import app.sbox.leanback.trezorx.Remote;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;

import standin.StubServers;

/**
 * Test helper: starts the app, lets the licence check refuse, then runs the data load behind it with
 * a connector of the test's own (as SplashLoadDataCoroutineTest): live TV, Home and Movies from the
 * Xtream replacement. Ends with MainFragment on screen.
 */
public final class MainScreenFixture {
    public static final String PROFILE = "p1";
    public static final int LIVE = 0, HOME = 1, MOVIES = 2;
    private HttpServer connectorHost;
    public MainActivity activity;
    /** The main screen's lifecycle, for a test that brings another activity (the player) in front of it. */
    public ActivityController<MainActivity> controller;

    private static JSONObject connector(String stubs) throws Exception {
        JSONObject xtream = new JSONObject().put("protocol", "http").put("dns", stubs.replace("http://", "") + "/xtream")
                .put("username", "demo").put("password", "secret");
        JSONArray menus = new JSONArray()
                .put(new JSONObject().put("type", "xtream").put("cType", "live").put("xId", "x1").put("name", "Live TV")
                        .put("isMainLive", true).put("icon_type", "live"))
                .put(new JSONObject().put("type", "home").put("name", "Home").put("icon_type", "home"))
                .put(new JSONObject().put("type", "xtream").put("cType", "movie").put("xId", "x1").put("name", "Movies")
                        .put("icon_type", "movie"));
        return new JSONObject().put("wd_time", 3605).put("timezone", "Europe/Berlin")
                .put("preload", new JSONObject().put("xtream", new JSONObject().put("x1", xtream)))
                .put("mainMenu", menus);
    }

    /** Menu entries the connector lists after the fixture's own, when given before start(). */
    public final JSONArray moreMenus = new JSONArray();

    /** Starts the app and loads the test's connector behind the licence check. */
    public MainActivity start() throws Exception {
        JSONObject connector = connector(StubServers.start());
        for (int i = 0; i < moreMenus.length(); i++) connector.getJSONArray("mainMenu").put(moreMenus.get(i));
        byte[] reply = connector.toString().getBytes(StandardCharsets.UTF_8);
        connectorHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        connectorHost.createContext("/connector/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = exchange.getRequestURI().getPath().endsWith("/bmx.getConnector")
                    ? reply : "{}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        connectorHost.start();

        controller = BehindTheCheck.load("http://127.0.0.1:" + connectorHost.getAddress().getPort() + "/connector", () -> { });
        activity = controller.get();
        return activity;
    }

    public void stop() {
        ContentsManager cm = ContentsManager.Companion.getInstance();
        if (cm.getWatchDog().getJob() != null) cm.getWatchDog().getJob().cancel(null);
        EpgRepository.Companion.getInstance().getViewModel().cancelJob();
        if (connectorHost != null) connectorHost.stop(0);
    }

    /** Opens the main menu entry at position with the remote: DPAD_DOWN to it, then DPAD_CENTER. */
    public void openMenu(int position) throws InterruptedException {
        MainFragment main = activity.stepFragment;
        await(() -> activity.busyView.getVisibility() != View.VISIBLE);
        main.mainList.requestFocus();
        idle();
        for (int i = main.mainList.getSelectedItemPosition(); i < position; i++) press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        await(done, () -> "");
    }

    /** Waits for done; state tells what the screen showed when it timed out. */
    public static void await(BooleanSupplier done, Supplier<String> state) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) throw new AssertionError("timed out: " + state.get());
            idle();
            Thread.sleep(50);
        }
    }

    /** The first shown view under root that matches. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, Class<T> type, Predicate<T> match) {
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(root) && match.test((T) root)) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Presses a remote key on the top window, as the remote does. */
    public void press(int keyCode) {
        Remote.press(activity, keyCode);
        idle();
    }
}
