package app.sbox.leanback.trezorx.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import app.sbox.leanback.trezorx.BootReceiver;
import app.sbox.leanback.trezorx.MainActivity;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StubServers;

/** Reminders: scheduling, cancelling, the due notice and the restore after boot. */
@RunWith(RobolectricTestRunner.class)
public class AlarmManagerTest {
    private Context context;

    @Before
    public void freshManager() throws Exception {
        context = ApplicationProvider.getApplicationContext();
        // The manager is process-wide; each test starts from the current application's storage.
        Field f = AlarmManager.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
        // WorkManager too, so that it starts again on this test's application (on demand, through
        // SboxApplication's configuration).
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field w = WorkManagerImpl.class.getDeclaredField(name);
            w.setAccessible(true);
            w.set(null, null);
        }
    }

    private static JSONObject program(String title, long start) throws Exception {
        return new JSONObject().put("channelId", "ch1").put("title", title)
                .put("startUtcMs", start).put("endUtcMs", start + 3600000L);
    }

    private List<WorkInfo> works(String alarmId) throws Exception {
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork(alarmId).get();
    }

    @Test
    public void scheduleThenCancel() throws Exception {
        AlarmManager mgr = AlarmManager.getInstance();
        JSONObject p = program("News", System.currentTimeMillis() + 3600000L);
        assertFalse(mgr.isScheduled(p));

        mgr.scheduleAlarm(p);
        assertTrue(mgr.isScheduled(p));
        String key = mgr.getTimeMap().keys().next();
        assertEquals(p.getLong("startUtcMs"), Long.parseLong(key));
        String alarmId = mgr.getTimeMap().getJSONObject(key).getString("alarmId");
        assertEquals(WorkInfo.State.ENQUEUED, works(alarmId).get(0).getState());

        mgr.cancelAlarm(p);
        assertFalse(mgr.isScheduled(p));
        assertEquals(0, mgr.getTimeMap().length());
        assertEquals(WorkInfo.State.CANCELLED, works(alarmId).get(0).getState());
    }

    @Test
    public void dueReminderShowsItsNotice() throws Exception {
        StubServers.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).setClassName("app.sbox.leanback.trezorx", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        AlarmManager mgr = AlarmManager.getInstance();
        JSONObject p = program("Evening match", System.currentTimeMillis() + 60000L);
        mgr.scheduleAlarm(p);
        String key = mgr.getTimeMap().keys().next();
        HashMap<String, Object> input = new HashMap<>();
        input.put("contents", mgr.getTimeMap().getJSONObject(key).toString());
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), new Data(input), Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);

        ListenableWorker.Result result = new AlarmManager.Worker(context, params).doWork();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ListenableWorker.Result.success(), result);
        assertFalse(mgr.isScheduled(p));
        assertEquals(View.VISIBLE, activity.notiView.getVisibility());
        assertTrue(activity.notiLabel.getText().toString().contains("Evening match"));
    }

    @Test
    public void bootRestoresFutureAndDropsPast() throws Exception {
        AlarmManager mgr = AlarmManager.getInstance();
        JSONObject future = program("Later", System.currentTimeMillis() + 7200000L);
        mgr.scheduleAlarm(future);
        String futureKey = mgr.getTimeMap().keys().next();
        String futureId = mgr.getTimeMap().getJSONObject(futureKey).getString("alarmId");
        WorkManager.getInstance(context).cancelAllWork().getResult().get();
        // An entry whose time has passed, as left behind by a device that was off.
        long past = System.currentTimeMillis() - 60000L;
        mgr.getTimeMap().put(String.valueOf(past), program("Gone", past).put("alarmId", "old"));
        mgr.getIdMap().put("old", String.valueOf(past));

        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(1, mgr.getTimeMap().length());
        assertFalse(mgr.getIdMap().has("old"));
        assertTrue(mgr.isScheduled(future));
        boolean enqueued = false;
        for (WorkInfo w : works(futureId)) enqueued |= w.getState() == WorkInfo.State.ENQUEUED;
        assertTrue(enqueued);
    }
}
