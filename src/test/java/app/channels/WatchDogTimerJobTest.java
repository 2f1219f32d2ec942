package app.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelKt;

import app.dialog.MessageDialogFragment;
import app.sbox.leanback.trezorx.MainActivity;
import app.sbox.leanback.trezorx.Remote;
import app.sbox.leanback.trezorx.SettingsActivity;
import app.splash.BehindTheCheck;

import java.time.Duration;

import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StubServers;

/**
 * The watchdog: a refusal (the licence server's replacement) or a fatal answer (the connector host) shows its dialog, and OK exits;
 * an operator notice shows on the screen that is open.
 * The host's compact answer also reads as a short raw-deflate block, so it checks that such a body stays plain text.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchDogTimerJobTest {
    private static void run(double seconds) throws InterruptedException {
        for (long waited = 0; waited < seconds * 1000; waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /** The watchdog's dialog shows message, and OK pressed on it ends the app. */
    private static void okOnItsDialogExits(MainActivity activity, String message) throws InterruptedException {
        run(3);
        MessageDialogFragment dialog = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MessageDialogFragment) dialog = (MessageDialogFragment) f;
        }
        assertNotNull("no watchdog dialog", dialog);
        assertEquals(message, dialog.description);
        Remote.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        run(1);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusalShowsItsDialogAndOkExits() throws Exception {
        StubServers.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setClassName("app.sbox.leanback.trezorx", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        run(8);
        // started as SplashLoadDataCoroutine starts it once a connector gives "wdt"
        ContentsManager.WatchDog jobHolder = ContentsManager.getInstance().getWatchDog();
        Ref.LongRef wdt = new Ref.LongRef();
        wdt.element = 200;
        Ref.ObjectRef<String> secondKey = new Ref.ObjectRef<>();
        secondKey.element = "p1";
        jobHolder.getInfos().put("watching", new JSONObject());
        jobHolder.setJob(BuildersKt.launch(ViewModelKt.getViewModelScope(jobHolder), Dispatchers.getIO(),
                CoroutineStart.DEFAULT, (scope, cont) -> WatchDogTimerJobKt.WatchDogTimerJob(scope, wdt, secondKey, jobHolder, cont)));
        okOnItsDialogExits(activity, "This device is not activated.");
    }

    @Test
    public void operatorNoticeShowsOnTheOpenSettings() throws Exception {
        JSONObject connector = BehindTheCheck.connector(StubServers.start().replace("http://", "")).put("wd_time", 6);
        try (BehindTheCheck load = new BehindTheCheck("127.0.0.1", connector)) {
            load.answers.put("bmx.watchDog", new JSONObject().put("result", 1011).put("msg", "Maintenance at 02:00."));
            load.load();
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            run(8);
            assertEquals(View.VISIBLE, settings.notiView.getVisibility());
            assertEquals("Maintenance at 02:00.", settings.notiLabel.getText().toString());
        }
    }

    @Test
    public void connectorsFatalAnswerShowsItsMessageAndOkExits() throws Exception {
        JSONObject connector = BehindTheCheck.connector(StubServers.start().replace("http://", "")).put("wd_time", 6);
        try (BehindTheCheck load = new BehindTheCheck("127.0.0.1", connector)) {
            load.answers.put("bmx.watchDog", new JSONObject().put("result", 1002).put("msg", "Erin: account ended, bye (E-1002)."));
            MainActivity activity = load.load();
            okOnItsDialogExits(activity, "Erin: account ended, bye (E-1002).");
        }
    }
}
