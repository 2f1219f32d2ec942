package app.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.channels.ChannelCatalog;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StubServers;

/** The main live source (portal provider for Xtream) against the replacement Xtream server. */
@RunWith(RobolectricTestRunner.class)
public class XtreamProviderTest {

    /** The portal configuration ContentsManager.loadConnector builds for the main live xtream. */
    private static JSONObject serverInfo(String fileName, String pass) throws Exception {
        return new JSONObject().put("urlbase", StubServers.start() + "/xtream").put("userName", "demo")
                .put("passwd", pass).put("secLevel", 0).put("epgType", 0).put("fileName", fileName);
    }

    @Test
    public void genresChannelsAndCatchUp() throws Exception {
        JSONObject info = serverInfo("xtp1", "secret");
        XtreamProvider provider = new XtreamProvider();
        ArrayList<JSONObject> genres = provider.getTvGenres(info, false);
        assertEquals(3, genres.size());
        assertEquals("1", genres.get(0).getString("id"));

        ArrayList<JSONObject> channels = provider.getTvChannels(info, false);
        // 103 is in two categories, so it comes twice.
        assertEquals(5, channels.size());
        JSONObject news = channels.get(0);
        assertEquals(info.getString("urlbase") + "/live/demo/secret/101.ts", news.getString("url"));
        assertTrue(news.getBoolean("hasEpg"));
        assertTrue(news.getBoolean("hasArchive"));
        List<String> groups = new ArrayList<>();
        for (JSONObject ch : channels) if (ch.getString("id").equals("103")) groups.add(ch.getString("groupId"));
        assertEquals(List.of("2", "1"), groups);

        JSONObject epgs = provider.getEpgs(info, news, "", 0);
        @SuppressWarnings("unchecked")
        ArrayList<JSONObject> progs = (ArrayList<JSONObject>) epgs.get("list");
        assertEquals(5, progs.size());
        assertEquals("Morning Headlines", progs.get(0).getString("title"));
        assertEquals("The news of the morning.", progs.get(0).getString("desc"));
        assertTrue(!progs.get(1).has("desc"));
        // Ended programmes of an archived channel get a timeshift URL, which the server plays.
        String url = progs.get(0).getString("url");
        assertTrue(url, url.startsWith(info.getString("urlbase") + "/timeshift/demo/secret/60/"));
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(200, response.code());
        }
        assertTrue(!progs.get(3).has("url"));
    }

    @Test
    public void refusedLoginReachesTheCatalogExtras() throws Exception {
        assertEquals(3, new XtreamProvider().getTvGenres(serverInfo("xtp2", "secret"), false).size());
        ArrayList<JSONObject> genres = new XtreamProvider().getTvGenres(serverInfo("xtp2", "wrong"), false);
        assertTrue(genres.isEmpty());
        assertEquals(401, ChannelCatalog.Companion.getInstance().extras.getInt("netErrCode"));
        // The refused reply does not replace the genres cached before it.
        assertEquals(3, new XtreamProvider().getTvGenres(serverInfo("xtp2", "wrong"), true).size());
    }
}
