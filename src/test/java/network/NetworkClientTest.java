package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.channels.ChannelCatalog;
import app.channels.ContentsManager;
import app.splash.BehindTheCheck;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DohServer;
import standin.StubServers;

/**
 * The data load behind the licence check with its hosts named, not numbered: the native stand-in's
 * calls go through SboxCallJava (http.post for bmx.*, http.get for xt.*) and NetworkClient, whose
 * DNS-over-HTTPS resolver (the setting sbox.doh.url) asks the DoH replacement for the names; the
 * connector host's cookie comes back on the later call.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkClientTest {
    @Test
    public void loadResolvesNamesOverDohAndKeepsCookies() throws Exception {
        String port = StubServers.start().replaceAll(".*:", "");
        storage.CookieStore.INSTANCE.getMCookieMap().clear();
        try (BehindTheCheck load = new BehindTheCheck("connector.sbox.test",
                BehindTheCheck.connector("xtream.sbox.test:" + port))) {
            load.load();
            ContentsManager cm = ContentsManager.Companion.getInstance();
            assertEquals("http://xtream.sbox.test:" + port + "/xtream", cm.getServerConfig().getString("urlbase"));
            // The channels come from the Xtream replacement, reached by name.
            BehindTheCheck.await(() -> ChannelCatalog.Companion.getInstance().getChannelsById().has("104"));
            File movies = new File(load.activity.getFilesDir(), "x1_movie/xtMovie_all.json");
            BehindTheCheck.await(movies::exists);
            assertTrue(DohServer.asked().contains("connector.sbox.test"));
            assertTrue(DohServer.asked().contains("xtream.sbox.test"));

            // bmx.getCotPC goes to the watchdog host the connector names, with the connector's cookie.
            List<String> calls = load.requests;
            BehindTheCheck.await(() -> calls.size() >= 2);
            assertEquals(BehindTheCheck.NOTICE, cm.getDefaultNotice());
            assertEquals("bmx.getConnector null", calls.get(0));
            assertEquals("bmx.getCotPC sid=s1", calls.get(1));
        }
    }

    @Test
    public void cookieValueStartingWithEqualsIsKeptWhole() {
        storage.CookieStore.INSTANCE.getMCookieMap().clear();
        storage.CookieStore.INSTANCE.parseSetCookies(List.of("sid==abc; Path=/"));
        assertEquals("sid==abc", storage.CookieStore.INSTANCE.buildCookieHeader());
    }
}
