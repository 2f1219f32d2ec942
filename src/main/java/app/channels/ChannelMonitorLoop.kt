package app.channels

import android.os.Build
import codec.ContentDecoder
import com.synedor.leanback.utils.SboxNative
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.json.JSONObject

/**
 * Polls every host for its channel list and applies the settings each reply carries, then sleeps
 * for the interval the replies chose.
 */
class ChannelMonitorLoop(private val manager: GoblinManager) {

    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            var intv = 5L
            try {
                var statsToSend = ""
                
                // addClientStat writes clientInfo under the same lock, so taking the snapshot and
                // resetting the buffer happen together. Stats added afterwards go out on the next
                // pass.
                manager.lock.lock()
                try {
                    if (manager.clientInfo.length() > 0) {
                        try {
                            val bytes = ContentDecoder.encode(manager.clientInfo.toString())
                            // java.util.Base64 exists only from API 26. On older devices,
                            // android.util.Base64 with NO_WRAP gives the same single-line output.
                            statsToSend = if (Build.VERSION.SDK_INT >= 26) {
                                Base64.getEncoder().encodeToString(bytes)
                            } else {
                                android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
                            }
                        } catch (e: Exception) {}
                        // The buffer is replaced inside the lock, so stats added later start a
                        // fresh object.
                        manager.clientInfo = JSONObject()
                    }
                } finally {
                    manager.lock.unlock()
                }

                // Iteration errors end the pass over the hosts but keep the interval found so far
                val iterator = manager.getHostList().iterator()
                while (true) {
                    val ch = try {
                        if (!iterator.hasNext()) break
                        iterator.next()
                    } catch (e: Exception) {
                        break
                    }
                    try {
                        val obj = JSONObject()
                        obj.put("function", "goblin.getChannels")
                        obj.put("bu", ch.getString("cmsHost"))
                        obj.put("app", "trezorx")
                        obj.put("p2pUb", ch.getString("p2pUb"))
                        
                        // The same encoded stats go on every host's request in this pass, but only
                        // while the flag from an earlier reply is on.
                        if (manager.clientStatEnabled && statsToSend.isNotEmpty()) {
                            obj.put("data", statsToSend)
                        }
                        obj.put("appIndicator", ContentsManager.getInstance().appIndicator)
                        
                        val response = SboxNative.getInstance().sboxJniCall(obj.toString())
                        val json = JSONObject(response)
                        
                        try {
                            // "kill-client" empties the hash map and leaves run() for good, so no
                            // later polls happen.
                            if (json.getString("cmd") == "kill-client") {
                                manager.hashToProvider.clear()
                                return
                            }
                        } catch (e: Exception) {}
                        
                        var interval = 0
                        try { interval = json.getInt("client_stat2_intv") } catch (e: Exception) {}
                        
                        // A missing or zero interval stops the pusher and drops queued events. Any
                        // other value restarts the pusher with that many minutes.
                        if (interval == 0) {
                            manager.statLog.cancelJob()
                            manager.statLog.events.clear()
                        } else {
                            manager.statLog.startPeriodicPush(interval)
                        }
                        
                        // This is reset for each host, so a reply without listreq_intv_min falls
                        // back to 5. The last host that replies decides the sleep.
                        intv = 5L
                        try { intv = json.getLong("listreq_intv_min") } catch (e: Exception) {}
                        
                        var pId = 0
                        try { pId = json.getInt("provider_id") } catch (e: Exception) {}
                        
                        // The error-report pusher reads pId from the host object.
                        ch.put("pId", pId)
                        // The flag changes only when the key is present. A non-boolean value turns
                        // it off.
                        if (json.has("client_stat")) {
                            var stat = false
                            try { stat = json.getBoolean("client_stat") } catch (e: Exception) {}
                            manager.clientStatEnabled = stat
                        }
                        
                        val array = json.getJSONArray("ch_list")
                        // The map is cleared for each host that returns ch_list, so after the pass
                        // it holds only the last such host's hashes.
                        manager.hashToProvider.clear()
                        
                        val count = array.length()
                        for (i in 0 until count) {
                            try {
                                val item = array.getJSONObject(i)
                                // Items without ch_id throw here and are skipped.
                                item.getString("ch_id")
                                val hash = item.getString("hash")
                                if (hash.isNotEmpty()) {
                                    manager.hashToProvider[hash] = pId
                                }
                            } catch (e: Exception) {}
                        }
                        
                    } catch (e: Exception) {}
                }
                
            } catch (e: Exception) {
                intv = 5L
            }
            // intv is in minutes. The default 5 gives 300000 ms.
            delay(intv * 60 * 1000)
        }
    }
}
