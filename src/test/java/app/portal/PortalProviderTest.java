package app.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.channels.ChannelCatalog;
import app.channels.ContentsManager;
import app.sbox.leanback.trezorx.ui.PluginInfoFetcher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StubServers;

/** A Stalker server chosen by ContentsManager.switchServer, against the replacement portal. */
@RunWith(RobolectricTestRunner.class)
public class PortalProviderTest {

    private static ContentsManager switchTo(String fileName, String mac) throws Exception {
        JSONObject server = new JSONObject().put("serverType", "Stalker").put("urlbase", StubServers.start() + "/portal")
                .put("mac", mac).put("fileName", fileName);
        ContentsManager manager = ContentsManager.getInstance();
        ContentsManager.switchServer(manager, server, false, 0);
        return manager;
    }

    @SuppressWarnings("unchecked")
    private static List<String> names(JSONObject page) throws Exception {
        List<String> out = new ArrayList<>();
        for (JSONObject vod : (ArrayList<JSONObject>) page.get("list")) out.add(vod.getString("name"));
        return out;
    }

    @Test
    public void tvGenresAndAPagedVodCategory() throws Exception {
        ContentsManager manager = switchTo("stk1", "00:1A:79:00:00:01");
        assertFalse(manager.getPortalProvider() instanceof XtreamProvider);

        ChannelCatalog catalog = ChannelCatalog.getInstance();
        assertTrue(catalog.loadChannels(true));
        assertEquals(List.of("News", "Sports"), catalog.getGroupNames());
        // The channel without a command is left out.
        assertTrue(catalog.getChannelsById().has("201"));
        assertFalse(catalog.getChannelsById().has("203"));
        assertEquals(manager.getServerConfig().getString("urlbase") + "/misc/logos/320/news.png",
                catalog.getChannelsById().getJSONObject("201").getString("icon"));

        // A category row's first and second page, as the rows fragment asks for them (pos from 1).
        PortalProvider portal = manager.getPortalProvider();
        JSONObject first = portal.getVods(manager.getServerConfig(), "vod", 1, "10", null, null);
        assertEquals(List.of("Demo Chase", "Demo Escape", "Demo Fight"), names(first));
        assertEquals(4, first.getInt("total_items"));
        assertEquals(2, first.getInt("total_pages"));
        JSONObject chase = ((ArrayList<JSONObject>) first.get("list")).get(0);
        assertEquals(manager.getServerConfig().getString("urlbase") + "/screenshots/501.jpg", chase.getString("icon"));
        assertEquals(2001, chase.getJSONObject("mediaInfo").getInt("year"));
        assertEquals("6.1", chase.getJSONObject("mediaInfo").getString("rating"));
        JSONObject second = portal.getVods(manager.getServerConfig(), "vod", 2, "10", null, null);
        assertEquals(List.of("Demo Race"), names(second));
        assertEquals(2, second.getInt("curr_page"));
    }

    @Test
    public void firstLoadWithoutRefreshNamesGroupsByTitle() throws Exception {
        switchTo("stk5", "00:1A:79:00:00:01");
        ChannelCatalog catalog = ChannelCatalog.getInstance();
        // Nothing loaded yet: the genres (ids "1", "2") and channels are fetched though no refresh is asked for.
        catalog.set_channelSource(new ArrayList<>());
        assertTrue(catalog.loadChannels(false));
        assertEquals(List.of("News", "Sports"), catalog.getGroupNames());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aSeriesListsItsSeasons() throws Exception {
        ContentsManager manager = switchTo("stk4", "00:1A:79:00:00:01");
        // The series detail page asks for page 1 of the series' own id.
        JSONObject info = new PluginInfoFetcher(manager.getPortalProvider(), manager.getServerConfig(), "vod", "505").run();
        ArrayList<JSONObject> seasons = (ArrayList<JSONObject>) info.get("list");
        assertEquals(2, seasons.size());
        assertEquals("Season 2", seasons.get(1).getString("name"));
        assertEquals(2, seasons.get(1).getInt("seasonNum"));
        assertTrue(seasons.get(1).getBoolean("isSeries"));
        assertEquals("505", seasons.get(1).getString("movieId"));
        assertEquals("/media/505-2.mpg", seasons.get(1).getString("svr_cmd"));
    }

    @Test
    public void aChannelsEpgWithArchive() throws Exception {
        ContentsManager manager = switchTo("stk2", "00:1A:79:00:00:01");
        JSONObject channel = null;
        for (JSONObject ch : manager.getPortalProvider().getTvChannels(manager.getServerConfig(), false)) {
            if (ch.getString("id").equals("201")) channel = ch;
        }
        assertTrue(channel.getBoolean("hasEpg"));
        JSONArray progs = manager.getEpg(channel).getJSONArray("progs");
        // The first page, which holds the programme on now.
        assertEquals(3, progs.length());
        assertEquals("Early News", progs.getJSONObject(0).getString("title"));
        assertEquals("The news before dawn.", progs.getJSONObject(0).getString("desc"));
        assertEquals("auto /media/20100.mpg", progs.getJSONObject(0).getString("cmd"));
        long now = System.currentTimeMillis();
        JSONObject onNow = progs.getJSONObject(2);
        assertTrue(onNow.getLong("startUtcMs") <= now && now < onNow.getLong("endUtcMs"));
        assertFalse(onNow.has("cmd"));
    }

    @Test
    public void anUnknownBoxReachesTheCatalogExtras() throws Exception {
        ContentsManager manager = switchTo("stk3", "00:1A:79:00:00:99");
        assertTrue(manager.getPortalProvider().getTvGenres(manager.getServerConfig(), false).isEmpty());
        assertEquals(401, ChannelCatalog.getInstance().extras.getInt("netErrCode"));
    }
}
