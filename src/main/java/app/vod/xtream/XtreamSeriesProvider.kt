package app.vod.xtream

import android.content.Context
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModel
import app.channels.ContentsManager
import app.addons.JsonListHelper
import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.SboxApplication
import kotlinx.coroutines.launch
import handlers.JsonObjectsKt.jsonOf
import codec.ContentDecoder
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlin.jvm.internal.Ref
import api.ApiClient
import files.FileUtils2
import java.io.File
import java.util.Collections
import java.util.Date

/**
 * Serves series listings for one server record. The constructor maps the record's fields into the
 * inherited slots. Listings come from the remote API when getLoaded() is true and no refresh is
 * running; otherwise they come from JSON files cached in a per-server folder under the app's files
 * directory.
 */
class XtreamSeriesProvider(server: JSONObject) : RecentContents() {
    
    // Background sync state of the cached category files
    inner class SyncState : ViewModel() {
        /**
         * Handle of the running sync coroutine; refreshCategories cancels it before it launches
         * another one.
         */
        var job: Job? = null
        /**
         * Marked volatile because request threads poll this flag in sleep loops while the sync
         * coroutine on Dispatchers.IO writes it.
         */
        @Volatile
        var loaded: Boolean = false
        /**
         * While this is true, buildQuery, createRecord and searchSeries read the cached files
         * instead of calling the API; refreshCategories sets it to false before it starts a new
         * sync.
         */
        var refreshing: Boolean = false
    }

    /**
     * This same instance is captured by the sync job in refreshCategories, and every polling
     * method reads its loaded flag.
     */
    var syncState = SyncState()

    /**
     * Shown under the "*fav" folder by createEmptyRecord, but only when the list is non-empty at
     * the moment the record is built.
     */
    var favorites = ArrayList<JSONObject>()

    /** Every synced series by id; the sync hands over a copy. */
    var seriesMap = HashMap<String, JSONObject>()

    /**
     * Takes a fresh HashMap copy, so later changes to the caller's map do not reach seriesMap.
     */
    fun applySeriesMap(map: Map<String, JSONObject>) {
        seriesMap = HashMap(map)
    }

    fun removeFavorite(item: JSONObject) {
        // A missing, null or unreadable id is treated as null.
        var id: String? =
            try { if (!item.isNull("id")) item.getString("id") else null } catch (e: Exception) { null }
        try {
            val count = favorites.size
            // Only the first favorite whose id matches is removed; the break stops the loop right
            // after removeAt shifts the later indices.
            for (index in 0 until count) {
                var selfId: String? =
                    try { if (!favorites[index].isNull("id")) favorites[index].getString("id") else null } catch (e: Exception) { null }
                if (id == selfId) {
                    favorites.removeAt(index)
                    break
                }
            }
        } catch (e: Exception) {
        }
    }

    init {
        try {
            // Parsing the string form gives a separate object, so later edits to the caller's
            // server record do not reach current.
            current = JSONObject(server.toString())
            super.setQuery(current.getString("protocol") + "://" + current.getString("host") + "/")
            // The user and password are kept in the inherited category and title slots; buildQuery
            // sends them back as "i" and "p".
            super.setCategory(current.getString("user"))
            super.setTitle(current.getString("pass"))
            // The key names the cache subfolder and is also sent as pfxKey and stamped on items as
            // xtKey.
            super.setFolder(current.getString("key"))

            // secLevel defaults to 0 when it is absent or not an int.
            var cnt: Int = 0
            try {
                cnt = current.getInt("secLevel")
            } catch (e: Exception) {
            }
            super.setCount(cnt)

            // usePasing defaults to false, which sends every listing request to the cached files.
            var cnt2 = false
            try {
                cnt2 = current.getBoolean("usePasing")
            } catch (e: Exception) {
            }
            super.setLoaded(cnt2)

            var context: Context = SboxApplication.appContext
            var root: String = context.filesDir.absolutePath
            var folder: String = root + "/" + getFolder()

            var f: File = File(folder)
            // forceMkdir also creates any missing parent folders, so the per-server folder exists
            // before anything reads or writes there.
            FileUtils2.forceMkdir(f)
        } catch (e: Exception) {
            super.setQuery("")
            super.setCategory("")
            super.setTitle("")
            super.setFolder("")
            super.setCount(0)
            super.setLoaded(false)
        }
    }

    @Override
    override fun createEmptyRecord(): JSONObject {
        var record: JSONObject = JSONObject()

        // The returned list is filled below, and the record that holds it under "list" is
        // returned.
        var list: ArrayList<JSONObject> = JsonListHelper.putNewList<JSONObject>(record, "list")

        // Wait for categories to load
        while (!syncState.loaded) {
            /**
             * Polls every 100 ms with no timeout, so the calling thread stays blocked until the
             * sync sets loaded.
             */
            Thread.sleep(100)
        }

        var context: Context = SboxApplication.appContext
        var root: String = context.filesDir.absolutePath
        var folder: String = root + "/" + getFolder()

        // For example, key "abc" gives files/abc/xtSeriesCate.json.
        var sep: String = if (getFolder().length == 0) "" else "/"
        var fileName: String = "xtSeriesCate.json"

        var f: File = File(folder + sep + fileName)
        var categories: ArrayList<JSONObject> = ArrayList<JSONObject>()

        try {
            var data: ByteArray = FileUtils2.readFileToByteArray(f)
            // If ContentDecoder throws, the raw bytes are read as UTF-8, so both encoded and plain
            // files load.
            var jsonText: String = try {
                ContentDecoder.decode(data)
            } catch (e: Exception) {
                String(data, Charsets.UTF_8)
            }

            var json: JSONArray = JSONArray(jsonText)

            // The "Categories" folder is added first and only when the file has entries. Its list
            // is the categories list filled below, so it also picks up the favorites folder and
            // each category.
            if (json.length() > 0) {
                var cat: JSONObject = JSONObject()
                cat.put("type", "folder")
                cat.put("name", "Categories")
                cat.put("list", categories)
                list.add(cat)
            }

            // The favorites folder goes into both the Categories folder and the top-level list,
            // right after the Categories entry.
            if (favorites.size > 0) {
                var cat: JSONObject = JSONObject()
                cat.put("type", "xtFolder")
                cat.put("viewType", "grid")
                cat.put("mType", "series") // mark as series favorites
                cat.put("xtKey", getFolder())
                var btnLabel: String = SboxApplication.appContext.resources.getString(R.string.fav)
                cat.put("name", btnLabel)
                cat.put("id", "*fav")
                cat.put("list", favorites)
                categories.add(cat)
                list.add(cat)
            }

            var count: Int = json.length()
            var index: Int = 0
            // Non-object entries are skipped. For example, two categories plus favorites give a
            // top-level list of [Categories, favorites, cat1, cat2].
            while (index < count) {
                try {
                    var element: JSONObject = json.getJSONObject(index)
                    categories.add(element)
                    list.add(element)
                } catch (e: Exception) {
                }
                index += 1
            }
        } catch (e: Exception) {
        }

        // If the file is missing or not a JSON array, the exception is swallowed and the record
        // comes back with an empty list.
        return record
    }

    @Override
    override fun buildQuery(
        category: JSONObject,
        pageInfo: JSONObject,
        query: String
    ): JSONObject {
        var result: JSONObject = JSONObject()
        var list: ArrayList<JSONObject> = ArrayList<JSONObject>()
        result.put("list", list)

        // A missing, null or unreadable id counts as "*", the all-series case.
        var id: String = "*"
        try {
            id =
                if (category.isNull("id")) {
                    "*"
                } else {
                    category.getString("id")
                }
        } catch (e: Exception) {
        }

        // The "*" case waits for the sync and then maps to "all", which only selects the cached
        // file name; the remote branch takes cId from the category object itself.
        if (id == "*") {
            while (!syncState.loaded) {
                Thread.sleep(100)
            }
            id = "all"
        }

        // The remote path needs usePasing from the server record and no sync refresh underway;
        // otherwise the cached file for the id is read.
        if (getLoaded() && !syncState.refreshing) {
            var jsonArgs: JSONObject = jsonOf("function", "xt.getSeries")
            jsonArgs.put("bu", getQuery())
            jsonArgs.put("i", getCategory())
            jsonArgs.put("p", getTitle())
            jsonArgs.put("secLevel", getCount())
            var ip = ContentsManager.getInstance().ip
            jsonArgs.put("ip", ip)

            try {
                jsonArgs.put("pfxKey", getFolder())
            } catch (e: Exception) {
            }

            // cId is left out when the category has no string id, for example the empty objects
            // passed by createRecord and searchSeries.
            try {
                var categoryId: String = category.getString("id")
                jsonArgs.put("cId", categoryId)
            } catch (e: Exception) {
            }

            // Page and count are sent as strings; a missing page becomes "0", and a missing count
            // is simply left out.
            var pageNumString: String = try {
                pageInfo.getInt("page").toString()
            } catch (e: Exception) {
                "0"
            }

            try {
                jsonArgs.put("page", pageNumString)
            } catch (e: Exception) {
            }

            try {
                jsonArgs.put("count", pageInfo.getInt("count").toString())
            } catch (e: Exception) {
            }

            if (query.length > 0) {
                jsonArgs.put("query", query)
            }

            var start: Long = Date().time
            var json: JSONObject = ApiClient.request(jsonArgs, 0)
            var stop: Long = Date().time

            // This shadows the pageInfo parameter; the response's pageInfo is copied into the
            // result only when it is non-empty.
            var pageInfo: JSONObject = try {
                json.getJSONObject("pageInfo")
            } catch (e: Exception) {
                JSONObject()
            }

            var responseList: JSONArray = try {
                json.getJSONArray("list")
            } catch (e: Exception) {
                JSONArray()
            }

            if (pageInfo.length() > 0) {
                result.put("pageInfo", pageInfo)
            }

            var count: Int = responseList.length()
            for (index in 0 until count) {
                var listElement: JSONObject
                try {
                    listElement = responseList.getJSONObject(index)

                    // category_id, series_id and name are required, and a missing one skips the
                    // entry through the outer catch. series_id is read with get().toString(), so
                    // numeric and string ids both work.
                    var categoryId: String = listElement.getString("category_id")
                    var seriesId: String = listElement.get("series_id").toString()
                    var name: String = listElement.getString("name")

                    var icon: String = ""
                    try {
                        if (!listElement.isNull("cover")) {
                            icon = listElement.getString("cover")
                        }
                    } catch (e: Exception) {
                    }

                    // Replace thumbnail sizes: "w600_and_h900_bestv2" -> "w500", "w154" -> "w500"
                    icon =
                        icon.replace("/w600_and_h900_bestv2/", "/w500/")
                    icon = icon.replace("/w154/", "/w500/")

                    var element: JSONObject = JSONObject()
                    element.put("id", seriesId)
                    element.put("type", "xtSeries")
                    element.put("xtKey", getFolder())
                    element.put("name", name)
                    element.put("icon", icon)

                    // Holds last_modified, stored as "lm"; a missing value gives 0, while a
                    // non-numeric value such as "abc" makes toLong throw and skips the whole
                    // entry.
                    var episodeCount: String = "0"
                    try {
                        if (!listElement.isNull("last_modified")) {
                            episodeCount = listElement.getString("last_modified")
                        }
                    } catch (e: Exception) {
                    }
                    try {
                        element.put("lm", episodeCount.toLong())
                    } catch (e: Exception) {
                        continue
                    }

                    // An enc_redir of exactly 1 sets useRedirect to true; any other or missing
                    // value gives false.
                    var enc: Int = try {
                        listElement.getInt("enc_redir")
                    } catch (e: Exception) {
                        0
                    }

                    var b: Boolean = enc == 1
                    try {
                        element.put("useRedirect", b)
                        list.add(element)
                    } catch (e: Exception) {
                    }
                } catch (e: Exception) {
                    continue
                }
            }
        } else {
            // The offline path reads xtSeries_<id>.json; for example, category id 12 reads
            // xtSeries_12.json and "*" reads xtSeries_all.json. A missing or unparsable file
            // leaves the list empty.
            try {
                var context: Context = SboxApplication.appContext
                var root: String = context.filesDir.absolutePath
                var folder: String = root + "/" + getFolder()

                var sep: String = if (getFolder().length == 0) "" else "/"
                var fileName: String = "xtSeries_" + id + ".json"

                var f: File = File(folder + sep + fileName)
                var data: ByteArray = FileUtils2.readFileToByteArray(f)
                var jsonText: String = try {
                    ContentDecoder.decode(data)
                } catch (e: Exception) {
                    String(data, Charsets.UTF_8)
                }

                var json: JSONArray = JSONArray(jsonText)
                var count: Int = json.length()
                var index: Int = 0
                while (index < count) {
                    try {
                        var listElement: JSONObject = json.getJSONObject(index)
                        list.add(listElement)
                    } catch (e: Exception) {
                    }
                    index += 1
                }
            } catch (e: Exception) {
            }
        }

        try {
            // Both branches are sorted with LM_ORDER; a failure while sorting is ignored and the
            // result is still returned.
            Collections.sort(list, SortOrderComparator.LM_ORDER)
        } catch (e: Exception) {
        }

        return result
    }

    @Override
    override fun createRecord(item: JSONObject): JSONObject {
        var result: JSONObject = JSONObject()
        var list: ArrayList<JSONObject> = JsonListHelper.putNewList<JSONObject>(result, "list")

        // On the remote path the result is replaced by buildQuery's output for an empty category.
        // That first waits for loaded through the "*" case, then requests page 0 with count 100
        // and no cId.
        if (getLoaded() && !syncState.refreshing) {
            // Load a default page (e.g. with count > 0)
            var arg1: JSONObject = JSONObject()
            arg1.put("id", "0")

            var arg2: JSONObject = JSONObject()
            arg2.put("page", 0)
            arg2.put("count", 100)

            var responseElement: JSONObject = JSONObject()
            result = buildQuery(responseElement, arg2, "")
        } else {
            try {
                // The offline path copies the cached xtSeries_latest list, already sorted by
                // loadCachedList.
                var cached: ArrayList<JSONObject> = loadCachedList("xtSeries_latest")
                list.addAll(cached)
            } catch (e: Exception) {
            }
        }

        return result
    }

    @Override
    override fun getContentId(contents: JSONObject): String {
        // Prefers seriesId, then id, and returns an empty string when neither can be read; entries
        // built by buildQuery carry only id.
        return try {
            contents.getString("seriesId")
        } catch (e: Exception) {
            try {
                if (!contents.isNull("id")) contents.getString("id") else ""
            } catch (e: Exception) {
                ""
            }
        }
    }

    /**
     * Blocks until the sync sets loaded, then reads <name>.json from the server folder. A missing
     * or unparsable file gives an empty list, and non-object entries are skipped.
     */
    fun loadCachedList(name: String): ArrayList<JSONObject> {
        var result: ArrayList<JSONObject> = ArrayList<JSONObject>()

        while (!syncState.loaded) {
            Thread.sleep(100)
        }

        try {
            var context: Context = SboxApplication.appContext
            var root: String = context.filesDir.absolutePath
            var folder: String = root + "/" + getFolder()
            var sep: String = if (getFolder().length == 0) "" else "/"
            var fileName: String = name + ".json"

            var f: File = File(folder + sep + fileName)
            var data: ByteArray = FileUtils2.readFileToByteArray(f)
            var jsonText: String = try {
                ContentDecoder.decode(data)
            } catch (e: Exception) {
                String(data, Charsets.UTF_8)
            }

            var json: JSONArray = JSONArray(jsonText)
            var count: Int = json.length()
            var index: Int = 0
            while (index < count) {
                try {
                    var element: JSONObject = json.getJSONObject(index)
                    result.add(element)
                } catch (e: Exception) {
                }
                index += 1
            }
        } catch (e: Exception) {
        }

        try {
            Collections.sort(result, SortOrderComparator.LM_ORDER)
        } catch (e: Exception) {
        }

        return result
    }

    fun searchSeries(query: String): ArrayList<JSONObject> {
        var result: ArrayList<JSONObject> = ArrayList<JSONObject>()

        // The remote search asks buildQuery for page 0 with up to 50 results; the offline search
        // filters the xtSeries_all cache by name.
        if (getLoaded() && !syncState.refreshing) {
            // Request list for query from remote API
            var root: JSONObject = JSONObject()
            root.put("id", "0")

            var pageElement: JSONObject = JSONObject()
            pageElement.put("page", 0)
            pageElement.put("count", 50)

            var response: JSONObject = buildQuery(JSONObject(), pageElement, query)
            try {
                // If the value under "list" is not an ArrayList, the cast throws and the result
                // stays empty.
                var list: ArrayList<JSONObject> = response.get("list") as ArrayList<JSONObject>
                result.addAll(list)
            } catch (e: Exception) {
            }
        } else {
            // Simple local search in the cached list of all series
            var cached: ArrayList<JSONObject> = loadCachedList("xtSeries_all")
            var lq: String = query
            var count: Int = cached.size
            var index: Int = 0
            while (index < count) {
                var item: JSONObject = cached[index]
                var nm: String = ""
                try {
                    if (!item.isNull("name")) {
                        nm = item.getString("name")
                    }
                } catch (e: Exception) {
                }
                // A case-insensitive substring match; an empty query matches every entry, and a
                // series with no name matches only an empty query.
                if (nm.indexOf(lq, 0, true) != -1) {
                    result.add(cached[index])
                }
                index += 1
            }
        }

        return result
    }

    /**
     * Always cancels any running sync, but starts a new one only when loaded is false; if loaded
     * is already true, nothing more happens.
     */
    fun refreshCategories() {
        var job: Job? = syncState.job
        job?.cancel(null)

        if (!syncState.loaded) {
            syncState.refreshing = false
            var context: Context = SboxApplication.appContext
            var root: String = context.filesDir.absolutePath
            var folder: String = root + "/" + getFolder()

            var sep: String = if (getFolder().length == 0) "" else "/"
            var name: String = "xtSeriesCate.json"

            var f: File = File(folder + sep + name)
            try {
                // The category file handed to the sync below is deleted first; delete() signals
                // failure through its return value, which is ignored.
                f.delete()
            } catch (e: Exception) {
            }

            var state: SyncState = syncState
            // Ref.ObjectRef boxes the file, so the coroutine and SeriesCacheUpdater share one
            // mutable reference.
            val cFile = Ref.ObjectRef<File>()
            cFile.element = f
            // The job runs on Dispatchers.IO inside the SyncState's viewModelScope, and any
            // exception from the update is swallowed.
            syncState.job =
                syncState.viewModelScope.launch(
                    Dispatchers.IO
                ) {
                    try {
                        // The sync sets loaded, which releases every thread polling in
                        // createEmptyRecord, buildQuery and loadCachedList.
                        with(SeriesCacheUpdater(this@XtreamSeriesProvider, cFile, state, context)) { update() }
                    } catch (e: Exception) {
                    }
                }
        }
    }
}
