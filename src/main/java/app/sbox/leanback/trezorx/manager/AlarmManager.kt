package app.sbox.leanback.trezorx.manager

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.sbox.leanback.trezorx.SboxApplication
import app.sbox.leanback.trezorx.hideNoti
import app.sbox.leanback.trezorx.showNotiText
import app.util.CommonUtils
import handlers.showNotiCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Programme and event reminders on WorkManager. timeMap holds, under the alarm time (epoch ms as a
 * string), the content with its "alarmId"; idMap maps each alarmId back to its time key. Both are
 * kept in SharedPreferences so that BootReceiver can re-schedule them after a reboot. The work runs
 * one minute before the start and shows the notice in the app.
 */
class AlarmManager private constructor() {
    private val prefs = SboxApplication.appContext.getSharedPreferences("alarms", Context.MODE_PRIVATE)
    val timeMap: JSONObject = load("timeMap")
    val idMap: JSONObject = load("idMap")

    private fun load(key: String): JSONObject =
        try { JSONObject(prefs.getString(key, "{}")!!) } catch (e: Exception) { JSONObject() }

    /** One alarm per content: its channel or id, its start and its title. */
    private fun alarmIdOf(content: JSONObject): String {
        val owner = content.optString("channelId", "").ifEmpty { content.optString("id", "") }
        return CommonUtils.md5Hex(owner + "|" + content.optLong("startUtcMs", 0L) + "|" + titleOf(content))
    }

    @Synchronized
    fun isScheduled(content: JSONObject): Boolean = idMap.has(alarmIdOf(content))

    @Synchronized
    fun scheduleAlarm(content: JSONObject) {
        val start = content.optLong("startUtcMs", 0L)
        if (start == 0L) return
        val alarmId = alarmIdOf(content)
        if (idMap.has(alarmId)) timeMap.remove(idMap.getString(alarmId))
        // timeMap keeps one entry per key, so a second alarm at the same time moves on by 1 ms.
        var time = start
        while (timeMap.has(time.toString())) time++
        val stored = JSONObject(content.toString())
        stored.put("alarmId", alarmId)
        timeMap.put(time.toString(), stored)
        idMap.put(alarmId, time.toString())
        val request = OneTimeWorkRequest.Builder(Worker::class.java)
            .setInitialDelay(time - 60000 - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
            .setInputData(Data(mapOf("contents" to stored.toString())))
            .build()
        WorkManager.getInstance(SboxApplication.appContext)
            .enqueueUniqueWork(alarmId, ExistingWorkPolicy.REPLACE, request)
        saveData()
    }

    @Synchronized
    fun cancelAlarm(content: JSONObject) {
        val alarmId = alarmIdOf(content)
        remove(alarmId)
        WorkManager.getInstance(SboxApplication.appContext).cancelUniqueWork(alarmId)
    }

    @Synchronized
    private fun remove(alarmId: String) {
        if (idMap.has(alarmId)) timeMap.remove(idMap.getString(alarmId))
        idMap.remove(alarmId)
        saveData()
    }

    @Synchronized
    fun saveData() {
        prefs.edit().putString("timeMap", timeMap.toString()).putString("idMap", idMap.toString()).apply()
    }

    /** Runs when a reminder is due: drops it from the schedule and shows its notice. */
    class Worker(context: Context, params: WorkerParameters) : androidx.work.Worker(context, params) {
        override fun doWork(): Result {
            val contents = try { JSONObject(inputData.getString("contents")!!) } catch (e: Exception) { return Result.failure() }
            getInstance().remove(contents.optString("alarmId", ""))
            val text = "<b>" + titleOf(contents) + "</b><br>" +
                SimpleDateFormat("HH:mm").format(Date(contents.optLong("startUtcMs", 0L)))
            Handler(Looper.getMainLooper()).post {
                val player = SboxApplication.playerActivity
                val main = SboxApplication.mainActivity
                if (player != null) {
                    player.showNotiText(text)
                    Handler(Looper.getMainLooper()).postDelayed({ player.hideNoti() }, 10000L)
                } else if (main != null) {
                    CoroutineScope(Dispatchers.Main).launch { showNotiCoroutine(main, text) }
                }
            }
            return Result.success()
        }
    }

    companion object {
        /** A reminder's title, for its id and its notice: name, then title, then an event's label, as the cards show it. */
        private fun titleOf(content: JSONObject): String =
            content.optString("name", "").ifEmpty { content.optString("title", "") }.ifEmpty { content.optString("label", "") }

        @Volatile
        private var mInstance: AlarmManager? = null

        @JvmStatic
        fun getInstance(): AlarmManager =
            mInstance ?: synchronized(this) { mInstance ?: AlarmManager().also { mInstance = it } }

        val instance: AlarmManager
            @JvmName("instance") get() = getInstance()
    }
}
