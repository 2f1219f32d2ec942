package app.channels

import android.net.ConnectivityManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.synedor.goblin.Goblin
import com.synedor.leanback.utils.SboxNative
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.LinkedHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock

/**
 * Process-wide state shared by the monitor loop, the stat pusher and callers of addClientStat.
 */
class GoblinManager {
    var networkCallback: ConnectivityManager.NetworkCallback? = null
    var clientStatEnabled: Boolean = false
    var monitoring: Boolean = false
    var started: Boolean = false
    var clientId: String = ""
    var clientInfo: JSONObject = JSONObject()
    val lock: ReentrantLock = ReentrantLock()
    private var hostList: ArrayList<JSONObject> = ArrayList()

    var intervalSeconds = 300

    // The last server command seen by Secure5Service; reset on kill/restart.
    var lastCommand: JSONObject = JSONObject()

    // Debug toggle from the player; modeName is shown in its overlay.
    var forceP2p: Boolean = false
    val modeName: String get() = if (forceP2p) "(Force P2P)" else "(P2P)"

    // The local secure stream is up: rebuild the peer map from its channel.
    fun onStreamReady() {
        UpdateLocalChannelJob(this).run()
    }
    
    val jobHolder = JobHolder()
    val statLog = StatLog()

    companion object {
        @Volatile
        private var instance: GoblinManager? = null
        
        // Double-checked locking on a @Volatile field, so only one instance is ever created.
        fun getInstance(): GoblinManager {
            return instance ?: synchronized(this) {
                instance ?: GoblinManager().also { instance = it }
            }
        }
    }
    
    inner class JobHolder : ViewModel() {
        var job: Job? = null
        
        /**
         * Cancelling also empties hashToProvider.
         */
        fun cancelAndClear() {
            job?.cancel()
            hashToProvider.clear()
        }
    }
    
    /**
     * Single put, get and clear calls are synchronized. Iterating still needs a synchronized block
     * on the map.
     */
    val hashToProvider: MutableMap<String, Int> = Collections.synchronizedMap(LinkedHashMap<String, Int>())
    
    inner class StatLog : ViewModel() {
        var job: Job? = null
        
        // Copy-on-write lets addChannelEvent append while the pusher iterates.
        var events: CopyOnWriteArrayList<JSONObject> = CopyOnWriteArrayList<JSONObject>()
        
        // Any earlier pusher is cancelled so only one runs. Each call restarts the timer and sends
        // queued events at once.
        fun startPeriodicPush(intervalMin: Int) {
            job?.cancel()
            job = viewModelScope.launch(Dispatchers.IO) {
                while (isActive) {
                    if (events.isNotEmpty()) {
                        val arr = JSONArray()
                        val iter = events.iterator()
                        while (iter.hasNext()) {
                            arr.put(iter.next())
                        }
                        events.clear()
                        // Error logs are only reported to the main host
                        for (ch in hostList) {
                            var isMain = false
                            // A missing or non-boolean isMain counts as not main. A main host
                            // without pId fails getInt and is skipped.
                            try { isMain = ch.getBoolean("isMain") } catch (e: Exception) {}
                            if (!isMain) continue
                            try {
                                val obj = JSONObject()
                                obj.put("function", "goblin.errorReport")
                                obj.put("bu", ch.getString("cmsHost"))
                                obj.put("app", "trezorx")
                                obj.put("pid", ch.getInt("pId"))
                                obj.put("logs", arr)
                                SboxNative.getInstance().sboxJniCall(obj.toString())
                            } catch (e: Exception) {}
                        }
                    }
                    // For example, 5 minutes gives 300000 ms.
                    val sleepTime = intervalMin.toLong() * 60 * 1000
                    delay(sleepTime)
                }
            }
        }
        
        fun addChannelEvent(chId: String, dsn: String, type: Int, msg: String) {
            val obj = JSONObject()
            obj.put("ch_id", chId)
            obj.put("dsn", dsn)
            obj.put("type", type)
            obj.put("time", Date().getTime())
            try {
                // An empty msg is left out of the event.
                if (msg.length > 0) obj.put("msg", msg)
            } catch (e: Exception) {}
            events.add(obj)
        }
        
        fun cancelJob() {
            job?.cancel()
        }
    }

    /**
     * Ignores every callback and always returns 0.
     */
    class NullResultCallback : Goblin.Callback {
        override fun onEvent(p0: String?, p1: String?): Int {
            return 0
        }
        override fun onError(p0: String?, p1: String?): Int {
            return 0
        }
        override fun onStatus(p0: String?, p1: String?): Int {
            return 0
        }
    }

    val resultCallback = NullResultCallback()
    
    var peerMap: JSONObject = JSONObject()

    /**
     * Stats are grouped per URL as an array. ts is in seconds: a timestamp of 12345678 ms gives
     * 12345. The append runs on IO so the caller never waits on the lock.
     */
    fun addClientStat(url: String?, rate: Double, downloaded: Double, timestamp: Long, errorType: Int) {
        val statObj = JSONObject().apply {
            put("rx", rate)
            put("rxa", downloaded)
            put("ts", timestamp / 1000)
            put("state", errorType)
        }
        CoroutineScope(Dispatchers.IO).launch {
            lock.lock()
            try {
                // A missing or non-array entry starts a new array.
                val current = try { clientInfo.getJSONArray(url) } catch (e: Exception) {
                    JSONArray()
                }
                current.put(statObj)
                clientInfo.put(url, current)
            } finally {
                lock.unlock()
            }
        }
    }
    
    /**
     * Returns the live list, not a copy.
     */
    fun getHostList(): ArrayList<JSONObject> {
        return hostList
    }
}
