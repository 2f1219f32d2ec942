/*
 * Keeps an in-memory cache of playback progress records, grouped by a data id made of the
 * lowercased content type plus an optional xtKey, and mirrors changes into the play database
 * through PlayDatabaase's DAO. syncPlayData reloads one group from the database for the current
 * server. resolvePlayData reads a cached record back as JSON and can copy its episode map into the
 * matching episode group. updatePlayData writes new progress into the cache and launches
 * background inserts or updates. Every method swallows exceptions, so bad input gives an empty
 * result or no change, and a group must be synced or updated before resolvePlayData can find
 * anything in it.
 */
package app.channels

import app.sbox.leanback.trezorx.SboxApplication
import app.sbox.leanback.trezorx.database.PlayData
import app.sbox.leanback.trezorx.database.PlayDatabaase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.util.Locale

class PlayDataManager {
    /**
     * Maps each data id to a JSONObject whose keys are media ids and whose values are PlayData
     * objects held as plain objects, not JSON; e.g. type "xtSeries" with xtKey "abc" is grouped
     * under "xtseriesabc".
     */
    val dataMap = JSONObject()

    /**
     * Serializes only the background database writes launched by updatePlayData; dataMap itself is
     * read and changed without this lock.
     */
    private val writeLock = Mutex()

    /**
     * Returns a new JSONObject parsed from the cached record's value, so callers can change it
     * without touching the cache; a missing server config, type, group or record gives an empty
     * JSONObject.
     */
    fun resolvePlayData(
        contents: JSONObject,
        isResolveEpisodes: Boolean,
    ): JSONObject {
        val serverId: String
        val type: String
        val xtKey: String

        try {
            serverId = ContentsManager.getInstance().serverConfig.getString("fileName")

            type = contents.getString("type").lowercase(Locale.ROOT)
        } catch (_: Exception) {
            return JSONObject()
        }

        // Null, absent or unreadable xtKey becomes "", the value is lowercased, and "movie" or
        // "series" also collapses to "" so those contents share the plain type group; e.g. "Movie"
        // gives "" while "ABC" gives "abc".
        xtKey =
            try {
                if (contents.isNull("xtKey")) {
                    ""
                } else {
                    contents.getString("xtKey")
                }
            } catch (_: Exception) {
                ""
            }.lowercase(Locale.ROOT)
                .let { if (it == "movie" || it == "series") "" else it }

        try {
            val dataId = type + xtKey
            var mediaId = contents.getString("id").lowercase(Locale.ROOT)

            // Episode records are keyed by id plus epNum, e.g. id "S1" with epNum 3 gives "s1:3",
            // matching the key updatePlayData stores.
            if (type.equals("episode", true)) {
                mediaId += ":" + contents.get("epNum")
            }

            // getJSONObject and get throw when the group or media id is absent, and the cast
            // throws if the value is not PlayData; all of these reach the outer catch and return
            // an empty object.
            val contentsMap = dataMap.getJSONObject(dataId)

            val data = contentsMap.get(mediaId) as PlayData

            val result = JSONObject(data.value)

            if (isResolveEpisodes) {
                // Any failure while resolving episodes still returns the stored result
                try {
                    val episodeMap = result.getJSONObject("epMap")

                    // "xtseries" maps to "xtepisode" and "series" to "episode"; any other type
                    // keeps its own name, so its episodes go back into the same group.
                    val episodesType: String =
                        if (type.equals("xtseries", true)) {
                            "xtepisode"
                        } else if (type.equals("series", true)) {
                            "episode"
                        } else {
                            type
                        }

                    // xtKey is already normalized above, so this appends the same suffix as
                    // dataId; e.g. "xtseriesabc" gives "xtepisodeabc".
                    val episodesDataId: String =
                        episodesType +
                            if (xtKey == "movie" || xtKey == "series") {
                                ""
                            } else {
                                xtKey
                            }

                    val keys = episodeMap.keys()

                    // An existing episode group is reused, so entries from other series stay in
                    // it.
                    val episodesMap =
                        if (dataMap.has(episodesDataId)) dataMap.getJSONObject(episodesDataId) else JSONObject()

                    while (keys.hasNext()) {
                        val episodeId = keys.next()

                        val episode = episodeMap.getJSONObject(episodeId)

                        // Each episode becomes a new PlayData with rowId 0 holding the episode
                        // JSON text; an entry already stored under the same episodeId is replaced,
                        // rowId included.
                        val data =
                            PlayData(
                                0L,
                                serverId,
                                episodesDataId,
                                episodeId,
                                episode.toString(),
                            )

                        // Episodes are added to the map stored under episodesDataId, which is
                        // created when it does not exist yet.
                        episodesMap.put(episodeId, data)
                    }

                    // A new group is stored only when it gained entries, so an empty epMap leaves
                    // dataMap unchanged.
                    if (episodesMap.length() > 0) {
                        dataMap.put(episodesDataId, episodesMap)
                    }
                } catch (_: Exception) {
                }
            }

            return result
        } catch (_: Exception) {
            return JSONObject()
        }
    }

    /**
     * Rebuilds one group from the database for the current server; mediaType must be the full
     * group key (type plus xtKey), since it is both the dataMap key and the query type. Always
     * returns Unit.
     */
    fun syncPlayData(mediaType: String?): Any {
        try {
            // A null mediaType throws here and is swallowed before anything is removed, leaving
            // the cache as it was.
            val mediaTypeLow = mediaType!!.lowercase(Locale.ROOT)

            // Removing first means a failed query or an empty result leaves the group absent
            // instead of stale.
            dataMap.remove(mediaTypeLow)

            val serverId = ContentsManager.getInstance().serverConfig.getString("fileName")

            // This query runs on the caller's thread; only updatePlayData moves database work to
            // Dispatchers.IO.
            val playDao = PlayDatabaase.provider.getDatabase(SboxApplication.appContext).playDao()

            val playList =
                playDao.findByServerAndType(
                    serverId,
                    mediaTypeLow,
                )

            val contentsMap = JSONObject()

            // Rows are keyed by their stored mediaId; when two rows share one, the later row in
            // the list wins.
            for (playData in playList) {
                contentsMap.put(playData.mediaId, playData)
            }

            if (contentsMap.length() > 0) {
                dataMap.put(mediaTypeLow, contentsMap)
            }
        } catch (_: Exception) {
        }
        return Unit
    }

    /**
     * Records progress in the cache and persists the changed record in the background. For
     * xtEpisode and episode contents the parent series record, keyed by seriesId, gets the latest
     * p, d, seasonNum, epId and the episode's progress inside epMap, then the episode itself is
     * cached; other types are stored as one record per mediaId.
     */
    fun updatePlayData(
        contents: JSONObject,
        progress: JSONObject,
    ) {
        try {
            val serverId = ContentsManager.getInstance().serverConfig.getString("fileName")

            var type = contents.getString("type")
            val xtKey =
                try {
                    if (contents.isNull("xtKey")) {
                        ""
                    } else {
                        contents.getString("xtKey")
                    }.lowercase(Locale.ROOT)
                        .let { if (it == "movie" || it == "series") "" else it }
                } catch (e: Exception) {
                    ""
                }

            type = type.lowercase(Locale.ROOT)
            var mediaId = contents.getString("id").lowercase(Locale.ROOT)

            // Doubles as the new, empty group when the series group does not exist yet.
            var contentsMap = JSONObject()

            // type is already lowercase, so the case-insensitive comparison is what lets
            // "xtEpisode" match; xtEpisode media ids get no epNum suffix, unlike the episode
            // branch.
            if (type.equals("xtEpisode", true)) {
                // 시리즈 정보 생성 및 업데이트
                val dataType = "xtseries$xtKey"

                contentsMap =
                    if (dataMap.has(dataType)) {
                        dataMap.getJSONObject(dataType)
                    } else {
                        dataMap.put(dataType, contentsMap)
                        contentsMap
                    }

                val seriesId = contents.getString("seriesId")

                // Existing series: its JSON is rebuilt and written back into data.value, changing
                // the cached object in place.
                if (contentsMap.has(seriesId)) {
                    val data = contentsMap[seriesId] as PlayData

                    val seriesInfo = JSONObject(data.value)

                    // progress must hold p and d; a missing key throws and stops the update, but a
                    // series group created just above stays in dataMap.
                    seriesInfo.put("p", progress.get("p"))
                    seriesInfo.put("d", progress.get("d"))
                    seriesInfo.put("seasonNum", contents.get("seasonNum"))
                    seriesInfo.put("epId", mediaId)

                    var episodeMap = JSONObject()
                    episodeMap =
                        if (seriesInfo.has("epMap")) {
                            seriesInfo.getJSONObject("epMap")
                        } else {
                            seriesInfo.put("epMap", episodeMap)
                            episodeMap
                        }

                    episodeMap.put(mediaId, progress)

                    data.value = seriesInfo.toString()

                    // The update is skipped while rowId is still 0, that is, until an insert has
                    // stored its row id on this same object.
                    CoroutineScope(Dispatchers.IO).launch {
                        val playDao =
                            PlayDatabaase.provider.getDatabase(SboxApplication.appContext).playDao()
                        writeLock.withLock { if (data.rowId != 0L) playDao.update(data) }
                    }
                } else {
                    // New series: a record with rowId 0 is cached at once, and the background
                    // insert later stores the returned row id on the same object, which lets later
                    // updates persist.
                    val seriesInfo = JSONObject()

                    seriesInfo.put("p", progress.get("p"))
                    seriesInfo.put("d", progress.get("d"))
                    seriesInfo.put("seasonNum", contents.get("seasonNum"))
                    seriesInfo.put("epId", mediaId)

                    val episodeMap =
                        JSONObject().apply {
                            put(mediaId, progress)
                        }

                    seriesInfo.put("epMap", episodeMap)

                    val data =
                        PlayData(
                            0L,
                            serverId,
                            dataType,
                            seriesId,
                            seriesInfo.toString(),
                        )

                    contentsMap.put(seriesId, data)

                    CoroutineScope(Dispatchers.IO).launch {
                        val playDao =
                            PlayDatabaase.provider.getDatabase(SboxApplication.appContext).playDao()
                        writeLock.withLock { data.rowId = playDao.insert(data) }
                    }
                }

                // 컨텐츠 업데이트
                val contentsDataType = type + xtKey

                // The episode goes into its own group, e.g. "xtepisodeabc", as a new PlayData with
                // rowId 0 each time; no database write is launched for it here.
                contentsMap =
                    if (dataMap.has(contentsDataType)) {
                        dataMap.getJSONObject(contentsDataType)
                    } else {
                        JSONObject().also { dataMap.put(contentsDataType, it) }
                    }

                contentsMap.put(
                    mediaId,
                    PlayData(
                        0L,
                        serverId,
                        contentsDataType,
                        mediaId,
                        progress.toString(),
                    ),
                )
            } else if (type.equals("episode", true)) {
                // 시리즈 정보 생성 및 업데이트
                val dataType = "series$xtKey"

                contentsMap =
                    if (dataMap.has(dataType)) {
                        dataMap.getJSONObject(dataType)
                    } else {
                        dataMap.put(dataType, contentsMap)
                        contentsMap
                    }

                val seriesId = contents.getString("seriesId")

                // A missing epNum leaves mediaId unsuffixed instead of aborting; e.g. id "s1" with
                // epNum 3 becomes "s1:3", which is then used for epId, the epMap key and the
                // episode record.
                try {
                    mediaId += ":" + contents.get("epNum")
                } catch (_: Exception) {
                }

                if (contentsMap.has(seriesId)) {
                    val data = contentsMap[seriesId] as PlayData

                    val seriesInfo = JSONObject(data.value)

                    seriesInfo.put("p", progress.get("p"))
                    seriesInfo.put("d", progress.get("d"))
                    seriesInfo.put("seasonNum", contents.get("seasonNum"))
                    seriesInfo.put("epId", mediaId)

                    // Reuses the stored epMap or attaches a new empty one to seriesInfo before the
                    // episode's progress is added.
                    val episodeMapJo = if (seriesInfo.has("epMap")) seriesInfo.getJSONObject("epMap") else JSONObject().apply { seriesInfo.put("epMap", this) }

                    episodeMapJo.put(mediaId, progress)

                    data.value = seriesInfo.toString()

                    CoroutineScope(Dispatchers.IO).launch {
                        val playDao =
                            PlayDatabaase.provider.getDatabase(SboxApplication.appContext).playDao()
                        writeLock.withLock { if (data.rowId != 0L) playDao.update(data) }
                    }
                } else {
                    val seriesInfo =
                        JSONObject().apply {
                            put("p", progress.get("p"))
                            put("d", progress.get("d"))
                            put("seasonNum", contents.get("seasonNum"))
                            put("epId", mediaId)
                        }

                    val episodeMap =
                        JSONObject().apply {
                            put(mediaId, progress)
                        }

                    seriesInfo.put("epMap", episodeMap)

                    val data =
                        PlayData(
                            0L,
                            serverId,
                            dataType,
                            seriesId,
                            seriesInfo.toString(),
                        )

                    contentsMap.put(seriesId, data)

                    CoroutineScope(Dispatchers.IO).launch {
                        val playDao =
                            PlayDatabaase.provider.getDatabase(SboxApplication.appContext).playDao()
                        writeLock.withLock { data.rowId = playDao.insert(data) }
                    }
                }

                // 컨텐츠 업데이트
                val contentsDataType = type + xtKey

                contentsMap =
                    if (dataMap.has(contentsDataType)) {
                        dataMap.getJSONObject(contentsDataType)
                    } else {
                        JSONObject().also { dataMap.put(contentsDataType, it) }
                    }

                contentsMap.put(
                    mediaId,
                    PlayData(
                        0L,
                        serverId,
                        contentsDataType,
                        mediaId,
                        progress.toString(),
                    ),
                )
            } else {
                // 영화 업데이트

                val dataType = type + xtKey

                // Movies and any other type are grouped under type plus xtKey; e.g. type "Movie"
                // with xtKey "Movie", normalized to "", gives the group "movie".
                contentsMap = if (dataMap.has(dataType)) dataMap.getJSONObject(dataType) else JSONObject().apply { dataMap.put(dataType, this) }

                if (contentsMap.has(mediaId)) {
                    val data = contentsMap[mediaId] as PlayData

                    // Only the new progress JSON is kept; the earlier value is overwritten.
                    data.value = progress.toString()

                    CoroutineScope(Dispatchers.IO).launch {
                        val playDao =
                            PlayDatabaase.provider.getDatabase(SboxApplication.appContext).playDao()
                        writeLock.withLock { if (data.rowId != 0L) playDao.update(data) }
                    }
                } else {
                    val data =
                        PlayData(
                            0L,
                            serverId,
                            dataType,
                            mediaId,
                            progress.toString(),
                        )

                    contentsMap.put(mediaId, data)

                    CoroutineScope(Dispatchers.IO).launch {
                        val playDao =
                            PlayDatabaase.provider.getDatabase(SboxApplication.appContext).playDao()
                        writeLock.withLock { data.rowId = playDao.insert(data) }
                    }
                }
            }
        } catch (_: Exception) {
        }
    }

    companion object {
        @Volatile
        private var mInstance: PlayDataManager? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside synchronized keeps two threads from each creating a manager with
         * its own dataMap.
         */
        val instance: PlayDataManager
            get() {
                mInstance?.let { return it }
                return synchronized(this) {
                    mInstance?.let { return@synchronized it }
                    PlayDataManager().also { mInstance = it }
                }
            }
    }
}
