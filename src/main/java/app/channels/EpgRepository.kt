package app.channels

import android.os.Environment
import androidx.lifecycle.ViewModel
import app.sbox.leanback.trezorx.SboxApplication
import codec.ContentDecoder
import java.io.File
import java.util.ArrayList
import java.util.concurrent.LinkedBlockingQueue
import kotlin.text.Charsets
import kotlinx.coroutines.Job
import org.json.JSONException
import org.json.JSONObject

class EpgRepository {
    lateinit var epgConfig: JSONObject

    val channels: ArrayList<Channel> = ArrayList()
    var epgCache: JSONObject = JSONObject()
    val listeners: ArrayList<EpgListener> = ArrayList()

    inner class EpgUpdateViewModel : ViewModel() {
        lateinit var mJob: Job
        val pendingChannelIds: LinkedBlockingQueue<String> = LinkedBlockingQueue<String>()
        val priorityChannelIds: LinkedBlockingQueue<String> = LinkedBlockingQueue<String>()

        fun cancelJob() {
            if (::mJob.isInitialized) {
                mJob.cancel()
            }
        }
    }

    interface Channel

    interface EpgListener {
        /**
         * Called when the EPG data for a channel has been updated.
         * @param channelId The ID of the channel that was updated.
         */
        fun onEpgUpdated(channelId: String)
    }

    val viewModel: EpgUpdateViewModel = EpgUpdateViewModel()

    /**
     * True only for paths strictly below dir, compared after resolving "..", symlinks and
     * duplicate separators. The appended separator keeps a sibling like ".../epg2" from matching
     * ".../epg", and dir itself does not count.
     */
    private fun isInsideDir(dir: String, file: File): Boolean {
        val base = File(dir).canonicalFile
        val target = file.canonicalFile
        return target.path.startsWith(base.path + File.separator)
    }

    companion object {
        /**
         * Singleton instance.
         */
        @Volatile private var instance: EpgRepository? = null

        /**
         * Thread-safe lazy initialization, double-checked locking.
         */
        // Drops the in-memory programmes, so readers go back to the files the updater wrote.
        @JvmStatic
        fun refresh() {
            getInstance().epgCache = JSONObject()
        }

        @JvmStatic
        fun getInstance(): EpgRepository {
            // instance is assigned only after loadConfig has run, still inside the lock, so a second
            // caller blocks until the first has finished.
            return EpgRepository.instance
                ?: synchronized(this) {
                    instance ?: EpgRepository().also {
                        loadConfig(it)
                        instance = it
                    }
                }
        }

        /**
         * Initializes the EPG repository by reading from the epgConf.dat file.
         */
        fun loadConfig(instance: EpgRepository): Boolean {
            // Returns true on every path. An unreadable or unparsable file gives an empty config.
            // A failure before any assignment, such as a missing context or "fileName", is
            // swallowed and leaves epgConfig unset.
            try {
                val context = app.sbox.leanback.trezorx.SboxApplication.appContext
                val serverConfig = ContentsManager.getInstance().serverConfig
                val epgConf = File("${context.filesDir.absolutePath}/Server/${serverConfig.getString("fileName")}/epgConf.dat")
                
                if (epgConf.exists()) {
                    // Read existing EPG configuration
                    try {
                        val epgData = JSONObject(epgConf.readText())
                        instance.epgConfig = epgData
                        return true
                    } catch (e: Exception) {
                        instance.epgConfig = JSONObject()
                    }
                } else {
                    // Create new EPG configuration
                    instance.epgConfig = JSONObject()
                }
                
            } catch (e: Exception) {
            }
            return true
        }

        /**
         * Saves the EPG repository configuration to a file.
         * @throws JSONException If the server config has no file name.
         */
        @Throws(JSONException::class)
        fun saveConfig(instance: EpgRepository): Boolean {
            val context = app.sbox.leanback.trezorx.SboxApplication.appContext
            val serverConfig = ContentsManager.getInstance().serverConfig
            val epgConf = File("${context.filesDir.absolutePath}/Server/${serverConfig.getString("fileName")}/epgConf.dat")
            // Overwrites the whole file with the current config. The Server/<fileName> directory
            // must already exist or writeText throws.
            epgConf.writeText(instance.epgConfig.toString())
            return true
        }
    }

    /**
     * Returns an ArrayList of JSONObjects containing all programs that end after the given time.
     * @param chId The channel ID
     * @param time The timestamp in milliseconds to compare against
     * @return ArrayList<JSONObject> containing all programs ending after the given time. Returns an empty ArrayList if no such programs are found.
     */
    fun getProgramsAfter(chId: String, time: Long): ArrayList<JSONObject> {
        if (this.epgCache.has(chId)) {
            // The cast holds only while every value put into epgCache is an ArrayList<JSONObject>,
            // as both put sites here do.
            @Suppress("UNCHECKED_CAST")
            val programs = this.epgCache.get(chId) as ArrayList<JSONObject>
            val result = ArrayList<JSONObject>()
            
            for (i in 0 until programs.size) {
                try {
                    val endTime = programs[i].getLong("endUtcMs")
                    // Strictly greater: a program with endUtcMs 1000 is dropped for time 1000.
                    if (endTime > time) {
                        result.add(programs[i])
                    }
                } catch (e: Exception) {
                    // Skip programs without valid endUtcMs
                }
            }
            
            return result
        } else {
            val programs = try {
                val channel = ChannelCatalog.getInstance().channelsById.getJSONObject(chId)
                
                val epgId = try {
                    if (channel.isNull("epgId")) null else channel.getString("epgId")
                } catch (e: Exception) {
                    null
                }
                
                if (epgId.isNullOrEmpty()) {
                    // A channel without an epgId yields an empty list and is not cached.
                    return ArrayList<JSONObject>()
                }
                
                val context = SboxApplication.appContext
                val serverConfig = ContentsManager.getInstance().serverConfig
                var epgDir = "${context.filesDir.absolutePath}/Server/${serverConfig.getString("fileName")}/epg"
                
                try {
                    // Uses the external Documents dir when storage is mounted. getExternalFilesDir
                    // can return null, and that throws at !! and falls back to internal storage.
                    if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                        epgDir = "${context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!.absolutePath}/Server/${serverConfig.getString("fileName")}/epg"
                    }
                } catch (e: Exception) {
                    epgDir = "${context.filesDir.absolutePath}/Server/${serverConfig.getString("fileName")}/epg"
                }
                
                val epgFilePath = "$epgDir/$epgId"
                val epgFile = File(epgFilePath)
                // Rejects an epgId such as "../x" that would resolve outside the epg directory.
                if (!isInsideDir(epgDir, epgFile)) {
                    return ArrayList<JSONObject>()
                }
                
                // The result of toLong is discarded. A non-numeric entry throws, and the outer
                // catch returns an empty list.
                val configData = epgConfig
                val needsUpdate = try {
                    if (configData.isNull(epgId)) "0" else configData.getString(epgId)
                } catch (e: Exception) {
                    "0"
                }
                // The stored refresh time has to be a valid number
                needsUpdate.toLong()
                
                val loaded = ArrayList<JSONObject>()
                
                if (epgFile.exists()) {
                    val encodedData = epgFile.readBytes()
                    val decodedData = try {
                        ContentDecoder.decode(encodedData)
                    } catch (e: Exception) {
                        // Fall back to plain UTF-8 text if the file can't be decoded
                        String(encodedData, Charsets.UTF_8)
                    }
                    val epgData = JSONObject(decodedData)
                    val progs = try {
                        if (epgData.isNull("progs")) null else epgData.getJSONArray("progs")
                    } catch (e: Exception) {
                        null
                    }
                    if (progs == null || progs.length() == 0) {
                        return ArrayList<JSONObject>()
                    }
                    // Channels sharing an epgId share the file, so each programme names the asking channel.
                    for (i in 0 until progs.length()) {
                        loaded.add(progs.getJSONObject(i).put("channelId", chId))
                    }
                }
                
                // Empty results are never cached, so a later call reads the file again.
                if (loaded.size <= 0) {
                    return ArrayList<JSONObject>()
                }
                // Caches every program, so later calls with a different time filter the same list.
                epgCache.put(chId, loaded)
                loaded
            } catch (e: Exception) {
                return ArrayList<JSONObject>()
            }

            val filter = ArrayList<JSONObject>()
            for (i in 0 until programs.size) {
                try {
                    val endTime = programs[i].getLong("endUtcMs")
                    if (endTime > time) {
                        filter.add(programs[i])
                    }
                } catch (e: Exception) {
                    // Skip programs without valid endUtcMs
                }
            }
            return filter
        }
    }
}
