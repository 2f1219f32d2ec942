/*
 * Runs a loop, for as long as the given scope is active, that takes channel ids from the view
 * model's two queues (priority first) and keeps each channel's EPG file on disk holding programmes
 * that have not yet ended. For each id it resolves the channel's epgId and file path, reads and
 * decodes the stored programmes, and fetches new ones from the ContentsManager when the refresh
 * time in the repository's epgConfig has passed or nothing future is stored. A fetched result is
 * encoded back to the file, and a new refresh time six hours ahead is saved through saveConfig.
 * Only priority ids put their programmes into the repository's epgCache and trigger updateEpgs on
 * the main dispatcher. When both queues are empty it waits a second and, at most once a day,
 * refills the pending queue with every catalog channel id.
 */
package app.channels

import android.content.Context
import android.os.Environment
import app.sbox.leanback.trezorx.SboxApplication
import codec.ContentDecoder
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * Canonical paths resolve ".." segments and symlinks before the prefix test; the added separator
 * stops a sibling such as "epg2" from matching a base of "epg". For example, base /a/epg with
 * epgId "../x" gives /a/x, which fails.
 */
private fun isInsideDir(dir: String, file: File): Boolean {
    val base = File(dir).canonicalFile
    val target = file.canonicalFile
    return target.path.startsWith(base.path + File.separator)
}

/**
 * The loop stops only when scope.isActive turns false; the coroutine that calls this function is
 * not checked.
 */
suspend fun epgUpdateCoroutine(scope: CoroutineScope, view: EpgRepository.EpgUpdateViewModel, repository: EpgRepository) {
    val pendingChannelIds: LinkedBlockingQueue<String> = view.pendingChannelIds
    val priorityChannelIds: LinkedBlockingQueue<String> = view.priorityChannelIds

    // Starting at 0 makes the first moment both queues are empty trigger an immediate refill;
    // after that it holds a time one day after the last refill.
    var dateLastRefresh: Long = 0

    val realm = ChannelCatalog.getInstance()

    // Channel ids seed the queue until the first refill. Entries without "id" are skipped.
    for (group in realm.channels) {
        try {
            val gid = group.getString("id")
            pendingChannelIds.add(gid)
        } catch (e1: Exception) {
        }
    }

    // Each failure inside the loop ends with continue, so that channel is dropped for this pass
    // and is only handled again once it is queued again or the daily refill runs.
    while (scope.isActive) {
        // Priority channels are polled first; only their results are cached and pushed to the UI
        val priorityId = priorityChannelIds.poll()
        // poll does not block and returns null on an empty queue, so a pending id is taken only
        // when no priority id is waiting.
        val isPriority = priorityId != null
        val chId = priorityId ?: pendingChannelIds.poll()

        if (chId == null) {
            val current = Date().time
            if (dateLastRefresh < current) {
                // Refill the queue once a day
                val calendar = Calendar.getInstance()
                calendar.setTime(Date())
                calendar.add(Calendar.DATE, +1)
                dateLastRefresh = calendar.getTime().getTime()
                pendingChannelIds.clear()
                for (channel in realm.channels) {
                    try {
                        val cid = channel.getString("id")
                        pendingChannelIds.add(cid)
                    } catch (e1: Exception) {
                    }
                }
            }
            // The delay stops an empty loop from spinning; priority ids added during the wait are
            // picked up on the next pass.
            delay(1000)
            continue
        }

        val channel: JSONObject
        val epgId: String
        val context: Context
        val serverConfig: JSONObject

        try {
            // getJSONObject throws for an id that is missing from channelsById, and the catch
            // below skips it.
            channel = realm.channelsById.getJSONObject(chId)
            val channelEpgId = try {
                if (channel.isNull("epgId")) null else channel.getString("epgId")
            } catch (e: Exception) {
                null
            }
            if (channelEpgId == null || channelEpgId.length == 0) {
                continue
            }
            epgId = channelEpgId
            context = SboxApplication.appContext
        } catch (e1: Exception) {
            continue
        }
        try {
            serverConfig = ContentsManager.getInstance().serverConfig
        } catch (e1: Exception) {
            continue
        }

        val epgFile: File
        val checkUpdate: Boolean
        var futurePrograms: ArrayList<JSONObject>
        val encodedData: ByteArray?
        try {
            // Same directory rule as getProgramsAfter (external Documents storage when mounted,
            // otherwise internal files), so both read the same file.
            var epgDir = "${context.filesDir.absolutePath}/Server/${serverConfig.getString("fileName")}/epg"
            try {
                if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                    epgDir = "${context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!.absolutePath}/Server/${serverConfig.getString("fileName")}/epg"
                }
            } catch (e: Exception) {
                epgDir = "${context.filesDir.absolutePath}/Server/${serverConfig.getString("fileName")}/epg"
            }
            epgFile = File("$epgDir/$epgId")
            // epgId comes from channel data and becomes a file name, so a value that resolves
            // outside the epg directory skips the channel.
            if (!isInsideDir(epgDir, epgFile)) {
                continue
            }

            val configData = repository.epgConfig
            val needsUpdate = try {
                if (configData.isNull(epgId)) "0" else configData.getString(epgId)
            } catch (e: Exception) {
                "0"
            }
            // A missing entry gives "0", which makes checkUpdate true, so a channel that has never
            // been fetched is fetched; a non-numeric stored value makes toLong throw and skips the
            // channel.
            val needsUpdateTime = needsUpdate.toLong()
            checkUpdate = needsUpdateTime < Date().time

            futurePrograms = ArrayList<JSONObject>()
            // With no file, futurePrograms stays empty, which forces a fetch below.
            encodedData = if (epgFile.exists()) epgFile.readBytes() else null
        } catch (e: Exception) {
            continue
        }

        if (encodedData != null) {
            val decodedData = try {
                ContentDecoder.decode(encodedData)
            } catch (e: Exception) {
                try {
                    String(encodedData, Charsets.UTF_8)
                } catch (e2: Exception) {
                    continue
                }
            }
            try {
                val epgData = JSONObject(decodedData)
                val progs = try {
                    if (epgData.isNull("progs")) null else epgData.getJSONArray("progs")
                } catch (e: Exception) {
                    null
                }

                // An empty stored list ends this channel's pass here, without a fetch, even when
                // checkUpdate is true.
                if (progs == null || progs.length() == 0) {
                    continue
                }

                val currentTime = Date().time
                for (i in 0 until progs.length()) {
                    try {
                        // The file may have been written for another channel with this epgId.
                        val prog = progs.getJSONObject(i).put("channelId", chId)
                        val endTime = prog.getLong("endUtcMs")
                        if (endTime > currentTime) {
                            futurePrograms.add(prog)
                        }
                    } catch (e: Exception) {
                    }
                }
            } catch (e: Exception) {
                // A file that does not parse leaves futurePrograms empty, so the channel is fetched again.
                futurePrograms.clear()
            }
        }

        try {
            // Re-fetch when the stored refresh time has passed or no future programs are stored
            if (checkUpdate || futurePrograms.size == 0) {
                // An empty result ends the pass and leaves both the file and the refresh time
                // unchanged.
                val jsonData = ContentsManager.getInstance().getEpg(channel)
                if (jsonData.length() == 0) {
                    continue
                }

                val progs = try {
                    if (jsonData.isNull("progs")) null else jsonData.getJSONArray("progs")
                } catch (e: Exception) {
                    null
                }
                if (progs == null || progs.length() == 0) {
                    continue
                }

                val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                // The Z pattern reads a numeric offset, such as +0100, after the fourteen date and
                // time digits, so the parsed instant already takes that offset into account.
                val sdf = SimpleDateFormat("yyyyMMddHHmmss Z")
                sdf.setCalendar(calendar)

                var epgType = 0
                try {
                    epgType = serverConfig.getInt("epgType")
                } catch (e: Exception) {
                }
                // Only epgType 1 converts start/stop strings into millisecond fields; other types
                // add each programme as delivered, without setting channelId here.
                val isTimeS = epgType == 1

                futurePrograms = ArrayList<JSONObject>()

                for (i in 0 until progs.length()) {
                    val prog = progs.getJSONObject(i)
                    if (isTimeS) {
                        try {
                            val start1 = try {
                                if (prog.isNull("start")) "0" else prog.getString("start")
                            } catch (e: Exception) {
                                "0"
                            }
                            // A missing start becomes "0", which does not match the pattern, so
                            // parse throws and the catch skips the programme.
                            calendar.time = sdf.parse(start1)
                            val startUtcMs = calendar.time.time
                            if (startUtcMs == 0L) continue

                            val stop1 = try {
                                if (prog.isNull("stop")) "0" else prog.getString("stop")
                            } catch (e: Exception) {
                                "0"
                            }
                            calendar.time = sdf.parse(stop1)
                            val endUtcMs = calendar.time.time
                            if (endUtcMs == 0L) continue

                            prog.put("startUtcMs", startUtcMs)
                            prog.put("endUtcMs", endUtcMs)
                            prog.put("channelId", chId)
                        } catch (e: Exception) {
                            continue
                        }
                    }

                    // Fetched programmes are not filtered by end time, unlike those read from the
                    // file, so past entries reach the cache too.
                    futurePrograms.add(prog)
                }

                if (futurePrograms.size > 0) {
                    // The whole jsonData is written, not futurePrograms; the put calls above
                    // changed the same objects inside its array, so the file carries the converted
                    // fields.
                    jsonData.put("chId", chId)

                    // write to file
                    epgFile.parentFile?.mkdirs()
                    epgFile.writeBytes(ContentDecoder.encode(jsonData.toString()))

                    val cal = Calendar.getInstance()
                    cal.setTime(Date())
                    // The next refresh falls six hours from now; it is stored as a string because
                    // the reading side uses getString and toLong.
                    cal.add(Calendar.HOUR, +6)
                    repository.epgConfig.put(epgId, cal.getTime().getTime().toString())
                    // If saving throws, the outer catch skips the cache step below for this
                    // channel.
                    EpgRepository.saveConfig(repository)
                }
            }

            // Non-priority ids only refresh the files; getProgramsAfter fills the cache from those
            // files later.
            if (futurePrograms.size > 0 && isPriority) {
                repository.epgCache.put(chId, futurePrograms)
                // A fresh Main scope for each update means listeners and guide items run on the
                // main thread while this loop goes on.
                CoroutineScope(Dispatchers.Main).launch {
                    updateEpgs(repository, chId)
                }
            }
        } catch (e: Exception) {
        }
    }
}
