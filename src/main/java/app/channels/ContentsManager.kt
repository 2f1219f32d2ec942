/*
 * Holds shared state for one selected server, together with the menu setup built from a connector
 * response. getInstance creates the manager and runs loadConfig, which reads host lists through
 * SboxNative and config files from app storage. switchServer sets portalProvider and serverConfig,
 * which ChannelCatalog reads, and loadConnector rebuilds addons, clients, searchItems and the menu
 * description. Favorites, locks and recent history are JSON maps; each change rewrites its map's
 * file under Server/<fileName>/ and then calls refresh listeners and, for favorites, change
 * listeners. Most methods catch errors and return empty objects or false.
 */
package app.channels

import androidx.lifecycle.ViewModel
import androidx.preference.PreferenceManager

import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.SboxApplication

import app.addons.BaseAddon
import app.addons.CustContentAddon
import app.addons.PagedAddon
import app.addons.PlugflixAddon
import app.addons.EventsAddon
import app.addons.YTSearchAddon
import app.addons.YoutubeAddon

import cast.BaseCast

import app.vod.xtream.RecentContents
import app.vod.xtream.XtreamLiveSource
import app.vod.xtream.XtreamSeriesProvider
import app.vod.xtream.XtreamVodProvider

import com.bumptech.glide.Glide
import com.synedor.leanback.utils.SboxNative

import files.FileUtils2

import java.io.File
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import network.NetworkClient

import org.json.JSONArray
import org.json.JSONObject

import app.portal.PortalProvider
import app.portal.XtreamProvider

import utils.AppUtils

class ContentsManager private constructor() {

    // Coroutine blocks started from getServerInfo; each hands the key to the YouTube addon
    private fun ytAddonBlock1(addon: YoutubeAddon, key: String): suspend CoroutineScope.() -> Unit = {
        addon.loadChannel(key)
    }

    private fun ytAddonBlock2(addon: YoutubeAddon, key: String): suspend CoroutineScope.() -> Unit = {
        addon.loadChannel(key)
    }

    private fun ytAddonBlock3(addon: YoutubeAddon, key: String): suspend CoroutineScope.() -> Unit = {
        addon.loadChannel(key)
    }


    var isLoaded: Boolean = false
    /**
     * Set from the connector's "show_vod_history", defaulting to true when that key is missing.
     */
    var showVodHistory: Boolean = false

    /**
     * Assigned by loadConfig during the first getInstance call, from config.dat or as an empty
     * object; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var appConfig: JSONObject
    /**
     * Null until switchServer picks a provider. ChannelCatalog.loadChannels returns false while it
     * is null, and getEpg's portal step throws into its own catch.
     */
    var portalProvider: PortalProvider? = null

    /**
     * The selected server; its "fileName" names the Server/<fileName>/ folder for favMap.dat,
     * lockMap.dat and recentContents.dat. Until switchServer runs it is empty, so every write that
     * needs fileName throws inside its try and is skipped.
     */
    var serverConfig: JSONObject = JSONObject()
    var channelList: ArrayList<JSONObject> = ArrayList()
    var pageInfo: JSONObject = JSONObject()
    var catalog = JSONObject()
    /**
     * Lowercased group title mapped to a Boolean that enables the group. loadGroupFilter merges
     * saved values into it, ChannelCatalog adds new titles as true, and saveServer writes it into
     * the server file.
     */
    var groupFilterMap: JSONObject = JSONObject()
    var recentKeywords: JSONArray = JSONArray()
    /**
     * Per lowercased content type, an object holding "map" (id to true) and "list" (an ArrayList
     * of ids, newest first). The "itv" entry feeds ChannelCatalog.fillHistory.
     */
    var recentContents: JSONObject = JSONObject()

    /**
     * Favorite key, built from type and xtKey as in addFavorite, mapped to an object of id to
     * either the full contents or true.
     */
    var favMap: JSONObject = JSONObject()
    /**
     * Lowercased type mapped to an object of locked ids; isLocked reads it and addLock and
     * removeLock change it.
     */
    var lockMap: JSONObject = JSONObject()
    /**
     * xtKey mapped to the RecentContents client built for an xtream menu. loadConnector replaces
     * it, and the recent-content and favorite methods look clients up here.
     */
    var clients: JSONObject = JSONObject()
    /**
     * Holds "vod" and "series" ArrayLists that the favorite methods append to and remove from.
     * When a list is absent the cast fails and only that step is skipped.
     */
    var vodLists: JSONObject = JSONObject()
    var pendingInfo: JSONObject = JSONObject()
    /**
     * Plugin key from the connector's preload.plugins, mapped to that plugin's JSON.
     */
    val homeParams: HashMap<String, JSONObject> = HashMap()
    var extras: JSONObject = JSONObject()
    var defaultNotice: String = ""
    /**
     * operatorNotice, qrImageUrl, qrData and qrLabel are overwritten by each loadConnector call;
     * missing keys reset them to empty strings and "Scan Me".
     */
    var operatorNotice: String = ""
    var qrImageUrl: String = ""
    var qrData: String = ""
    var qrLabel: String = "Scan Me"
    var appIndicator: String = ""
    /**
     * Addon cache for one loadConnector run, keyed by "plugflix", "ytSearch", "world_soccer" or a
     * plugin id, so menus naming the same key share one addon. A cached value of another class
     * fails the cast and is replaced by a new addon under the same key.
     */
    var addons: JSONObject = JSONObject()

    /**
     * Copy-on-write set, so notifyChanged walks a snapshot and a listener may add or remove change
     * listeners during onChanged.
     */
    val changeListeners = CopyOnWriteArraySet<ChangeListener>()
    /**
     * Plain ArrayList: a listener that adds or removes refresh listeners inside onRefresh makes
     * the loop in notifyRefresh throw ConcurrentModificationException.
     */
    val refreshListeners = ArrayList<RefreshListener>()
    val observers = CopyOnWriteArraySet<Any>()

    /**
     * Its job is cancelled by switchServer and exit, and its infos map carries the "watching"
     * entry set by setWatching.
     */
    val watchDog = WatchDog()

    var stateHolder = StateHolder()

    /**
     * Set from the connector's "ip" and reset to an empty string when that key is absent.
     */
    var ip: String = ""

    /**
     * Every object in the connector's "dohReqInfo" array; dohReqInfo holds the first one or an
     * empty object. The list is cleared only when the array is present, so a response without it
     * keeps the previous entries.
     */
    var dohReqInfos: ArrayList<JSONObject> = ArrayList<JSONObject>()
    var dohReqInfo: JSONObject = JSONObject()

    var searchItems = ArrayList<JSONObject>()
    /**
     * Feed url mapped to its YoutubeAddon, so each url gets one addon and one loadChannel launch
     * per loadConnector run.
     */
    var youtubeAddons: JSONObject = JSONObject()

    /**
     * Filled by the native "bmx.getHostInfo" call. The "qr" and "bc" arrays list candidate hosts,
     * "curQr" and "curBc" remember the host that last answered without "netErrCode", and
     * loadConnector adds "wd".
     */
    var getHostInfo: JSONObject = JSONObject()

    companion object
    {
        @JvmField
        @Volatile
        var instance: ContentsManager? = null

        // Double-checked lazy creation; the config is loaded once on first access.
        @JvmStatic
        fun getInstance(): ContentsManager {
            return instance ?: synchronized(this)
            {
                instance ?: ContentsManager().also {
                    instance = it
                    instance?.let { manager -> loadConfig(manager) }
                }
            }
        }

        // Prepares the manager for another server: the group filter is merged in first, then the
        // provider is picked, the server stored, and the watchdog and EPG jobs cancelled. A
        // serverType of "Stalker" in any letter case gives a PortalProvider; any other value, or
        // none, gives an XtreamProvider. Always returns true.
        @JvmStatic
        fun switchServer(manager: ContentsManager, server: JSONObject, forcedByPortal: Boolean, enterUi: Int): Boolean {

            try {
                // Merges the saved filter into the current groupFilterMap instead of replacing it,
                // and stores that map inside server.
                manager.loadGroupFilter(server)
            } catch (e: Exception) {

            }

            manager.portalProvider = if (server.optString("serverType").equals("Stalker", true)) PortalProvider() else XtreamProvider()

            manager.serverConfig = server
            manager.watchDog.job?.cancel(null)
            EpgRepository.getInstance().viewModel.cancelJob()

            return true

        }

        @JvmStatic
        fun loadConfig(manager: ContentsManager): Boolean {
            // Host lists are read first so that requestQrCode and loadConnector have hosts to try.
            // A failing native call or an unparseable reply leaves getHostInfo as it was.
            try {
                val json = JSONObject()
                json.put("function","bmx.getHostInfo")
                val jsonString = json.toString()
                val serverInfo = SboxNative.getInstance().sboxJniCall(jsonString)
                manager.getHostInfo = JSONObject(serverInfo)
            }catch (e: Exception){
            }

            val ctx = SboxApplication.appContext
            // A missing config.dat, or one that does not parse, yields an empty appConfig rather
            // than an error.
            val configFilePath = ctx.filesDir.absolutePath + "/config.dat"
            val configFile = File(configFilePath)
            var json: String?
            if (configFile.exists()) {
                try {
                    json = FileUtils2.readFileToString(configFile, "UTF-8")

                    manager.appConfig = JSONObject(json)
                } catch (e: Exception) {

                    manager.appConfig = JSONObject()
                }

            } else {

                manager.appConfig = JSONObject()
            }

            try {
                // A config without "version" gets version 1 and is written back at once; a write
                // failure is swallowed.
                if (manager.appConfig.has("version").not())
                {
                    manager.appConfig.put("version", 1)
                    manager.saveConfig()
                }

            } catch (e: Exception) {

            }

            val recentKeywordsPath = ctx.filesDir.absolutePath + "/recentKeywords.dat"
            val keywordsFile = File(recentKeywordsPath)
            // An empty keywords file keeps the existing array, and a malformed one is ignored.
            if (keywordsFile.exists()) {
                try {
                    val text = FileUtils2.readFileToString(keywordsFile, "UTF-8")
                    if (text.length != 0) manager.recentKeywords = JSONArray(text)
                } catch (e: Exception) {

                }
            }

            // Returns true whatever happened above.
            return true
        }

    }

    // Reads a value, falling back to the default when it is missing or invalid.
    private fun safeString(src: JSONObject, key: String, def: String?): String? {
        return try {
            // A key holding JSON null also gives def, because isNull is checked before getString.
            if (!src.isNull(key)) src.getString(key) else def
        } catch (e: Exception) {
            def
        }
    }

    /**
     * Any failure, such as a missing key or a value getInt cannot convert, returns def.
     */
    private fun safeInt(src: JSONObject, key: String, def: Int): Int {
        var value = def
        try {
            value = src.getInt(key)
        } catch (e: Exception) {
        }
        return value
    }

    private fun safeBoolean(src: JSONObject, key: String, def: Boolean): Boolean {
        var value = def
        try {
            value = src.getBoolean(key)
        } catch (e: Exception) {
        }
        return value
    }

    /**
     * Returns null for a missing key, a JSON null or a value that is not an object; callers create
     * a new object or skip on null.
     */
    private fun safeJSONObject(src: JSONObject, key: String): JSONObject? {
        var value: JSONObject? = null
        try {
            if (!src.isNull(key)) value = src.getJSONObject(key)
        } catch (e: Exception) {
        }
        return value
    }

    /**
     * Replaces the previous "watching" entry; infos is a synchronized map, so this is one locked
     * put.
     */
    fun setWatching(input: JSONObject)
    {
        val infos = watchDog.infos
        infos.put("watching", input)
    }

    /**
     * Records contents as most recent. When its xtKey names a client that accepts the entry
     * (returns true), only a refresh is sent and nothing is written here. Otherwise, including
     * when xtKey is missing, the id goes to the front of recentContents under its type,
     * ChannelCatalog's history group is rebuilt, the whole map is written to recentContents.dat
     * and a refresh is sent. A missing type or id ends the method silently.
     */
    fun addRecentContent(contents: JSONObject)
    {
        try
        {
            val c = clients.get(contents.getString("xtKey")) as RecentContents
            if (c.addRecent(contents)) {
                notifyRefresh(false)
                return
            }
        }
        catch (e: Exception)
        {

        }

        try
        {
            val type = contents.getString("type").lowercase(Locale.getDefault())
            val id = contents.getString("id")

            // The first entry for a type starts with an empty map and an empty list.
            var historyAll = safeJSONObject(recentContents, type)
            if (historyAll == null)
            {
                try
                {
                    historyAll = JSONObject()
                    historyAll.put("map",JSONObject())
                    historyAll.put("list",ArrayList<Any>())
                    recentContents.put(type, historyAll)
                }
                catch (e: Exception)
                {
                    return
                }
            }
            var list: ArrayList<String>
            try
            {
                // A "list" that is not an ArrayList causes this type's history, map included, to
                // be replaced by new empty ones before the id is added.
                val o = historyAll.get("list")
                list = o as ArrayList<String>
            }
            catch (e: Exception)
            {
                list = ArrayList<String>()
                historyAll = JSONObject()
                historyAll.put("map",JSONObject())
                historyAll.put("list",list)
                recentContents.put(type, historyAll)
            }
            val map: JSONObject = historyAll.getJSONObject("map")


            // A known id is only moved to the front; the map already has it, so list and map stay
            // in step.
            if (map.has(id))
            {
                list.remove(id) // Move the key to the beginning
                list.add(0, id)
            }
            else
            {
                map.put(id,true)
                list.add(0, id)


                if (list.size > 50) // You can adjust the maximum size accordingly
                {
                    // With 50 ids stored, a new id makes 51, and the last, oldest id leaves both
                    // list and map, which keeps 50.
                    val lastKey = list[list.size - 1]
                    list.remove(lastKey)
                    map.remove(lastKey)
                }
            }

            // Rebuilds "*hist" for every type, although fillHistory only reads the "itv" list.
            val cat = ChannelCatalog.getInstance()
            cat.fillHistory()


            val ctx = SboxApplication.appContext

            // The path needs serverConfig's "fileName"; without it this line throws before writing
            // or notifying.
            val recentsPath = ctx.filesDir.absolutePath + "/Server/"+ serverConfig!!.getString("fileName") + "/recentContents.dat"

            FileUtils2.writeStringToFile(File(recentsPath),recentContents.toString())

            notifyRefresh(false)

        }
        catch (e: Exception)
        {

        }

    }

    /**
     * Asks a host for a QR payload through the native "bmx.qrcode" call; an empty action returns
     * an empty object without a call. A cached curQr is used alone, and its parsed reply is
     * returned as is, even with "netErrCode". Otherwise the "qr" hosts are tried in order, and the
     * first reply without "netErrCode" is returned and its host cached in curQr. When every host
     * fails, or host info has no "qr", the result is empty.
     */
    fun requestQrCode(action: String): JSONObject {
        var result = JSONObject()
        if (action.length == 0) {
            return result
        }
        val json = JSONObject()
        json.put("function", "bmx.qrcode")
        json.put("action", action)
        json.put("app", "trezorx")
        try {
            val curQr = safeString(getHostInfo, "curQr", "")!!
            if (curQr.length > 0) {
                json.put("host", curQr)
                NetworkClient.getInstance()
                return JSONObject(SboxNative.getInstance().sboxJniCall(json.toString()))
            }
            val hosts = getHostInfo.getJSONArray("qr")
            for (i in 0 until hosts.length()) {
                try {
                    val host = hosts.getString(i)
                    json.put("host", host)
                    NetworkClient.getInstance()
                    result = JSONObject(SboxNative.getInstance().sboxJniCall(json.toString()))
                    if (!result.has("netErrCode")) {
                        getHostInfo.put("curQr", host)
                        return result
                    }
                    // A failed host's reply is discarded, so a run in which all hosts fail ends
                    // with an empty object.
                    result = JSONObject()
                } catch (e: Exception) {
                }
            }
        } catch (e: Exception) {
            return result
        }
        return result
    }

    /**
     * Adds contents to favorites. The favMap entry is written first, and non-itv contents are also
     * appended to a vodLists list. Then the object goes into an in-memory list for its type:
     * ChannelCatalog's "*fav" for itv, or the client's favorites for xtMovie and xtSeries. favMap
     * is then written to favMap.dat, and refresh and change listeners are called. A missing type
     * or id returns before anything is stored, and the key built here must match isFavorite and
     * removeFavorite.
     */
    fun addFavorite(contents: JSONObject) {
        var type = ""
        var xtKey = ""
        try {
            type = contents.getString("type").lowercase(Locale.getDefault())
            // For example, type "xtMovie" with xtKey "3_movie" gives favKey "xtmovie3_movie",
            // while contents without an xtKey give the bare type, such as "itv".
            xtKey = safeString(contents, "xtKey", "")!!
            val keyType = xtKey.lowercase()
            // Favorites are grouped by type plus the xtream key unless it is a plain movie/series key
            val favKey = type + if (keyType == "movie" || keyType == "series") "" else keyType
            val id = contents.getString("id")
            var favs = safeJSONObject(favMap, favKey)
            if (favs == null) {
                favs = JSONObject()
                favMap.put(favKey, favs)
            }
            // itv and xt* entries store only true; every other type stores the whole contents
            // object.
            if (!type.equals("itv", ignoreCase = true) && !type.startsWith("xt", ignoreCase = true)) {
                favs.put(id, contents)
            } else {
                favs.put(id, true)
            }
            // isSeries, or the type xtSeries, selects the vodLists "series" list, but a server
            // whose serverType is "Stalker" always uses "vod". A missing list fails the cast and
            // skips only this step.
            if (!type.equals("itv", ignoreCase = true)) {
                try {
                    var isSeries = safeBoolean(contents, "isSeries", false)
                    if (type.equals("xtSeries", ignoreCase = true)) {
                        isSeries = true
                    }
                    val serverType = safeString(serverConfig!!, "serverType", "")!!
                    if (serverType.equals("Stalker", ignoreCase = true)) {
                        isSeries = false
                    }
                    val list = if (isSeries) {
                        vodLists.get("series") as ArrayList<JSONObject>
                    } else {
                        vodLists.get("vod") as ArrayList<JSONObject>
                    }
                    list.add(contents)
                } catch (e: Exception) {
                }
            }
        } catch (e: Exception) {
            return
        }
        try {
            // type is already lowercased, so the ignoreCase comparisons match "xtmovie" and
            // "xtseries".
            if (type.equals("itv", ignoreCase = true)) {
                try {
                    (ChannelCatalog.getInstance().groupMap.get("*fav") as ArrayList<JSONObject>).add(contents)
                } catch (e: Exception) {
                }
            } else if (type.equals("xtMovie", ignoreCase = true)) {
                try {
                    (clients.get(xtKey) as XtreamVodProvider).favorites.add(contents)
                } catch (e: Exception) {
                }
            } else if (type.equals("xtSeries", ignoreCase = true)) {
                try {
                    (clients.get(xtKey) as XtreamSeriesProvider).favorites.add(contents)
                } catch (e: Exception) {
                }
            }
            // Notifications are sent only after the file write succeeds; a missing fileName skips
            // the write and both notifications.
            val favPath = SboxApplication.appContext.filesDir.absolutePath + "/Server/" + serverConfig!!.getString("fileName") + "/favMap.dat"
            FileUtils2.writeStringToFile(File(favPath), favMap.toString())
            notifyRefresh(false)
            notifyChanged()
        } catch (e: Exception) {
        }
    }

    /**
     * Marks contents as locked under its lowercased type, writes lockMap.dat and sends a refresh;
     * change listeners are not called. A missing type, id or fileName ends the method silently.
     */
    fun addLock(contents: JSONObject) {
        try {
            val type = contents.getString("type").lowercase(Locale.getDefault())
            val id = contents.getString("id")
            var locks = safeJSONObject(lockMap, type)
            if (locks == null) {
                locks = JSONObject()
                lockMap.put(type, locks)
            }
            locks.put(id, true)
            val lockPath = SboxApplication.appContext.filesDir.absolutePath + "/Server/" + serverConfig!!.getString("fileName") + "/lockMap.dat"
            FileUtils2.writeStringToFile(File(lockPath), lockMap.toString())
            notifyRefresh(false)
        } catch (e: Exception) {
        }
    }

    /**
     * Runs on the main dispatcher. It cancels the watchdog job, finishes the task's activities,
     * then cancels the EPG job and clears GoblinManager's job holder.
     */
    fun exit() {
        CoroutineScope(Dispatchers.Main).launch {
            watchDog.job?.cancel(null)
            val activity = SboxApplication.mainActivity!!
            activity.finishAffinity()
            EpgRepository.getInstance().viewModel.cancelJob()
            GoblinManager.getInstance().jobHolder.cancelAndClear()
        }
    }

    /**
     * Returns programme data for a channel. With epgType 1 and a non-empty epgUb, the native
     * "bmx.getEpg" reply is returned as parsed, or as an empty object if it does not parse.
     * Otherwise, or when the request cannot be built (for example without "epgId"), the portal's
     * list is copied into "progs", which is set only when non-empty.
     */
    fun getEpg(channel: JSONObject): JSONObject {
        val result = JSONObject()
        val server = serverConfig!!
        val epgType = safeInt(server, "epgType", 0)
        val isUrlEpg = epgType == 1
        val epgUb = safeString(server, "epgUb", "")!!
        if (isUrlEpg && epgUb.length > 0) {
            try {
                val empty = JSONObject()
                val json = JSONObject()
                json.put("function", "bmx.getEpg")
                json.put("ub", epgUb)
                json.put("epgId", channel.getString("epgId"))
                val response = SboxNative.getInstance().sboxJniCall(json.toString())
                return try {
                    JSONObject(response)
                } catch (e: Exception) {
                    empty
                }
            } catch (e: Exception) {
            }
        }
        try {
            val progs = JSONArray()
            // getEpgs is called with "" and 0; any failure, including a null portalProvider,
            // leaves the result empty.
            val list = portalProvider!!.getEpgs(server, channel, "", 0).get("list") as ArrayList<JSONObject>
            for (i in 0 until list.size) {
                progs.put(list[i])
            }
            if (progs.length() > 0) {
                result.put("progs", progs)
            }
        } catch (e: Exception) {
        }
        return result
    }

    /**
     * Resolves a playable entry through the native "omni.getRealUrl" call. A reply not starting
     * with "[" is parsed as one object and returned, and a reply that parses as neither an object
     * nor an array gives a copy of contents. An array reply gives its first element when that
     * element is an object, otherwise an empty object, so "[]" yields {}.
     */
    fun getRealUrl(contents: JSONObject): JSONObject {
        var result = JSONObject()
        val json = JSONObject()
        json.put("function", "omni.getRealUrl")
        // A missing url puts null, which org.json treats as removing the key, so the request then
        // carries no url.
        json.put("url", safeString(contents, "url", null))
        val response = SboxNative.getInstance().sboxJniCall(json.toString())
        val array: JSONArray
        try {
            if (!response.startsWith("[")) {
                return JSONObject(response)
            }
            array = JSONArray(response)
        } catch (e: Exception) {
            return JSONObject(contents.toString())
        }
        var first: JSONObject? = null
        try {
            if (!array.isNull(0)) {
                first = array.getJSONObject(0)
            }
        } catch (e: Exception) {
        }
        if (first != null) {
            result = first
        }
        return result
    }

    /**
     * Fetches the connector for profileId and turns it into a server description. State from the
     * previous run (youtubeAddons, homeParams, searchItems, addons and GoblinManager's host list)
     * is cleared first, and hosts are tried as in requestQrCode. The reply then fills notices,
     * flags, network config, preload data and menus. The result holds "wdt", "serverType",
     * "fileName", an optional "timezone", "hideLive", main live fields, "mainMenus" and
     * "searchList". It is empty when "wd_time" is missing or the outer parse throws.
     */
    fun loadConnector(profileId: String): JSONObject {
        val result = JSONObject()
        youtubeAddons = JSONObject()
        homeParams.clear()
        searchItems.clear()
        addons = JSONObject()
        GoblinManager.getInstance().getHostList().clear()
        val request = JSONObject()
        request.put("function", "bmx.getConnector")
        request.put("profileId", profileId)
        request.put("app", "trezorx")
        var json = request
        try {
            // A cached curBc is used alone. Otherwise the "bc" hosts are tried in order, and the
            // first reply without "netErrCode" is kept and its host cached. If all fail, json ends
            // as the last reply, or as the request itself when every call threw; the request has
            // no "wd_time", so the whole result is then empty.
            val curBc = safeString(getHostInfo, "curBc", "")!!
            if (curBc.length > 0) {
                request.put("host", curBc)
                NetworkClient.getInstance()
                json = JSONObject(SboxNative.getInstance().sboxJniCall(request.toString()))
            } else {
                val hosts = getHostInfo.getJSONArray("bc")
                for (i in 0 until hosts.length()) {
                    try {
                        val host = hosts.getString(i)
                        request.put("host", host)
                        NetworkClient.getInstance()
                        json = JSONObject(SboxNative.getInstance().sboxJniCall(request.toString()))
                        if (!json.has("netErrCode")) {
                            getHostInfo.put("curBc", host)
                            break
                        }
                    } catch (e: Exception) {
                    }
                }
            }
        } catch (e: Exception) {
        }

        try {
            operatorNotice = safeString(json, "operatornoti", "")!!
            qrImageUrl = safeString(json, "qrimg_url", "")!!
            qrData = safeString(json, "qr_data", "")!!
            qrLabel = safeString(json, "qr_label", "Scan Me")!!
        } catch (e: Exception) {
            operatorNotice = ""
            qrImageUrl = ""
            qrData = ""
            qrLabel = "Scan Me"
        }

        try {
            // Each flag falls back to its default when absent; ChannelCatalog reads the sort order
            // only on its next loadChannels.
            AppUtils.scheduleIncludeLive = safeBoolean(json, "sch_incl_live", false)
            showVodHistory = safeBoolean(json, "show_vod_history", true)
            appIndicator = safeString(json, "app_indicator", "")!!
            ip = safeString(json, "ip", "")!!
            val channelCatalog = ChannelCatalog.getInstance()
            channelCatalog.setSortOrder(safeString(json, "allch_sort_by", "number")!!)

            try {
                val dohs = json.getJSONArray("dohReqInfo")
                dohReqInfos.clear()
                for (i in 0 until dohs.length()) {
                    try {
                        dohReqInfos.add(dohs.getJSONObject(i))
                    } catch (e: Exception) {
                    }
                }
            } catch (e: Exception) {
            }
            dohReqInfo = try {
                json.getJSONArray("dohReqInfo").getJSONObject(0)
            } catch (e: Exception) {
                JSONObject()
            }
            // Replaced with an empty object on each run; the xtream branches below register each
            // xtKey's "pfxInfo" in it.
            NetworkClient.getInstance().config = JSONObject()
            try {
                // A missing key path leaves the previous apiKey in place.
                val apiInfos = json.getJSONObject("apiinfos")
                YTSearchAddon.apiKey = apiInfos.getJSONObject("google").getJSONObject("v3").getString("apiKey")
            } catch (e: Exception) {
            }

            // Preload entries keyed by xtream id, renamed to internal fields: "dns" becomes
            // "host", "username" becomes "user" and "password" becomes "pass". An entry missing
            // protocol, dns, username or password is skipped, and menus naming its id then fail at
            // xtreams.getJSONObject.
            val xtreams = JSONObject()
            try {
                val preload = json.getJSONObject("preload")
                try {
                    val data = preload.getJSONObject("xtream")
                    val keys = data.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        try {
                            val info = data.getJSONObject(key)
                            val xtream = JSONObject()
                            xtream.put("protocol", info.getString("protocol"))
                            xtream.put("host", info.getString("dns"))
                            xtream.put("user", info.getString("username"))
                            xtream.put("pass", info.getString("password"))
                            xtream.put("secLevel", safeInt(info, "sec_level", 0))
                            xtream.put("epgType", safeInt(info, "epg_type", 0))
                            xtream.put("epgUb", safeString(info, "epg_urlbase", null))
                            xtream.put("usePasing", safeBoolean(info, "paging", false))
                            try {
                                xtream.put("pfxInfo", info.getJSONObject("pfxinfo"))
                            } catch (e: Exception) {
                            }
                            val p2pInfo = JSONObject()
                            xtream.put("p2pInfo", p2pInfo)
                            try {
                                if (info.getBoolean("p2p_on")) {
                                    p2pInfo.put("p2pUb", info.getString("protocol") + "://" + info.getString("dns"))
                                    p2pInfo.put("cmsHost", info.getString("p2p_urlbase"))
                                    GoblinManager.getInstance().getHostList().add(p2pInfo)
                                }
                            } catch (e: Exception) {
                            }
                            try {
                                xtreams.put(key, xtream)
                            } catch (e: Exception) {
                            }
                        } catch (e: Exception) {
                        }
                    }
                } catch (e: Exception) {
                }
                try {
                    // Stored before the menus are parsed, because cust_cont home collections read
                    // "home_params" from homeParams.
                    val plugins = preload.getJSONObject("plugins")
                    val keys = plugins.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        try {
                            homeParams.put(key, plugins.getJSONObject(key))
                        } catch (e: Exception) {
                        }
                    }
                } catch (e: Exception) {
                }
                try {
                    // Whenever preload exists, PlugflixAddon.serverInfo is reset. It is then
                    // filled per key with secLevel (default 0) and an optional cotPc and pfxInfo.
                    PlugflixAddon.serverInfo = JSONObject()
                    val data = preload.getJSONObject("plugflix")
                    val keys = data.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        try {
                            val plugin = JSONObject()
                            val info = data.getJSONObject(key)
                            plugin.put("secLevel", safeInt(info, "sec_level", 0))
                            try {
                                plugin.put("cotPc", info.getString("cot_pc"))
                            } catch (e: Exception) {
                            }
                            try {
                                plugin.put("pfxInfo", info.getJSONObject("pfxinfo"))
                            } catch (e: Exception) {
                            }
                            PlugflixAddon.serverInfo.put(key, plugin)
                        } catch (e: Exception) {
                        }
                    }
                } catch (e: Exception) {
                }
            } catch (e: Exception) {
            }

            var scheme = "http"
            if (safeBoolean(json, "wd_https", false)) {
                scheme = "https"
            }
            try {
                val servers = json.getJSONArray("wd_servs")
                val watchDogUrls = JSONArray()
                for (i in 0 until servers.length()) {
                    try {
                        watchDogUrls.put(scheme + "://" + servers.getString(i))
                    } catch (e: Exception) {
                    }
                }
                getHostInfo.put("wd", watchDogUrls)
            } catch (e: Exception) {
            }
            // wd_time is required. The stored value has 5 subtracted and is then multiplied by
            // 1000, so 65 gives 60000. A missing or non-integer value throws to the outer catch,
            // and the method returns an empty object.
            result.put("wdt", (json.getInt("wd_time") - 5L) * 1000L)
            result.put("serverType", "Xtream")
            result.put("fileName", profileId)
            // A timezone that is blank after trimming is left out of the result.
            val timezone = safeString(json, "timezone", "UTC")!!.trim()
            if (timezone.length != 0) {
                result.put("timezone", timezone)
            }
            val mainMenus = ArrayList<JSONObject>()
            // clients is replaced here rather than at the start, so a run that fails before this
            // line keeps the old clients.
            clients = JSONObject()
            // Live stays hidden unless an xtream live menu marked isMainLive sets this to false.
            result.put("hideLive", true)
            val searchList = ArrayList<JSONObject>()

            try {
                val menuArray = json.getJSONArray("mainMenu")
                // Only these types produce a menu; anything else, including a missing type, is
                // skipped and leaves no entry in mainMenus.
                menuLoop@ for (i in 0 until menuArray.length()) {
                    try {
                        val data = menuArray.getJSONObject(i)
                        val type = data.getString("type").lowercase()
                        when (type) {
                            "plugflix", "youtube", "xtream", "replay_ev", "youtube_search", "youtube_v2",
                            "cast", "home", "omni", "group", "webcast", "cust_cont", "world_soccer" -> {
                            }
                            else -> continue@menuLoop
                        }
                        val menu = JSONObject()
                        // An unknown icon_type leaves "icon" unset, while "iconUrl" is always set,
                        // empty by default.
                        when (safeString(data, "icon_type", "")!!.lowercase()) {
                            "series" -> menu.put("icon", R.drawable.ic_baseline_live_tv_w)
                            "sports" -> menu.put("icon", R.drawable.baseline_sports_soccer_w)
                            "home" -> menu.put("icon", R.drawable.ic_baseline_home_w)
                            "live" -> menu.put("icon", R.drawable.ic_baseline_connected_tv_w)
                            "movie" -> menu.put("icon", R.drawable.ic_baseline_local_movies_w)
                            "radio" -> menu.put("icon", R.drawable.baseline_radio_w)
                        }
                        menu.put("iconUrl", safeString(data, "icon_url", "")!!)
                        menu.put("title", data.getString("name"))
                        menu.put("type", type)
                        menu.put("isAdult", safeBoolean(data, "adult", false))
                        // viewType is stored before gridMaxCol is read, so a menu can carry
                        // viewType without gridMaxCol.
                        try {
                            menu.put("viewType", data.getString("viewType"))
                            menu.put("gridMaxCol", data.getInt("gridMaxCol"))
                        } catch (e: Exception) {
                        }
                        // The menu joins mainMenus before its type-specific setup, so an error in
                        // the branches below leaves it listed with only the common fields.
                        mainMenus.add(menu)

                        when (type) {
                            "plugflix" -> {
                                val prefs = PreferenceManager.getDefaultSharedPreferences(SboxApplication.appContext)
                                val langs = ArrayList<JSONObject>()
                                // The list is put into the result before it is filled. The result
                                // holds the same list, so later additions appear there, and a
                                // second plugflix menu replaces it.
                                result.put("plugflixLangs", langs)
                                try {
                                    val languageInfo = data.getJSONObject("languageInfo")
                                    val defaultLang = languageInfo.getString("default")
                                    val langList = languageInfo.getJSONArray("list")
                                    val langMap = JSONObject()
                                    for (j in 0 until langList.length()) {
                                        try {
                                            val lang = langList.getJSONObject(j)
                                            val langType = lang.getString("type").lowercase()
                                            langMap.put(langType, lang)
                                            langs.add(lang)
                                            // Each language is indexed by its full lowercased type
                                            // and by the part before "-", so "pt-BR" answers to
                                            // both "pt-br" and "pt". A later entry with the same
                                            // prefix overwrites the earlier one.
                                            langMap.put(langType.split("-")[0], lang)
                                        } catch (e: Exception) {
                                        }
                                    }
                                    try {
                                        val savedLang = prefs.getString("prefs_plugflix_lang", "")!!
                                        PlugflixAddon.language = savedLang
                                        // A saved language found in langMap is kept. Otherwise the
                                        // system tag is tried whole, then its language part, then
                                        // "default": "en-US" checks "en-us", then "en". The chosen
                                        // type is saved with a synchronous commit.
                                        if (!langMap.has(savedLang.lowercase())) {
                                            var systemLang = Locale.getDefault().toLanguageTag().lowercase()
                                            // Prefer the full system tag, then its language part, then the default
                                            val current: JSONObject = try {
                                                if (!langMap.has(systemLang)) {
                                                    if (!langMap.has(systemLang.split("-")[0])) {
                                                        langMap.getJSONObject(defaultLang)
                                                    } else {
                                                        systemLang = systemLang.split("-")[0]
                                                        langMap.getJSONObject(systemLang)
                                                    }
                                                } else {
                                                    langMap.getJSONObject(systemLang)
                                                }
                                            } catch (e: Exception) {
                                                langMap.getJSONObject(defaultLang)
                                            }
                                            val currentType = current.getString("type")
                                            PlugflixAddon.language = currentType
                                            prefs.edit().putString("prefs_plugflix_lang", currentType).commit()
                                        }
                                    } catch (e: Exception) {
                                    }
                                } catch (e: Exception) {
                                }
                                // One PlugflixAddon is shared by every plugflix menu in this run,
                                // and its base url comes from the first such menu's "url".
                                val addon: BaseAddon = try {
                                    addons.get("plugflix") as PlugflixAddon
                                } catch (e: Exception) {
                                    val url = safeString(data, "url", "")!!
                                    // The regex "/$" removes one trailing slash, so a url ending
                                    // in "/api/" becomes one ending in "/api".
                                    val newAddon = PlugflixAddon(Regex("/$").replace(url, ""))
                                    addons.put("plugflix", newAddon)
                                    newAddon
                                }
                                try {
                                    addon.setPluginId(data.getString("plugin_id"))
                                } catch (e: Exception) {
                                }
                                menu.put("addon", addon)
                                menu.put("url", safeString(data, "url", ""))
                                val title = menu.getString("title")
                                // Each plugflix menu adds two search entries named after the menu
                                // title: one for movies and one with searchType "season".
                                val movieSearch = JSONObject()
                                movieSearch.put("name", title + " " + SboxApplication.appContext.getString(R.string.movie))
                                movieSearch.put("addon", addon)
                                movieSearch.put("searchType", "movie")
                                searchItems.add(movieSearch)
                                val seriesSearch = JSONObject()
                                seriesSearch.put("name", title + " " + SboxApplication.appContext.getString(R.string.series))
                                seriesSearch.put("addon", addon)
                                seriesSearch.put("searchType", "season")
                                searchItems.add(seriesSearch)
                            }
                            "youtube", "youtube_v2" -> {
                                val url = data.getString("url")
                                val addon: YoutubeAddon
                                // A YoutubeAddon is created, and its channel load launched on the
                                // IO dispatcher, only the first time a url is seen in this run;
                                // later menus with that url reuse it.
                                if (!youtubeAddons.has(url)) {
                                    addon = YoutubeAddon()
                                    youtubeAddons.put(url, addon)
                                    GlobalScope.launch(Dispatchers.IO) {
                                        addon.loadChannel(url)
                                    }
                                } else {
                                    addon = youtubeAddons.get(url) as YoutubeAddon
                                }
                                try {
                                    addon.setPluginId(data.getString("plugin_id"))
                                } catch (e: Exception) {
                                }
                                menu.put("addon", addon)
                                val params = JSONObject()
                                // The menu url is a JSON string such as {"type":"playlists"},
                                // taken from "input_key".
                                params.put("type", safeString(data, "input_key", "playlists")!!)
                                menu.put("url", params.toString())
                                // The menu object itself becomes a search item.
                                searchItems.add(menu)
                            }
                            "xtream" -> {
                                // xtKey joins xId and the lowercased cType, so xId "3" with cType
                                // "Movie" gives "3_movie". Favorites and recent history find
                                // clients by this key.
                                val cType = data.getString("cType").lowercase()
                                val xId = data.getString("xId")
                                val xtream = xtreams.getJSONObject(xId)
                                val xtKey = xId + "_" + cType
                                menu.put("xtKey", xtKey)
                                // A cType other than movie, live or series leaves the menu as type
                                // "xtream", with an xtKey but no client.
                                when (cType) {
                                    "movie" -> {
                                        // Each client gets its own copy of the preload entry plus
                                        // its "key", so clients do not share a config object.
                                        val clientConfig = JSONObject(xtream.toString())
                                        clientConfig.put("key", xtKey)
                                        try {
                                            NetworkClient.getInstance().config.put(xtKey, xtream.getJSONObject("pfxInfo"))
                                        } catch (e: Exception) {
                                        }
                                        val client: RecentContents = XtreamVodProvider(clientConfig)
                                        clients.put(xtKey, client)
                                        try {
                                            client.setPluginId(data.getString("plugin_id"))
                                        } catch (e: Exception) {
                                        }
                                        menu.put("type", "xtreamVod")
                                        val search = JSONObject()
                                        search.put("type", "xtreamVod")
                                        search.put("xtKey", xtKey)
                                        search.put("name", data.getString("name"))
                                        search.put("isAdult", safeBoolean(menu, "isAdult", false))
                                        try {
                                            searchList.add(search)
                                        } catch (e: Exception) {
                                        }
                                    }
                                    "live" -> {
                                        if (safeBoolean(data, "isMainLive", false)) {
                                            val urlbase = xtream.getString("protocol") + "://" + Regex("/$").replace(xtream.getString("host"), "")
                                            result.put("urlbase", urlbase)
                                            result.put("userName", xtream.getString("user"))
                                            result.put("passwd", xtream.getString("pass"))
                                            result.put("secLevel", safeInt(xtream, "secLevel", 0))
                                            result.put("epgType", safeInt(xtream, "epgType", 0))
                                            result.put("epgUb", safeString(xtream, "epgUb", null))
                                            try {
                                                val p2pInfo = xtream.getJSONObject("p2pInfo")
                                                // isMain is set only on a non-empty p2pInfo, which
                                                // is the same object placed in GoblinManager's host
                                                // list.
                                                if (p2pInfo.length() > 0) {
                                                    p2pInfo.put("isMain", true)
                                                }
                                                result.put("p2pInfo", p2pInfo)
                                            } catch (e: Exception) {
                                            }
                                            try {
                                                // "key" is set only when the entry has pfxInfo,
                                                // because getJSONObject throws first otherwise.
                                                NetworkClient.getInstance().config.put(xtKey, xtream.getJSONObject("pfxInfo"))
                                                result.put("key", xtKey)
                                            } catch (e: Exception) {
                                            }
                                            try {
                                                result.put("hideLive", false)
                                                menu.put("type", "itv")
                                            } catch (e: Exception) {
                                            }
                                        } else {
                                            // Other live menus get an XtreamLiveSource client and
                                            // an "xtreamLive" search entry.
                                            val clientConfig = JSONObject(xtream.toString())
                                            clientConfig.put("key", xtKey)
                                            try {
                                                NetworkClient.getInstance().config.put(xtKey, xtream.getJSONObject("pfxInfo"))
                                            } catch (e: Exception) {
                                            }
                                            val client: RecentContents = XtreamLiveSource(clientConfig)
                                            clients.put(xtKey, client)
                                            try {
                                                client.setPluginId(data.getString("plugin_id"))
                                            } catch (e: Exception) {
                                            }
                                            menu.put("type", "xtreamLive")
                                            val search = JSONObject()
                                            search.put("type", "xtreamLive")
                                            search.put("xtKey", xtKey)
                                            search.put("name", data.getString("name"))
                                            search.put("isAdult", safeBoolean(menu, "isAdult", false))
                                            try {
                                                searchList.add(search)
                                            } catch (e: Exception) {
                                            }
                                        }
                                    }
                                    "series" -> {
                                        val clientConfig = JSONObject(xtream.toString())
                                        clientConfig.put("key", xtKey)
                                        try {
                                            NetworkClient.getInstance().config.put(xtKey, xtream.getJSONObject("pfxInfo"))
                                        } catch (e: Exception) {
                                        }
                                        val client: RecentContents = XtreamSeriesProvider(clientConfig)
                                        clients.put(xtKey, client)
                                        try {
                                            client.setPluginId(data.getString("plugin_id"))
                                        } catch (e: Exception) {
                                        }
                                        menu.put("type", "xtreamSeries")
                                        val search = JSONObject()
                                        search.put("type", "xtreamSeries")
                                        search.put("xtKey", xtKey)
                                        search.put("name", data.getString("name"))
                                        search.put("isAdult", safeBoolean(menu, "isAdult", false))
                                        try {
                                            searchList.add(search)
                                        } catch (e: Exception) {
                                        }
                                    }
                                }
                            }
                            "youtube_search" -> {
                                // One YTSearchAddon under "ytSearch" serves every search menu in
                                // this run.
                                val addon: BaseAddon = try {
                                    addons.get("ytSearch") as YTSearchAddon
                                } catch (e: Exception) {
                                    val newAddon = YTSearchAddon()
                                    addons.put("ytSearch", newAddon)
                                    newAddon
                                }
                                try {
                                    addon.setPluginId(data.getString("plugin_id"))
                                } catch (e: Exception) {
                                }
                                menu.put("addon", addon)
                                val params = JSONObject()
                                params.put("query", data.getString("query"))
                                // "query" and "isLiveOnly" are both required; a missing one stops
                                // this menu's setup, though the menu is already listed.
                                params.put("isLiveOnly", data.getBoolean("isLiveOnly"))
                                menu.put("url", params.toString())
                            }
                            "cast" -> {
                                val cType = data.getString("c_type")
                                // A c_type absent from BaseCast.castMap skips the rest, which
                                // leaves the menu listed without an addon.
                                if (!BaseCast.castMap.containsKey(cType)) {
                                    continue@menuLoop
                                }
                                val cast = BaseCast.castMap[cType]!!
                                try {
                                    cast.setPluginId(safeString(data, "plugin_id", "")!!)
                                } catch (e: Exception) {
                                }
                                // Cast objects come from the shared castMap, so a later menu or
                                // collection item with the same c_type overwrites this url and
                                // plugin id.
                                cast.setUrl(data.getString("url"))
                                menu.put("addon", cast)
                                val params = JSONObject()
                                params.put("groupId", "*root")
                                menu.put("url", params.toString())
                            }
                            "home" -> {
                                // Builds the home rows. Items of an unknown type, or whose setup
                                // throws, are dropped, and the rest keep their order.
                                val collectionArray = data.getJSONArray("collection")
                                val items = ArrayList<JSONObject>()
                                for (k in 0 until collectionArray.length()) {
                                    try {
                                        val collection = collectionArray.getJSONObject(k)
                                        when (collection.getString("type").lowercase()) {
                                            "youtube", "youtube_v2" -> {
                                                val url = collection.getString("url")
                                                val addon: YoutubeAddon
                                                if (!youtubeAddons.has(url)) {
                                                    addon = YoutubeAddon()
                                                    youtubeAddons.put(url, addon)
                                                    GlobalScope.launch(Dispatchers.IO) {
                                                        addon.loadChannel(url)
                                                    }
                                                } else {
                                                    addon = youtubeAddons.get(url) as YoutubeAddon
                                                }
                                                try {
                                                    addon.setPluginId(collection.getString("plugin_id"))
                                                } catch (e: Exception) {
                                                }
                                                collection.put("addon", addon)
                                                val params = JSONObject()
                                                params.put("type", safeString(collection, "input_key", "videos")!!)
                                                collection.put("url", params.toString())
                                                items.add(collection)
                                            }
                                            "xtream" -> {
                                                // An xtream home item only names its xtKey and type;
                                                // the client itself is created by the xtream main
                                                // menu with the same xId and cType.
                                                val cType = collection.getString("cType").lowercase()
                                                val xtKey = collection.getString("xId") + "_" + cType
                                                val item = JSONObject()
                                                item.put("name", collection.getString("name"))
                                                item.put("xtKey", xtKey)
                                                item.put("isAdult", safeBoolean(collection, "adult", false))
                                                when (cType) {
                                                    "movie" -> item.put("type", "xtreamVod")
                                                    "live" -> item.put("type", "xtreamLive")
                                                    "series" -> item.put("type", "xtreamSeries")
                                                }
                                                items.add(item)
                                            }
                                            "omni" -> {
                                                val pluginId = collection.getString("plugin_id")
                                                val addon: BaseAddon = try {
                                                    // omni and cust_cont addons are cached by plugin id,
                                                    // so a home item and a main menu with the same id
                                                    // share one addon.
                                                    addons.get(pluginId) as PagedAddon
                                                } catch (e: Exception) {
                                                    val newAddon = PagedAddon()
                                                    addons.put(pluginId, newAddon)
                                                    newAddon
                                                }
                                                try {
                                                    addon.setPluginId(pluginId)
                                                } catch (e: Exception) {
                                                }
                                                collection.put("addon", addon)
                                                items.add(collection)
                                            }
                                            "cust_cont" -> {
                                                val pluginId = collection.getString("plugin_id")
                                                val addon: BaseAddon = try {
                                                    addons.get(pluginId) as CustContentAddon
                                                } catch (e: Exception) {
                                                    val newAddon = CustContentAddon()
                                                    addons.put(pluginId, newAddon)
                                                    newAddon
                                                }
                                                try {
                                                    addon.setPluginId(pluginId)
                                                } catch (e: Exception) {
                                                }
                                                collection.put("addon", addon)
                                                var params = ""
                                                try {
                                                    // home_params come from preload.plugins; a missing
                                                    // entry leaves the url empty.
                                                    params = homeParams[pluginId]!!.getJSONObject("home_params").toString()
                                                } catch (e: Exception) {
                                                }
                                                collection.put("url", params)
                                                items.add(collection)
                                            }
                                            "world_soccer" -> {
                                                val addon: BaseAddon = try {
                                                    addons.get("world_soccer") as EventsAddon
                                                } catch (e: Exception) {
                                                    val newAddon = EventsAddon()
                                                    addons.put("world_soccer", newAddon)
                                                    newAddon
                                                }
                                                try {
                                                    addon.setPluginId(collection.getString("plugin_id"))
                                                } catch (e: Exception) {
                                                }
                                                collection.put("addon", addon)
                                                items.add(collection)
                                            }
                                        }
                                    } catch (e: Exception) {
                                    }
                                }
                                menu.put("collections", items)
                            }
                            "omni" -> {
                                val pluginId = data.getString("plugin_id")
                                val addon: BaseAddon = try {
                                    addons.get(pluginId) as PagedAddon
                                } catch (e: Exception) {
                                    val newAddon = PagedAddon()
                                    addons.put(pluginId, newAddon)
                                    newAddon
                                }
                                try {
                                    addon.setPluginId(pluginId)
                                } catch (e: Exception) {
                                }
                                menu.put("addon", addon)
                                menu.put("url", data.getString("url"))
                            }
                            "replay_ev", "group", "webcast" -> {
                                // These menus become a list whose first element is a folder. Each
                                // collection item adds a copy of itself to the folder's list and
                                // adds itself to the list after the folder.
                                val isReplay = type.equals("replay_ev", ignoreCase = true)
                                val objs = data.getJSONArray("collection")
                                val collections = ArrayList<JSONObject>()
                                menu.put("collections", collections)
                                val folder = JSONObject()
                                folder.put("type", "folder")
                                // replay_ev and webcast folders use the R.string.service text, and
                                // a group uses its "title_on_home", empty by default.
                                val folderName = if (type != "group") {
                                    SboxApplication.appContext.getString(R.string.service)
                                } else {
                                    safeString(data, "title_on_home", "")!!
                                }
                                folder.put("name", folderName)
                                val folderList = ArrayList<JSONObject>()
                                folder.put("list", folderList)
                                collections.add(folder)
                                objLoop@ for (k in 0 until objs.length()) {
                                    try {
                                        val obj = objs.getJSONObject(k)
                                        // The folder entry is a copy of the collection item
                                        val item = JSONObject(obj.toString())
                                        // The copy is made before addon and url are set, so item
                                        // and obj receive separate values below.
                                        item.put("type", "gpFolder")
                                        // Replay items get the action card type, and their omni
                                        // addons are set direct below.
                                        if (isReplay) {
                                            item.put("cardType", "action")
                                        }
                                        when (obj.getString("type").lowercase()) {
                                            "youtube", "youtube_v2" -> {
                                                val url = obj.getString("url")
                                                val addon: YoutubeAddon
                                                if (!youtubeAddons.has(url)) {
                                                    addon = YoutubeAddon()
                                                    youtubeAddons.put(url, addon)
                                                    GlobalScope.launch(Dispatchers.IO) {
                                                        addon.loadChannel(url)
                                                    }
                                                    // Only a newly created addon's object is added to
                                                    // searchItems, so a url repeated across collections
                                                    // appears in search once.
                                                    searchItems.add(obj)
                                                } else {
                                                    addon = youtubeAddons.get(url) as YoutubeAddon
                                                }
                                                try {
                                                    addon.setPluginId(obj.getString("plugin_id"))
                                                } catch (e: Exception) {
                                                }
                                                obj.put("addon", addon)
                                                obj.put("key", url)
                                                val objParams = JSONObject()
                                                val viewType = safeString(obj, "viewType", "")!!
                                                // The collection's own url uses input_key only for
                                                // the grid view and "videos" otherwise, while the
                                                // folder item uses input_key with "playlists" as
                                                // default.
                                                val inputKey = if (viewType != "grid") {
                                                    "videos"
                                                } else {
                                                    safeString(obj, "input_key", "videos")!!
                                                }
                                                objParams.put("type", inputKey)
                                                obj.put("url", objParams.toString())
                                                item.put("addon", addon)
                                                item.put("key", url)
                                                val itemParams = JSONObject()
                                                itemParams.put("type", safeString(obj, "input_key", "playlists")!!)
                                                item.put("url", itemParams.toString())
                                            }
                                            "youtube_search" -> {
                                                val addon: BaseAddon = try {
                                                    addons.get("ytSearch") as YTSearchAddon
                                                } catch (e: Exception) {
                                                    val newAddon = YTSearchAddon()
                                                    addons.put("ytSearch", newAddon)
                                                    newAddon
                                                }
                                                try {
                                                    addon.setPluginId(obj.getString("plugin_id"))
                                                } catch (e: Exception) {
                                                }
                                                obj.put("addon", addon)
                                                item.put("addon", addon)
                                                val params = JSONObject()
                                                params.put("query", obj.getString("query"))
                                                params.put("isLiveOnly", obj.getBoolean("isLiveOnly"))
                                                val url = params.toString()
                                                obj.put("url", url)
                                                item.put("url", url)
                                            }
                                            "cast" -> {
                                                val cType = obj.getString("c_type")
                                                if (!BaseCast.castMap.containsKey(cType)) {
                                                    continue@objLoop
                                                }
                                                val cast = BaseCast.castMap[cType]!!
                                                try {
                                                    // A collection item without plugin_id falls back to
                                                    // the parent menu's plugin_id, or to an empty string
                                                    // if that is missing too.
                                                    val pluginId = try {
                                                        obj.getString("plugin_id")
                                                    } catch (e: Exception) {
                                                        safeString(data, "plugin_id", "")!!
                                                    }
                                                    cast.setPluginId(pluginId)
                                                } catch (e: Exception) {
                                                }
                                                cast.setUrl(obj.getString("url"))
                                                obj.put("addon", cast)
                                                item.put("addon", cast)
                                                val params = JSONObject()
                                                params.put("groupId", "*root")
                                                item.put("url", params.toString())
                                            }
                                            "omni" -> {
                                                try {
                                                    val pluginId = try {
                                                        obj.getString("plugin_id")
                                                    } catch (e: Exception) {
                                                        safeString(data, "plugin_id", "")!!
                                                    }
                                                    val addon: PagedAddon = try {
                                                        addons.get(pluginId) as PagedAddon
                                                    } catch (e: Exception) {
                                                        val newAddon = PagedAddon()
                                                        addons.put(pluginId, newAddon)
                                                        newAddon
                                                    }
                                                    try {
                                                        addon.setPluginId(pluginId)
                                                    } catch (e: Exception) {
                                                    }
                                                    // setDirect follows the menu type: it is true only
                                                    // for replay_ev.
                                                    addon.setDirect(isReplay)
                                                    obj.put("addon", addon)
                                                    item.put("addon", addon)
                                                } catch (e: Exception) {
                                                }
                                            }
                                            "cust_cont" -> {
                                                try {
                                                    val pluginId = try {
                                                        obj.getString("plugin_id")
                                                    } catch (e: Exception) {
                                                        safeString(data, "plugin_id", "")!!
                                                    }
                                                    val addon: BaseAddon = try {
                                                        addons.get(pluginId) as CustContentAddon
                                                    } catch (e: Exception) {
                                                        val newAddon = CustContentAddon()
                                                        addons.put(pluginId, newAddon)
                                                        newAddon
                                                    }
                                                    try {
                                                        addon.setPluginId(pluginId)
                                                    } catch (e: Exception) {
                                                    }
                                                    var params = ""
                                                    try {
                                                        params = obj.getJSONObject("cc_params").toString()
                                                    } catch (e: Exception) {
                                                    }
                                                    obj.put("addon", addon)
                                                    obj.put("url", params)
                                                    item.put("addon", addon)
                                                    item.put("url", params)
                                                } catch (e: Exception) {
                                                }
                                            }
                                            "world_soccer" -> {
                                                val addon: EventsAddon = try {
                                                    addons.get("world_soccer") as EventsAddon
                                                } catch (e: Exception) {
                                                    val newAddon = EventsAddon()
                                                    addons.put("world_soccer", newAddon)
                                                    newAddon
                                                }
                                                obj.put("addon", addon)
                                                item.put("addon", addon)
                                            }
                                        }
                                        // Types with no branch above are still added, with neither
                                        // addon nor url; an unknown cast c_type or a thrown error
                                        // skips the item.
                                        folderList.add(item)
                                        collections.add(obj)
                                    } catch (e: Exception) {
                                    }
                                }
                            }
                            "cust_cont" -> {
                                val pluginId = data.getString("plugin_id")
                                val addon: BaseAddon = try {
                                    addons.get(pluginId) as CustContentAddon
                                } catch (e: Exception) {
                                    val newAddon = CustContentAddon()
                                    addons.put(pluginId, newAddon)
                                    newAddon
                                }
                                try {
                                    addon.setPluginId(pluginId)
                                } catch (e: Exception) {
                                }
                                menu.put("addon", addon)
                                val url = try {
                                    data.getJSONObject("cc_params").toString()
                                } catch (e: Exception) {
                                    ""
                                }
                                menu.put("url", url)
                            }
                            "world_soccer" -> {
                                val addon: BaseAddon = try {
                                    addons.get("world_soccer") as EventsAddon
                                } catch (e: Exception) {
                                    val newAddon = EventsAddon()
                                    addons.put("world_soccer", newAddon)
                                    newAddon
                                }
                                try {
                                    addon.setPluginId(data.getString("plugin_id"))
                                } catch (e: Exception) {
                                }
                                menu.put("addon", addon)
                                menu.put("url", safeString(data, "url", "")!!)
                            }
                        }
                    } catch (e: Exception) {
                    }
                }
            } catch (e: Exception) {
            }
            // searchList holds only xtream entries; the other search entries go to searchItems.
            result.put("mainMenus", mainMenus)
            result.put("searchList", searchList)
            // NetworkClient is touched only when the whole parse succeeds. A failure before this line
            // returns an empty object and skips it.
            NetworkClient.getInstance()
            return result
        } catch (e: Exception) {
        }
        // Reached when a step outside the guarded blocks fails, such as reading wd_time.
        return JSONObject()
    }

    /**
     * Builds the same key as addFavorite and returns true when that favorites object has the id,
     * whatever value it stores. Any missing piece gives false.
     */
    fun isFavorite(contents: JSONObject): Boolean {
        val empty = ""
        try {
            val type = contents.getString("type").lowercase(Locale.getDefault())
            val keyType = safeString(contents, "xtKey", "")!!.lowercase()
            val favKey = type + if (keyType != "movie" && keyType != "series") keyType else empty
            if (favMap.getJSONObject(favKey).has(contents.getString("id"))) {
                return true
            }
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * Merges the filter saved in Server/<fileName>.dat, beside the folder of the same name, into
     * groupFilterMap with lowercased keys, so saved titles match ChannelCatalog's lowercased
     * lookups. Without the file the method returns before touching server. Otherwise the map
     * object itself is stored in server, so later changes to it show there too.
     */
    fun loadGroupFilter(server: JSONObject) {
        try {
            val path = SboxApplication.appContext.filesDir.absolutePath + "/Server/" + server.getString("fileName") + ".dat"
            val file = File(path)
            if (!file.exists()) {
                return
            }
            val saved = JSONObject(FileUtils2.readFileToString(file, "UTF-8"))
            if (saved.has("chGroupFilterMap")) {
                val map = safeJSONObject(saved, "chGroupFilterMap")!!
                val keys = map.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    groupFilterMap.put(key.lowercase(), map.get(key))
                }
            }
            server.put("chGroupFilterMap", groupFilterMap)
        } catch (e: Exception) {
        }
    }

    /**
     * Warms Glide's cache for the "logo", "sbg" and "uibg" urls; empty or missing values are
     * skipped.
     */
    fun preloadImages(server: JSONObject) {
        val context = SboxApplication.appContext
        val logo = safeString(server, "logo", "")!!
        if (logo.length != 0) {
            Glide.with(context).load(logo).preload()
        }
        val splashBackground = safeString(server, "sbg", "")!!
        if (splashBackground.length != 0) {
            Glide.with(context).load(splashBackground).preload()
        }
        val uiBackground = safeString(server, "uibg", "")!!
        if (uiBackground.length != 0) {
            Glide.with(context).load(uiBackground).preload()
        }
    }

    /**
     * Mirror of addFavorite. It drops the id from favMap, removes the first vodLists entry with
     * the same id, and removes the object from the in-memory list for its type. It then rewrites
     * favMap.dat and calls both listener kinds. A missing favMap entry or id returns before any
     * other change.
     */
    fun removeFavorite(contents: JSONObject) {
        var type = ""
        var xtKey = ""
        try {
            type = contents.getString("type").lowercase(Locale.getDefault())
            xtKey = safeString(contents, "xtKey", "")!!
            val keyType = xtKey.lowercase()
            val favKey = type + if (keyType == "movie" || keyType == "series") "" else keyType
            // Uses the same favKey as addFavorite, so a change to the key must be made in
            // addFavorite, isFavorite and here.
            favMap.getJSONObject(favKey).remove(contents.getString("id"))
            if (!type.equals("itv", ignoreCase = true)) {
                try {
                    var isSeries = safeBoolean(contents, "isSeries", false)
                    if (type.equals("xtSeries", ignoreCase = true)) {
                        isSeries = true
                    }
                    val serverType = safeString(serverConfig!!, "serverType", "")!!
                    if (serverType.equals("Stalker", ignoreCase = true)) {
                        isSeries = false
                    }
                    val id = safeString(contents, "id", null)
                    val list = if (isSeries) {
                        vodLists.get("series") as ArrayList<JSONObject>
                    } else {
                        vodLists.get("vod") as ArrayList<JSONObject>
                    }
                    // Matches by the "id" string rather than by object, so a copy of the stored
                    // contents is enough; only the first match is removed.
                    for (i in 0 until list.size) {
                        if (id.equals(safeString(list[i], "id", null))) {
                            list.removeAt(i)
                            break
                        }
                    }
                } catch (e: Exception) {
                }
            }
        } catch (e: Exception) {
            return
        }
        try {
            if (type.equals("itv", ignoreCase = true)) {
                ChannelCatalog.getInstance().removeFavorite(contents)
            } else if (type.equals("xtMovie", ignoreCase = true)) {
                try {
                    (clients.get(xtKey) as XtreamVodProvider).removeFavorite(contents)
                } catch (e: Exception) {
                }
            } else if (type.equals("xtSeries", ignoreCase = true)) {
                try {
                    (clients.get(xtKey) as XtreamSeriesProvider).removeFavorite(contents)
                } catch (e: Exception) {
                }
            }
            // Called for every type; removing an object that is not in "*fav" changes nothing.
            ChannelCatalog.getInstance().removeFavorite(contents)
            val favPath = SboxApplication.appContext.filesDir.absolutePath + "/Server/" + serverConfig!!.getString("fileName") + "/favMap.dat"
            FileUtils2.writeStringToFile(File(favPath), favMap.toString())
            notifyRefresh(false)
            notifyChanged()
        } catch (e: Exception) {
        }
    }

    /**
     * Undoes a recent entry. A client found by xtKey handles it, and the method returns without
     * writing a file or notifying. Otherwise the id leaves its type's list and map, or "rmAll"
     * true drops the whole type. A type whose list becomes empty is removed, the channel history
     * is rebuilt and recentContents.dat is rewritten. No refresh is sent here.
     */
    fun removeRecentContent(contents: JSONObject) {
        try {
            val client = getInstance().clients.get(contents.getString("xtKey")) as RecentContents
            client.removeRecent(contents)
            return
        } catch (e: Exception) {
            try {
                val type = contents.getString("type").lowercase(Locale.getDefault())
                val id = contents.getString("id")
                val history = recentContents.getJSONObject(type)
                var removeAll = false
                try {
                    removeAll = contents.getBoolean("rmAll")
                } catch (e: Exception) {
                }
                if (!removeAll) {
                    val map = history.getJSONObject("map")
                    val list = history.get("list") as ArrayList<String>
                    list.remove(id)
                    map.remove(id)
                    if (list.isEmpty()) {
                        recentContents.remove(type)
                    }
                } else {
                    recentContents.remove(type)
                }
                ChannelCatalog.getInstance().fillHistory()
                val recentsPath = SboxApplication.appContext.filesDir.absolutePath + "/Server/" + serverConfig!!.getString("fileName") + "/recentContents.dat"
                FileUtils2.writeStringToFile(File(recentsPath), recentContents.toString())
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Unlocks by removing the id from its type's object, then rewrites lockMap.dat and sends a
     * refresh; an unknown type ends the method silently.
     */
    fun removeLock(contents: JSONObject) {
        try {
            val type = contents.getString("type").lowercase(Locale.getDefault())
            lockMap.getJSONObject(type).remove(contents.getString("id"))
            val lockPath = SboxApplication.appContext.filesDir.absolutePath + "/Server/" + serverConfig!!.getString("fileName") + "/lockMap.dat"
            FileUtils2.writeStringToFile(File(lockPath), lockMap.toString())
            notifyRefresh(false)
        } catch (e: Exception) {
        }
    }

    /**
     * Writes appConfig to config.dat; write errors reach the caller, and success returns true.
     */
    fun saveConfig(): Boolean {
        val path = SboxApplication.appContext.filesDir.absolutePath + "/config.dat"
        FileUtils2.writeStringToFile(File(path), appConfig.toString())
        return true
    }

    fun saveServer(server: JSONObject): Boolean {
        val dir = SboxApplication.appContext.filesDir.absolutePath + "/Server/"
        // Creates the Server folder when needed, so the first save can write its file.
        FileUtils2.forceMkdir(File(dir))
        // A missing "fileName" throws from here to the caller. The saved JSON carries the
        // current chGroupFilterMap, which loadGroupFilter reads back.
        val file = File(dir + server.getString("fileName") + ".dat")
        server.put("chGroupFilterMap", groupFilterMap)
        FileUtils2.writeStringToFile(file, server.toString())
        return true
    }

    /**
     * The set already ignores duplicates, so the check only skips a redundant add.
     */
    fun addChangeListener(listener: ChangeListener) {
        if (!changeListeners.contains(listener)) {
            changeListeners.add(listener)
        }
    }

    // Compares dotted version strings numerically, part by part.
    fun compareVersions(version1: String, version2: String): Int {
        var result = 0
        // For example, "1.10" against "1.9" compares 10 with 9 and returns 1. "1.2" against
        // "1.2.0" ties on the shared parts, and the one with more parts counts as newer, so the
        // result is -1.
        val parts1 = version1.split(".").toTypedArray()
        val parts2 = version2.split(".").toTypedArray()
        val min = Math.min(parts1.size, parts2.size)
        for (i in 0 until min) {
            var number1 = 0
            try {
                // Only the text before the first space counts and non-digits are stripped, so "3
                // beta" gives 3; a part with no digits becomes 0.
                number1 = Integer.valueOf(Regex("[^\\d]").replace(parts1[i].split(" ").toTypedArray()[0], ""))
            } catch (e: NumberFormatException) {
            }
            var number2 = 0
            try {
                number2 = Integer.valueOf(Regex("[^\\d]").replace(parts2[i].split(" ").toTypedArray()[0], ""))
            } catch (e: NumberFormatException) {
            }
            if (number1 < number2) {
                result = -1
                break
            }
            if (number1 > number2) {
                result = 1
                break
            }
        }
        return if (result == 0 && parts1.size != parts2.size) {
            if (parts1.size > parts2.size) 1 else -1
        } else {
            result
        }
    }

    /**
     * Returns the object stored in appConfig itself, so edits to it change appConfig but reach
     * disk only through saveConfig; a missing entry gives a new empty object.
     */
    fun getLastStyle():JSONObject {
        var style = JSONObject()
        try {
            style = appConfig.getJSONObject("lastStyle")
        } catch (e: Exception) {
            style = JSONObject()
        }
        return style
    }

    fun getDirectory(url: String): JSONObject {
        var result = JSONObject()
        val response: String
        if (url.startsWith("omniiptv://", ignoreCase = true)) {
            val json = JSONObject()
            json.put("function", "omni.getDirectory")
            json.put("url", url)
            response = SboxNative.getInstance().sboxJniCall(json.toString())
        } else {
            response = ""
        }
        if (response.startsWith("[")) {
            var list = JSONArray()
            try {
                list = JSONArray(response)
            } catch (e: Exception) {
                return result
            }
            if (list.length() > 0) {
                result.put("list", list)
            }
        } else {
            try {
                result = JSONObject(response)
            } catch (e: Exception) {
                return JSONObject()
            }
        }
        return result
    }

    /**
     * Returns the native reply as an array, or an empty array when it does not parse as one.
     */
    fun getUrlList(url: String): JSONArray {
        var list = JSONArray()
        val json = JSONObject()
        json.put("function", "omni.getUrlList")
        json.put("url", url)
        val response = SboxNative.getInstance().sboxJniCall(json.toString())
        try {
            list = JSONArray(response)
        } catch (e: Exception) {
        }
        return list
    }

    /**
     * True only when the lowercased type has a lock object that contains the id.
     */
    fun isLocked(contents: JSONObject): Boolean {
        try {
            val type = contents.getString("type").lowercase(Locale.getDefault())
            if (lockMap.getJSONObject(type).has(contents.getString("id"))) {
                return true
            }
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * Walks the copy-on-write set and calls each listener on the caller's thread.
     */
    fun notifyChanged() {
        for (listener in changeListeners) {
            listener.onChanged()
        }
    }

    fun notifyRefresh(refresh: Boolean) {
        for (listener in refreshListeners) {
            listener.onRefresh(refresh)
        }
    }

    fun removeChangeListener(listener: ChangeListener) {
        changeListeners.remove(listener)
    }

    interface RefreshListener {
        fun onRefresh(refresh: Boolean)
    }

    interface ChangeListener {
        fun onChanged()
    }

    /**
     * Holds the watchdog's job and a shared info map. infos is a synchronized LinkedHashMap, so
     * entries keep insertion order and single calls are locked, while iterating over it still
     * needs synchronizing on the map.
     */
    class WatchDog : ViewModel() {
        var job: Job? = null
        val infos: MutableMap<String, JSONObject> = Collections.synchronizedMap(LinkedHashMap<String, JSONObject>())

        init {
            // Seeded so the "watching" entry exists before setWatching is first called.
            infos.put("watching", JSONObject())
        }
    }

    inner class StateHolder : ViewModel()

}
