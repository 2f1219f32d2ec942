package app.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelKt;

import app.dialog.MessageDialogFragment;
import app.sbox.leanback.trezorx.MainActivity;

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

/** The watchdog, refused by the licence server's replacement, shows its dialog and closing it exits. */
@RunWith(RobolectricTestRunner.class)
public class WatchDogTimerJobTest {
    private static void run(double seconds) throws InterruptedException {
        for (long waited = 0; waited < seconds * 1000; waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    @Test
    public void refusalShowsItsDialogAndExits() throws Exception {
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
        run(3);
        MessageDialogFragment dialog = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MessageDialogFragment) dialog = (MessageDialogFragment) f;
        }
        assertNotNull("no watchdog dialog", dialog);
        assertEquals("This device is not activated.", dialog.description);
        dialog.getDialog().dismiss();
        run(1);
        assertTrue(activity.isFinishing());
    }
}
