package app.sbox.secure5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import app.channels.ChannelMonitorLoop;
import app.channels.GoblinManager;
import app.splash.BehindTheCheck;

import config.GoblinNetworkCallback;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import standin.GoblinServer;
import standin.SecurexPeerServer;
import standin.StubServers;

/**
 * The peer-to-peer side against the control server's replacement (standin.GoblinServer) and the
 * secure peer server's native stand-in (stubs/native/securexNative.c). The data load gets a
 * connector of the test's own (BehindTheCheck) whose Xtream server has P2P on.
 */
@RunWith(RobolectricTestRunner.class)
public class PeerToPeerTest {
    private BehindTheCheck load;
    private String stubs;
    private final GoblinManager goblin = GoblinManager.Companion.getInstance();

    @Before
    public void startServers() throws Exception {
        stubs = StubServers.start();
        JSONObject connector = BehindTheCheck.connector(stubs.replace("http://", ""));
        connector.getJSONObject("preload").getJSONObject("xtream").getJSONObject("x1")
                .put("p2p_on", true).put("p2p_urlbase", stubs + "/goblin");
        load = new BehindTheCheck("127.0.0.1", connector);
    }

    @After
    public void stop() {
        load.close();
        if (goblin.getJobHolder().getJob() != null) goblin.getJobHolder().getJob().cancel(null);
        goblin.getStatLog().cancelJob();
        GoblinServer.killClients("");
        Secure5Service.INSTANCE.shutdown();
    }

    @Test
    public void loadStartsTheMonitorAndTheServiceSetupAndTerminateExits() throws Exception {
        goblin.setNetworkCallback(null);
        load.load();
        // The monitor reads the channel list of the connector's P2P host from the control server.
        BehindTheCheck.await(() -> goblin.getHashToProvider().size() == 2);
        assertEquals(Integer.valueOf(7), goblin.getHashToProvider().values().iterator().next());
        JSONObject asked = GoblinServer.lastRequest("goblin.getChannels");
        assertEquals(stubs + "/goblin", asked.getString("bu"));
        assertEquals(stubs + "/xtream", asked.getString("p2pUb"));

        // Ten seconds on, the secure service is bound with its config and the network callback registered.
        Application app = ApplicationProvider.getApplicationContext();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        BehindTheCheck.await(() -> goblin.getNetworkCallback() != null
                && shadowOf(cm).getNetworkCallbacks().contains(goblin.getNetworkCallback()));
        assertTrue(shadowOf(app).getBoundServiceConnections().contains(SecurexConnection.connection));
        assertEquals(stubs + "/goblin", Secure5Service.INSTANCE.getConfig().getCmsHost());

        // Terminating unregisters the callback and leaves the peer network.
        app.onTerminate();
        BehindTheCheck.await(() -> GoblinServer.lastRequest("goblin.exit") != null);
        assertEquals(stubs + "/goblin", GoblinServer.lastRequest("goblin.exit").getString("bu"));
        assertFalse(shadowOf(cm).getNetworkCallbacks().contains(goblin.getNetworkCallback()));
    }

    @Test(timeout = 120_000)
    public void monitorReportsErrorsToTheMainHostAndStopsOnKillClient() throws Exception {
        String p2pUb = stubs + "/xtream/";
        goblin.getHostList().clear();
        // The main host is known from an earlier pass (its provider id); the pusher reads it from there.
        goblin.getHostList().add(new JSONObject().put("cmsHost", stubs + "/goblin").put("p2pUb", p2pUb).put("isMain", true)
                .put("pId", 7));
        goblin.getHostList().add(new JSONObject().put("cmsHost", stubs + "/goblin-old").put("p2pUb", p2pUb));
        goblin.getStatLog().addChannelEvent("101", "peer1", 2, "timeout");
        goblin.setClientStatEnabled(true);
        goblin.addClientStat("http://x/101.ts", 1.5, 2.5, 12_345_678L, 0);
        BehindTheCheck.await(() -> goblin.getClientInfo().length() > 0);
        GoblinServer.killClients(stubs + "/goblin-old");

        // The first host answers its list; the second one's kill-client ends the loop and empties the map.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> new ChannelMonitorLoop(goblin).run(scope, cont));
        assertTrue(goblin.getHashToProvider().isEmpty());
        assertTrue(GoblinServer.lastRequest("goblin.getChannels").has("data"));

        // client_stat2_intv started the pusher: the queued error goes to the main host with its provider id.
        BehindTheCheck.await(() -> GoblinServer.lastRequest("goblin.errorReport") != null);
        JSONObject report = GoblinServer.lastRequest("goblin.errorReport");
        assertEquals(stubs + "/goblin", report.getString("bu"));
        assertEquals(7, report.getInt("pid"));
        assertEquals("timeout", report.getJSONArray("logs").getJSONObject(0).getString("msg"));
    }

    @Test
    public void secure5ServiceStartsAndStopsThroughItsNativeServer() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        ServiceController<SecurexService> service = Robolectric.buildService(SecurexService.class).create();
        Intent bind = new Intent(app, SecurexService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SecurexService.class),
                service.get().onBind(bind));
        app.bindService(bind, SecurexConnection.connection, Context.BIND_AUTO_CREATE);
        Secure5Service.INSTANCE.setConfig(new ServiceConfig("pair1", "m", "p", "o", stubs + "/xtream/", stubs + "/goblin", 0));
        Secure5Service.INSTANCE.setUseCachedChannel(true);
        Map<String, Object> params = new HashMap<>();
        params.put("nptServerHost", "relay.example");
        params.put("nptServerPort", 61113);
        params.put("enableSrt", false);
        params.put("pfxInfo", new JSONObject());
        GoblinNetworkCallback callback = new GoblinNetworkCallback(goblin, params);
        Network network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetwork();

        // On a network, a minute after boot (the first join waits for that much uptime), the service
        // joins, registers with the relay and takes the channel it was given.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        callback.onAvailable(network);
        BehindTheCheck.await(() -> Secure5Service.INSTANCE.getState().getChannel().has("url"));
        assertEquals("pair1", GoblinServer.lastRequest("goblin.peerJoin").getString("pn"));
        Secure5Service.ServiceState state = Secure5Service.INSTANCE.getState();
        assertTrue(state.getPeerId().startsWith("peer"));
        assertEquals("Demo News One", state.getChannel().getString("name"));

        // Losing it stops the service; the native server is restarted on the emptied stream dir.
        callback.onLost(network);
        assertFalse(Secure5Service.INSTANCE.getRunning().get());
        File hls = new File(app.getFilesDir(), "securex/stream/hls");
        assertTrue(hls.isDirectory());
        assertEquals(0, hls.list().length);
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + SecurexPeerServer.port() + "/live/1_.m3u8").openConnection();
        assertEquals(404, c.getResponseCode());

        // Destroying the service stops the native server.
        service.destroy();
        assertEquals(0, SecurexPeerServer.port());
    }
}
