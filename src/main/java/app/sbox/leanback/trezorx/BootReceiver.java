package app.sbox.leanback.trezorx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;

import app.sbox.leanback.trezorx.manager.AlarmManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import spec.WorkDefinition;

import taskexec.WorkTaskExecutor;

import work.OneTimeRequest;
import work.WorkConstraints;

import workimpl.WorkManagerCore;

import workutils.MaintenanceTask;

/**
 * Reschedules alarm work from the alarm manager's stored time map on each broadcast.
 */
public final class BootReceiver extends BroadcastReceiver {

    //-----------------------------------------
    // onReceive
    //-----------------------------------------
    @Override
    public void onReceive(Context context, Intent intent) {
        // read alarm list from JSON and reassign works
        AlarmManager alarmMgr = AlarmManager.companion.getInstance();

        WorkManagerCore workMgr = WorkManagerCore.getInstance(SboxApplication.getAppContext());
        // The maintenance task runs on the work manager's background executor, separately from the
        // loop below.
        MaintenanceTask maintenanceTask = new MaintenanceTask(workMgr);
        ((WorkTaskExecutor) workMgr.taskExecutor).backgroundExecutor.execute(maintenanceTask);
        Calendar curCal = Calendar.getInstance();
        long curMillis = curCal.getTimeInMillis();

        // Keys are epoch milliseconds as strings. A non-numeric key or an entry without "alarmId"
        // throws, and that entry is skipped.
        Iterator<String> itr = alarmMgr.getTimeMap().keys();
        while (itr.hasNext()) {
            String key = itr.next();
            try {
                long time = Long.parseLong(key);
                JSONObject contentJson = alarmMgr.getTimeMap().getJSONObject(key);
                String workId = alarmMgr.getTimeMap().getJSONObject(key).getString("alarmId");
                // Alarms at or before now are dropped from both the time map and the id map.
                if (time <= curMillis) {
                    // remove obsolete
                    alarmMgr.getTimeMap().remove(key);
                    alarmMgr.getIdMap().remove(workId);
                    continue;
                }
                // re-assign a work
                WorkConstraints.Builder builder = new WorkConstraints.Builder();
                WorkConstraints constraints = new WorkConstraints(builder);
                HashMap<String, String> map = new HashMap<>();
                map.put("contents", contentJson.toString());
                Data data = new Data(map);
                // Work starts one minute early: for an alarm at now + 600000 ms, the delay is
                // 540000 ms.
                OneTimeRequest.Builder r = new OneTimeRequest.Builder(AlarmManager.Worker.class)
                        .setInitialDelay((time - 60000) - Calendar.getInstance().getTimeInMillis(), TimeUnit.MILLISECONDS);
                WorkDefinition workSpec = r.workSpec;
                workSpec.constraints = constraints;
                workSpec.input = data;
                OneTimeRequest once = r.build();
                // Unique by alarm id with REPLACE, so repeated broadcasts replace earlier work
                // instead of adding more.
                WorkManagerCore.getInstance(SboxApplication.getAppContext())
                        .enqueueUniqueWork(workId, ExistingWorkPolicy.REPLACE, once);
            } catch (Exception ignored) {
            }
        }
        // Persists the removal of expired entries.
        alarmMgr.saveData();
    }
}
