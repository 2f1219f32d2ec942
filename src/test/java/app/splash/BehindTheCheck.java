package app.splash;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.channels.ContentsManager;
import app.channels.EpgRepository;
import app.sbox.leanback.trezorx.MainActivity;
import app.sbox.leanback.trezorx.R;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.StubServers;

/**
 * Test helper: the data load behind the licence check, as SplashLoadDataCoroutineTest runs it. The
 * licence server refuses; the test hands the load a profile and a connector host of its own (hostInfo
 * curBc) that answers bmx.getConnector with the test's connector and sets a cookie, and answers the
 * other bmx functions (bmx.getCotPC) with cot_pc. The connector host is reached as
 * http://HOST:PORT/connector, HOST being 127.0.0.1 or a name the DoH replacement answers.
 */
public final class BehindTheCheck implements AutoCloseable {
    public static final String PROFILE = "p1";
    public static final String NOTICE = "Operator notice";
    public final HttpServer host;
    public final String hostUrl;
    /** "function Cookie-header" of each request to the connector host. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The test's own answers to other functions (bmx.watchDog, ...), by function name. */
    public final Map<String, JSONObject> answers = new ConcurrentHashMap<>();
    public MainActivity activity;
    private Object watchDogHosts;

    /** A connector whose Xtream server x1 (at xtreamHost, the stubs' host:port) has live (main), movie and series menus. */
    public static JSONObject connector(String xtreamHost) throws Exception {
        JSONObject xtream = new JSONObject().put("protocol", "http").put("dns", xtreamHost + "/xtream")
                .put("username", "demo").put("password", "secret");
        JSONArray menus = new JSONArray()
                .put(new JSONObject().put("type", "xtream").put("cType", "live").put("xId", "x1").put("name", "Live TV")
                        .put("isMainLive", true).put("icon_type", "live"))
                .put(new JSONObject().put("type", "xtream").put("cType", "movie").put("xId", "x1").put("name", "Movies"))
                .put(new JSONObject().put("type", "xtream").put("cType", "series").put("xId", "x1").put("name", "Series"));
        return new JSONObject().put("wd_time", 3605).put("timezone", "Europe/Berlin")
                .put("preload", new JSONObject().put("xtream", new JSONObject().put("x1", xtream)))
                .put("mainMenu", menus);
    }

    public BehindTheCheck(String hostName, JSONObject connector) throws Exception {
        StubServers.start();
        host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hostUrl = "http://" + hostName + ":" + host.getAddress().getPort() + "/connector";
        byte[] reply = connector.put("wd_servs", new JSONArray().put(hostUrl.replace("http://", "")))
                .toString().getBytes(StandardCharsets.UTF_8);
        byte[] cotPc = new JSONObject().put("cot_pc", NOTICE).toString().getBytes(StandardCharsets.UTF_8);
        host.createContext("/connector/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            String function = path.substring(path.lastIndexOf('/') + 1);
            requests.add(function + " " + exchange.getRequestHeaders().getFirst("Cookie"));
            boolean connect = function.equals("bmx.getConnector");
            if (connect) exchange.getResponseHeaders().add("Set-Cookie", "sid=s1; Path=/");
            byte[] body = connect ? reply : answers.containsKey(function)
                    ? answers.get(function).toString().getBytes(StandardCharsets.UTF_8) : cotPc;
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        host.start();
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        await(done, () -> "");
    }

    /** Waits (up to a minute, running the main looper) for done; on a time-out the message tells the state. */
    public static void await(BooleanSupplier done, java.util.function.Supplier<String> state) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out " + state.get());
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Starts the app, lets the licence check refuse, then runs the data load up to the main screen with
     * a profile and the connector host at connectorUrl (hostInfo curBc); prepare runs just before the load.
     */
    public static ActivityController<MainActivity> load(String connectorUrl, Runnable prepare) throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setClassName("app.sbox.leanback.trezorx", MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch);
        MainActivity main = controller.get();
        SplashFragment[] splash = new SplashFragment[1];
        main.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                if (f instanceof SplashFragment) splash[0] = (SplashFragment) f;
            }
        }, false);
        controller.setup();
        // The licence server has no profile for this device: the profile screen replaces the splash.
        await(() -> !(main.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof SplashFragment));

        ContentsManager cm = ContentsManager.Companion.getInstance();
        long inAYear = System.currentTimeMillis() / 1000 + 365L * 24 * 3600;
        cm.getPageInfo().put(PROFILE, new JSONObject().put("second_key", PROFILE).put("expire_date", inAYear));
        cm.getAppConfig().put("lastProfileId", PROFILE);
        cm.getGetHostInfo().put("curBc", connectorUrl);
        prepare.run();
        // as once a code is accepted: the picker goes (ProfileFragment.closeProfile) and stops taking keys
        main.getSupportFragmentManager().beginTransaction()
                .remove(main.getSupportFragmentManager().findFragmentById(R.id.main_frame)).commitNow();

        SplashFragment.resolveLastProfile(splash[0], false, 0);
        await(() -> main.stepFragment != null && main.stepFragment.getView() != null);
        return controller;
    }

    /** Runs the data load behind the check with this connector host, up to the main screen. */
    public MainActivity load() throws Exception {
        watchDogHosts = ContentsManager.Companion.getInstance().getGetHostInfo().opt("wd");
        // The watchdog host an earlier load in this process settled on.
        activity = load(hostUrl, () -> ContentsManager.Companion.getInstance().getGetHostInfo().remove("curWd")).get();
        return activity;
    }

    @Override
    public void close() {
        // The watchdog would call the licence server, which refuses; end it and the EPG loop first.
        ContentsManager cm = ContentsManager.Companion.getInstance();
        if (cm.getWatchDog().getJob() != null) cm.getWatchDog().getJob().cancel(null);
        EpgRepository.Companion.getInstance().getViewModel().cancelJob();
        // A later watchdog in this process goes back to the hosts it had before this load.
        cm.getGetHostInfo().remove("curWd");
        try {
            if (watchDogHosts != null) cm.getGetHostInfo().put("wd", watchDogHosts);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        host.stop(0);
    }
}
