/*
 * On any broadcast it receives, rebuilds the scheduled alarm work from the time map of the
 * AlarmManager singleton. First it queues a WorkManager prune on the background executor. It then
 * walks every entry: entries whose time has passed are removed from both the time map and the id
 * map. Each remaining entry gets a one-time AlarmManager.Worker request that carries the entry's
 * JSON as "contents". Requests are enqueued as unique work named by the entry's alarmId with
 * REPLACE, so a repeated broadcast replaces them rather than duplicating them, and the maps are
 * saved at the end.
 */
package app.sbox.leanback.trezorx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;

import app.sbox.leanback.trezorx.manager.AlarmManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import androidx.work.impl.WorkManagerImpl;

import androidx.work.impl.utils.PruneWorkRunnable;

public final class BootReceiver extends BroadcastReceiver {

    //-----------------------------------------
    // onReceive
    //-----------------------------------------
    @Override
    public void onReceive(Context context, Intent intent) {
        // read alarm list from JSON and reassign works
        AlarmManager alarmMgr = AlarmManager.getInstance();

        WorkManagerImpl workMgr = WorkManagerImpl.getInstance(SboxApplication.getAppContext());
        PruneWorkRunnable maintenanceTask = new PruneWorkRunnable(workMgr);
        // PruneWorkRunnable removes finished work records, and running it on WorkManager's
        // background executor keeps that work off the receiver's thread.
        workMgr.getWorkTaskExecutor().getBackgroundExecutor().execute(maintenanceTask);
        Calendar curCal = Calendar.getInstance();
        // This one reading, taken before the loop, decides expiry for every entry.
        long curMillis = curCal.getTimeInMillis();

        // Keys are epoch milliseconds as strings. A non-numeric key or an entry without "alarmId"
        // throws, and that entry is skipped. The keys are copied first, since expired entries are
        // removed from the map inside the loop.
        java.util.List<String> keyList = new java.util.ArrayList<>();
        alarmMgr.getTimeMap().keys().forEachRemaining(keyList::add);
        Iterator<String> itr = keyList.iterator();
        while (itr.hasNext()) {
            String key = itr.next();
            try {
                long time = Long.parseLong(key);
                JSONObject contentJson = alarmMgr.getTimeMap().getJSONObject(key);
                String workId = alarmMgr.getTimeMap().getJSONObject(key).getString("alarmId");
                // An entry whose time equals the current time counts as expired.
                if (time <= curMillis) {
                    // remove obsolete
                    alarmMgr.getTimeMap().remove(key);
                    alarmMgr.getIdMap().remove(workId);
                    continue;
                }
                // re-assign a work
                Constraints.Builder builder = new Constraints.Builder();
                // Built with no requirements, so only the initial delay holds the work back.
                Constraints constraints = builder.build();
                HashMap<String, String> map = new HashMap<>();
                map.put("contents", contentJson.toString());
                Data data = new Data(map);
                // The work is set to fire one minute before the alarm time, using a fresh clock
                // reading. For example, an entry 600000 ms ahead gets a delay of 600000 - 60000 =
                // 540000 ms.
                OneTimeWorkRequest.Builder r = new OneTimeWorkRequest.Builder(AlarmManager.Worker.class)
                        .setInitialDelay((time - 60000) - Calendar.getInstance().getTimeInMillis(), TimeUnit.MILLISECONDS);
                r.setConstraints(constraints);
                r.setInputData(data);
                OneTimeWorkRequest once = r.build();
                // REPLACE under the alarmId swaps out any work already queued for that alarm.
                WorkManagerImpl.getInstance(SboxApplication.getAppContext())
                        .enqueueUniqueWork(workId, ExistingWorkPolicy.REPLACE, once);
            } catch (Exception ignored) {
            }
        }
        // Runs once after the loop, so it sees the maps with every expired entry already removed.
        alarmMgr.saveData();
    }
}
