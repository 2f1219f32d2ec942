package app.splash;

import static app.splash.MainScreenFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.channels.ContentsManager;
import app.channels.EpgRepository;
import app.dialog.MessageDialogFragment;
import app.sbox.leanback.trezorx.MainActivity;
import app.sbox.leanback.trezorx.R;
import app.sbox.leanback.trezorx.Remote;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StubServers;

/** Leaving the app (ContentsManager.exit): BACK twice (its prompt between) on the main screen, and OK on the load-failure dialog. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {
    @Test
    public void backTwiceOnTheMainScreenExits() throws Exception {
        MainScreenFixture app = new MainScreenFixture();
        try {
            MainActivity activity = app.start();
            app.press(KeyEvent.KEYCODE_BACK);
            assertTrue(activity.backExitView.isShown());
            assertEquals(activity.getString(R.string.press_back_again_to_exit), ((TextView) activity.backExitView).getText().toString());
            assertFalse(activity.isFinishing());
            app.press(KeyEvent.KEYCODE_BACK);
            await(activity::isFinishing);
            // exit ends the watchdog and the EPG loop with the activity.
            assertTrue(ContentsManager.getInstance().getWatchDog().getJob().isCancelled());
            assertTrue(EpgRepository.Companion.getInstance().getViewModel().mJob.isCancelled());
        } finally {
            app.stop();
        }
    }

    @Test
    public void deviceCheckWithoutAnswerShowsTheLoadFailureAndOkExits() throws Exception {
        // The licence host answers 503 (a server of the test's own, in the host list the app keeps).
        StubServers.start();
        HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        down.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        down.start();
        ContentsManager cm = ContentsManager.getInstance();
        Object act = cm.getGetHostInfo().get("act");
        try {
            cm.getChannelList().clear();
            cm.getGetHostInfo().remove("curAct");
            cm.getGetHostInfo().put("act", new JSONArray().put("http://127.0.0.1:" + down.getAddress().getPort() + "/licence"));
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                    .setClassName("app.sbox.leanback.trezorx", MainActivity.class.getName());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            MessageDialogFragment[] dialog = new MessageDialogFragment[1];
            await(() -> {
                for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                    if (f instanceof MessageDialogFragment) dialog[0] = (MessageDialogFragment) f;
                }
                return dialog[0] != null;
            });
            assertEquals(activity.getString(R.string.err_msg_app_data_load_fail), dialog[0].description);
            Remote.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
            await(activity::isFinishing);
        } finally {
            cm.getGetHostInfo().put("act", act);
            down.stop(0);
        }
    }
}
