package app.sbox.leanback.trezorx;

import static app.sbox.leanback.trezorx.PlayerTestData.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import app.addons.PagedAddon;
import app.addons.PlugflixAddon;
import app.channels.ChannelCatalog;
import app.channels.ContentsManager;
import app.channels.PlayDataManager;
import app.channels.PlaylistController;
import app.channels2.ChannelListAdapter;
import app.sbox.leanback.trezorx.ui.TvArchiveFragment;
import app.splash.LiveChannelFragment;
import app.splash.NumInputFragment;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.sun.net.httpserver.HttpServer;
import com.synedor.leanback.cards.CardListRow;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The player on the data of the Xtream replacement: each job counts as working when ExoPlayer is
 * prepared with the URL the app computed and reaches its ready state on the replacement's media.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private PlayerTestData data;
    private ActivityController<PlayerActivity> controller;

    @Before
    public void load() throws Exception {
        data = new PlayerTestData();
        data.load();
        // The player's buffering spinner animates for ever: frames then run only as the test's clock
        // advances, instead of each frame moving the clock on within one idle.
        ShadowChoreographer.setPaused(true);
        // A remote control, not a touch screen.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }

    @After
    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
        // The app's singletons outlive the test: they no longer name the destroyed player.
        SboxApplication.playerActivity = null;
        PlaylistController.getInstance().setListener(null);
        data.close();
    }

    private String playing(PlayerActivity activity) {
        ExoPlayer player = activity.player;
        if (player == null || player.getPlaybackState() != Player.STATE_READY || player.getCurrentMediaItem() == null) return "";
        return player.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    private String live(String id) {
        return data.stubs + "/xtream/live/demo/secret/" + id + ".ts";
    }

    private static void press(PlayerActivity activity, int keyCode) throws InterruptedException {
        // Through the window, as the remote's keys come (focus moves with the arrows there).
        activity.getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        PlayerTestData.idleFor(50);
    }

    /** The window gets the input focus (after its first frame attaches it), as a started activity's does. */
    private static void focus(PlayerActivity activity) throws InterruptedException {
        PlayerTestData.idleFor(50);
        activity.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
    }

    /** A channel click's intent (ContentClickListener: isLive, chId). */
    private PlayerActivity startLive(String chId) throws InterruptedException {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), PlayerActivity.class)
                .putExtra("isLive", true).putExtra("chId", chId);
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        focus(controller.get());
        return controller.get();
    }

    @Test
    public void liveChannelPlaysAndUpZapsToTheChannelAbove() throws Exception {
        PlayerActivity activity = startLive("102");
        await(() -> playing(activity).equals(live("102")));
        // The overlay shown at the start hides by itself.
        await(() -> !activity.getLiveControlFragment().isShowing());

        // The first UP shows the overlay with the channel; UP on the overlay zaps (to the one above).
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("Demo News Two", activity.getLiveControlFragment().chNameLabel.getText().toString());
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        await(() -> playing(activity).equals(live("101")));
        assertEquals("Demo News One", activity.getLiveControlFragment().chNameLabel.getText().toString());
    }

    @Test
    public void numberZapsToItsChannel() throws Exception {
        PlayerActivity activity = startLive("101");
        await(() -> playing(activity).equals(live("101")));
        JSONObject third = null;
        for (JSONObject c : ChannelCatalog.getInstance().getChannels()) if (c.getInt("num") == 3) third = c;

        press(activity, KeyEvent.KEYCODE_3);
        NumInputFragment input = activity.getNumInputFragment();
        assertTrue(input.isRootVisible());
        assertEquals(1, input.chAdapter.getItemCount());
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        String url = third.getString("url");
        await(() -> playing(activity).equals(url));
        assertFalse(input.isRootVisible());
    }

    @Test
    public void sidePanelFilterNarrowsTheChannelList() throws Exception {
        PlayerActivity activity = startLive("101");
        await(() -> playing(activity).equals(live("101")));
        await(() -> !activity.getLiveControlFragment().isShowing());

        // OK opens the side panel on the playing channel's group; DOWN on the groups goes to the next group.
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        LiveChannelFragment panel = activity.getPlayerFragment();
        assertTrue(panel.isRootVisible());
        assertEquals("News ", channels(panel).getGroupId());
        assertEquals(3, channels(panel).getItemCount());
        PlayerTestData.idleFor(400); // the panel slides in 300 ms after it opens
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Sports", channels(panel).getGroupId());
        assertEquals(2, channels(panel).getItemCount());
        // UP through the groups to the first ("All channels"), whose search bar shows; UP again goes into
        // it, and typed letters narrow all channels by name.
        for (int i = 0; i < 5; i++) press(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("*", channels(panel).getGroupId());
        assertTrue(panel.getSearchEdit().hasFocus());
        for (int key : new int[] {KeyEvent.KEYCODE_G, KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_L}) press(activity, key);
        await(() -> channels(panel).getItemCount() == 1);
        assertEquals("104", channels(panel).getFilterChs().get(0).getString("id"));
    }

    @Test
    public void sidePanelSlidesInAgainWhenThePanelReopens() throws Exception {
        PlayerActivity activity = startLive("101");
        await(() -> playing(activity).equals(live("101")));
        await(() -> !activity.getLiveControlFragment().isShowing());
        LiveChannelFragment panel = activity.getPlayerFragment();

        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        PlayerTestData.idleFor(400);
        // RIGHT into the channels slides the side panel out; BACK closes the panel.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        PlayerTestData.idleFor(400);
        assertEquals(0f, panel.mSidePanel.getAlpha(), 0f);
        press(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(panel.isRootVisible());

        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(panel.isRootVisible());
        PlayerTestData.idleFor(800); // 300 ms, then a 250-ms slide
        assertEquals(0f, panel.mSidePanel.getTranslationX(), 0f);
        assertEquals(1f, panel.mSidePanel.getAlpha(), 0f);
    }

    private static ChannelListAdapter channels(LiveChannelFragment panel) {
        return (ChannelListAdapter) panel.chGridView.getAdapter();
    }

    @Test
    public void archiveItemPlaysItsTimeshiftUrl() throws Exception {
        PlayerActivity activity = startLive("101");
        await(() -> playing(activity).equals(live("101")));

        // The overlay's archive button opens the catch-up panel of the channel; its rows come from
        // the Xtream EPG.
        activity.getLiveControlFragment().dvrButton.performClick();
        await(() -> activity.getTvArchiveFragment() != null && activity.getTvArchiveFragment().getContentFragment() != null
                && activity.getTvArchiveFragment().getContentFragment().getRowsAdapter().size() > 0);
        TvArchiveFragment.ContentRowsFragment rows = activity.getTvArchiveFragment().getContentFragment();
        CardListRow day = (CardListRow) rows.getRowsAdapter().get(0);
        JSONObject item = (JSONObject) day.getAdapter().get(0);
        assertEquals("tv_archive", item.getString("type"));
        String url = item.getString("url");
        assertTrue(url, url.startsWith(data.stubs + "/xtream/timeshift/demo/secret/60/") && url.endsWith("/101.ts"));

        rows.getOnItemViewClickedListener().onItemClicked(null, item, null, day);
        await(() -> playing(activity).equals(url));
        assertEquals(View.GONE, activity.getTvArchiveFragment().mRootView.getVisibility());
    }

    @Test
    public void recreatedWithTheArchiveOpenPlaysTheChannelAgain() throws Exception {
        PlayerActivity activity = startLive("101");
        await(() -> playing(activity).equals(live("101")));
        activity.getLiveControlFragment().dvrButton.performClick();
        await(() -> activity.getTvArchiveFragment() != null && activity.getTvArchiveFragment().getContentFragment() != null);

        // as after the process was ended in the background: the player starts again from its intent
        Bundle saved = new Bundle();
        controller.pause().stop().saveInstanceState(saved).destroy();
        controller = Robolectric.buildActivity(PlayerActivity.class, activity.getIntent()).setup(saved);
        PlayerActivity again = controller.get();
        focus(again);
        await(() -> playing(again).equals(live("101")));
    }

    @Test
    public void portalArchiveWithoutServerTimezoneShowsItsDays() throws Exception {
        PlayerActivity activity = startLive("101");
        await(() -> playing(activity).equals(live("101")));
        await(() -> !activity.getLiveControlFragment().isShowing());
        // A Stalker portal: its config has no "timezone" (only the Xtream config gets one).
        ContentsManager.switchServer(ContentsManager.getInstance(), new JSONObject().put("serverType", "Stalker")
                .put("urlbase", data.stubs + "/portal").put("mac", "00:1A:79:00:00:01").put("fileName", "stk9"), false, 0);

        // INFO shows the overlay on its EPG button; the archive button is the fourth.
        press(activity, KeyEvent.KEYCODE_INFO);
        for (int i = 0; i < 3; i++) press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(activity.getLiveControlFragment().dvrButton.hasFocus());
        // The archive is of the current channel: the portal's channel with an archive.
        ChannelCatalog.getInstance().setServerInfo(new JSONObject().put("id", "201").put("name", "Demo Portal News"));
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // Today and the seven days before, each with the channel's archived programmes.
        await(() -> {
            TvArchiveFragment archive = activity.getTvArchiveFragment();
            if (archive == null || archive.getContentFragment() == null || archive.getContentFragment().getRowsAdapter().size() != 8) return false;
            for (int i = 0; i < 8; i++) {
                CardListRow day = (CardListRow) archive.getContentFragment().getRowsAdapter().get(i);
                if (day.getAdapter().size() == 0 || !((JSONObject) day.getAdapter().get(0)).has("cmd")) return false;
            }
            return true;
        });
    }

    private JSONObject movie(String id) throws Exception {
        return new JSONObject().put("type", "xtMovie").put("id", id).put("name", "Movie " + id)
                .put("xtKey", "x1_movie").put("url", data.stubs + "/xtream/movie/demo/secret/" + id + ".mp4");
    }

    /** A card click's playlist and intent (CardClickHandler). */
    private PlayerActivity startMovie(JSONObject movie) throws InterruptedException {
        PlaylistController playlist = PlaylistController.getInstance();
        playlist.reset();
        playlist.addItem(movie);
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), PlayerActivity.class).putExtra("usePlayList", true);
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        focus(controller.get());
        return controller.get();
    }

    @Test
    public void movieResumesFromItsSavedPosition() throws Exception {
        JSONObject movie = movie("301");
        // Stopped at 1 s of 2 s before.
        PlayDataManager.Companion.getInstance().updatePlayData(movie, new JSONObject().put("p", 1).put("d", 2));

        PlayerActivity activity = startMovie(movie);
        String url = movie.getString("url");
        await(() -> playing(activity).equals(url));
        assertTrue(activity.player.getCurrentPosition() >= 1000);
    }

    @Test
    public void stoppingAMovieSavesItsPosition() throws Exception {
        JSONObject movie = movie("302");
        PlayerActivity activity = startMovie(movie);
        String url = movie.getString("url");
        await(() -> playing(activity).equals(url) && activity.player.getCurrentPosition() >= 1000);

        controller.pause().stop();
        controller = null;
        JSONObject saved = PlayDataManager.Companion.getInstance().resolvePlayData(movie, false);
        assertEquals(2, saved.getLong("d"));
        assertTrue(saved.toString(), saved.getLong("p") >= 1);
    }

    @Test
    public void addOnCardPlaysItsStreamToTheEnd() throws Exception {
        // An Omni directory card: the add-on resolves its virtual address to the replacement's HLS media.
        PlayerActivity activity = startMovie(new JSONObject().put("name", "City Council Live").put("type", "video")
                .put("url", "omniiptv://demo/play/n2").put("addon", new PagedAddon()));
        await(() -> playing(activity).equals(data.stubs + "/omni/media/n2.m3u8"));
        await(() -> activity.player.getPlaybackState() == Player.STATE_ENDED);
    }

    @Test
    public void securedPlugflixStreamPlaysThroughCronet() throws Exception {
        // The server's redirect (sent the cookie of sv1) is played as http3 at media.example, which Cronet maps to the stream host.
        PlayerActivity activity = startMovie(new JSONObject().put("id", "m1").put("type", "movie").put("title", "Paper Lanterns")
                .put("server_id", "sv1").put("url", data.stubs + "/plugflix/play/m1").put("addon", new PlugflixAddon(data.stubs + "/plugflix")));
        await(() -> playing(activity).equals("https://media.example:8889/plugflix/media/m1.m3u8"));
    }

    @Test
    public void missingMovieShowsItsErrorCodeAndTheFailure() throws Exception {
        PlayerActivity activity = startMovie(movie("399"));
        TextView message = activity.getPlayerView().findViewById(com.google.android.exoplayer2.ui.R.id.exo_error_message);
        await(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.err_msg_play_fail), message.getText().toString());
        assertEquals("404", activity.getErrCodeView().getText().toString());
    }

    @Test
    public void numberKeyOnAMovieSwitchedToLiveShowsTheNumberInput() throws Exception {
        JSONObject movie = movie("301");
        PlayerActivity activity = startMovie(movie);
        String url = movie.getString("url");
        await(() -> playing(activity).equals(url));

        // A channel chosen while the movie plays (ClickDispatcher's switch).
        activity.switchContents(new JSONObject().put("channelId", "101"));
        await(() -> playing(activity).equals(live("101")));
        press(activity, KeyEvent.KEYCODE_3);
        assertTrue(activity.getNumInputFragment().isRootVisible());
    }

    @Test
    public void omniItemWithOnlyAVirtualUrlPlays() throws Exception {
        PlayerActivity activity = startMovie(new JSONObject().put("name", "City Council Live").put("type", "video")
                .put("virtual_url", "omniiptv://demo/play/n2"));
        await(() -> playing(activity).equals(data.stubs + "/omni/media/n2.m3u8"));
    }

    @Test
    public void itemCookiesAreSentWithTheNoticeCookie() throws Exception {
        AtomicReference<String> sent = new AtomicReference<>();
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/", exchange -> {
            sent.compareAndSet(null, exchange.getRequestHeaders().getFirst("Cookie"));
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        host.start();
        String notice = ContentsManager.getInstance().getDefaultNotice();
        ContentsManager.getInstance().setDefaultNotice("n1");
        try {
            startMovie(new JSONObject().put("name", "Clip").put("type", "video")
                    .put("url", "http://127.0.0.1:" + host.getAddress().getPort() + "/c.mp4")
                    .put("headers", new JSONObject().put("Cookie", "a=b")));
            await(() -> sent.get() != null);
            assertEquals("a=b; cot_pc=n1", sent.get());
        } finally {
            ContentsManager.getInstance().setDefaultNotice(notice);
            host.stop(0);
        }
    }
}
