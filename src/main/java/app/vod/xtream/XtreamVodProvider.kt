/*
 * Provides the movie (VOD) catalog of one Xtream-style server, built from a server description
 * JSON. Items come from a remote "xt.getVods" call through ApiClient when the loaded flag from
 * "usePasing" is set and the sync has not failed. Otherwise they come from JSON cache files in a
 * per-key folder under the app's files directory. startSync launches a background job on the
 * CacheSync view model. createEmptyRecord, loadCachedList and buildQuery for the "*" category
 * block by polling sync.ready, so they must run off the main thread and after startSync.
 */
package app.vod.xtream

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import api.ApiClient
import app.addons.JsonListHelper
import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.SboxApplication
import codec.ContentDecoder
import app.channels.ContentsManager
import handlers.JsonObjectsKt.jsonOf
import java.io.File
import java.util.Collections
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reuses the inherited fields for server data: query holds the base URL, category the user, title
 * the pass value, folder the cache key, count the security level and loaded the remote-mode flag.
 */
class XtreamVodProvider(serverInfo: JSONObject) : RecentContents() {

    /**
     * Shared sync state; its ready flag gates the blocking reads and its failed flag picks remote
     * or cache mode.
     */
    var sync = CacheSync()
    var favorites = ArrayList<JSONObject>()

    /** Every synced movie by stream id; the sync hands over a copy. */
    var streamMap = HashMap<String, JSONObject>()

    /**
     * Swaps in a fresh HashMap instead of clearing the old one, so code still holding the previous
     * map keeps its contents.
     */
    fun updateStreamMap(map: Map<String, JSONObject>) {
        streamMap = HashMap(map)
    }

    init {
        try {
            // Copying through toString and a new parse detaches current from the caller's object,
            // so later edits to serverInfo do not reach it.
            current = JSONObject(serverInfo.toString())
            query = current.getString("protocol") + "://" + current.getString("host") + "/"
            category = current.getString("user")
            title = current.getString("pass")
            folder = current.getString("key")
            // Optional keys fall back to 0 and false instead of failing the whole setup.
            count = try { current.getInt("secLevel") } catch (_: Exception) { 0 }
            loaded = try { current.getBoolean("usePasing") } catch (_: Exception) { false }

            // clear temp json files
            val cacheDir = File(SboxApplication.appContext.filesDir.absolutePath + "/$folder")
            // Cache files from an earlier run are dropped on every construction, so reads find
            // nothing until the sync writes them again.
            cacheDir.deleteRecursively()
            cacheDir.mkdirs()

        } catch (e: Exception) {
            // A missing required key lands here and clears the fields, which leaves loaded false
            // and points cache lookups at the files directory root, because folder is empty.
            query = ""
            category = ""
            title = ""
            folder = ""
            count = 0
            loaded = false
        }
    }

    /**
     * Builds the root menu from three parts: a "Categories" folder, the favorites folder, and
     * every cached category again at top level. A read or parse failure returns the record with
     * whatever was added so far.
     */
    override fun createEmptyRecord(): JSONObject {

        val record = JSONObject()
        val list = JsonListHelper.putNewList<JSONObject>(record, "list")

        // wait until sync is done
        while (!sync.ready) {
            // Polls every 100 ms with no timeout and returns only once sync.ready turns true.
            Thread.sleep(100)
        }

        // open category file from cache
        val context = SboxApplication.appContext
        val dirPath = context.filesDir.absolutePath
        val folderPath = "$dirPath" +  if (folder.isNotEmpty()) "/$folder" else ""
        val catFile = File("$folderPath/xtMovieCate.json")
        try {
            val bytes = catFile.readBytes()
            val text = try {
                // Falls back to the raw bytes as text when decoding throws, so both encoded and
                // plain cache files can be read.
                ContentDecoder.decode(bytes)
            } catch (_: Exception) {
                String(bytes)
            }
            val array = JSONArray(text)
            // add categories to list
            val catList = ArrayList<JSONObject>()
            // This folder is added only when the cache holds at least one category, and its list
            // is filled by the loop below.
            if(array.length()>0) {
                val catg = JSONObject()
                catg.put("type", "folder")
                catg.put("name", "Categories")
                catg.put("list", catList)
                list.add(catg)
            }

            // The favorites folder goes into both catList and the top level. Its id "*fav" is set
            // here rather than taken from the server.
            if(favorites.size>0) {
                val catg = JSONObject()
                catg.put("type", "xtFolder")
                catg.put("viewType", "grid")
                catg.put("mType", "movie")
                catg.put("xtKey", folder)
                catg.put("name", context.resources.getString(R.string.fav))
                catg.put("id", "*fav")
                catg.put("list", favorites)
                catList.add(catg)
                list.add(catg)
            }

            // A malformed entry is skipped on its own, and the remaining categories still load.
            for (i in 0 until array.length()) {
                try {
                    val obj = array.getJSONObject(i)
                    catList.add(obj)
                    list.add(obj)
                } catch (e: Exception) {
                }
            }
        } catch (e: Exception) {
        }

        return record
    }

    /**
     * Returns one page of movies as {"list", optional "pageInfo"}. A missing or null id, or "*",
     * means all movies: the call then waits for the sync and uses "all" as the category id.
     */
    override fun buildQuery(category: JSONObject, pageInfo: JSONObject, query: String): JSONObject {

        val record = JSONObject()
        val list = ArrayList<JSONObject>()
        record.put("list", list)

        var catId = "*"
        try {
            catId = if (!category.isNull("id")) category.getString("id") else "*"
        } catch (e: Exception) {
        }

        if (catId == "*") {
            while (!sync.ready) {
                Thread.sleep(100)
            }
            catId = "all"
        }

        // Remote mode needs the loaded flag and a sync that has not failed; otherwise the cached
        // category file is read.
        if (loaded && !sync.failed) {

            val data = jsonOf("function", "xt.getVods")
            data.put("bu", this.query)
            data.put("i", this.category)
            data.put("p", title)
            data.put("secLevel", count)
            data.put("ip", ContentsManager.getInstance().ip)

            try {
                data.put("pfxKey", folder)
            } catch (e: Exception) {
            }

            // cId is sent only when the category has an id; the empty category passed by
            // createRecord and searchVods goes out without it.
            try {
                data.put("cId", category.getString("id"))
            } catch (e: Exception) {
            }

            // page and count are sent as strings. A missing page defaults to "0", and a missing
            // count is left out.
            var pageNo = "0"
            try {
                pageNo = pageInfo.getInt("page").toString()
            } catch (e: Exception) {
            }

            try {
                data.put("page", pageNo)
            } catch (e: Exception) {
            }

            try {
                data.put("count", pageInfo.getInt("count").toString())
            } catch (e: Exception) {
            }

            if (query.isNotEmpty()) {
                data.put("query", query)
            }

            Date().time
            val result = ApiClient.request(data, 0)
            Date().time

            val info = try {
                result.getJSONObject("pageInfo")
            } catch (e: Exception) {
                JSONObject()
            }

            val items = try {
                result.getJSONArray("list")
            } catch (e: Exception) {
                JSONArray()
            }

            if (info.length() > 0) {
                record.put("pageInfo", info)
            }

            for (i in 0 until items.length()) {
                try {
                    val obj = items.getJSONObject(i)

                    // category_id, stream_id, stream_type and name are required; if any is
                    // missing, the catch below drops only this item.
                    val catId = obj.getString("category_id")
                    val streamId = obj.get("stream_id").toString()
                    val streamType = obj.getString("stream_type")
                    val name = obj.getString("name")

                    if (name.isEmpty()) continue

                    var image = ""
                    try {
                        if(!obj.isNull("stream_icon")) {
                            image = obj.getString("stream_icon")
                        }
                    } catch (e: Exception) {
                    }

                    // Poster sizes are normalized, so a path containing "/w154/" becomes "/w500/".
                    image = image.replace("/w600_and_h900_bestv2/", "/w500/")
                    image = image.replace("/w154/", "/w500/")

                    // a given direct_source is used as media url, otherwise the url is built
                    var url = ""
                    try {
                        if(!obj.isNull("direct_source")) {
                            url = obj.getString("direct_source")
                        }
                    } catch (e: Exception) {
                    }
                    // useRedirect stays true only when enc_redir is 1 and no direct_source was
                    // given.
                    var useRedirect = try { (obj.getInt("enc_redir")==1) } catch (_: Exception) { false }
                    if(url.isEmpty()) {
                        val extension = obj.getString("container_extension")
                        // For example, streamType "movie", stream id 42 and extension "mp4" give
                        // the base followed by "movie/<user>/<pass>/42.mp4".
                        url = "${this.query}$streamType/${this.category}/$title/$streamId.$extension"
                    } else {
                        useRedirect = false
                    }

                    var tmdb = ""
                    try {
                        if(!obj.isNull("tmdb")) {
                            tmdb = obj.getString("tmdb")
                        }
                    } catch (e: Exception) {
                    }

                    val item = JSONObject()
                    item.put("id", streamId)
                    item.put("useCachePlay", true)

                    var added = "0"
                    try {
                        if(!obj.isNull("added")) {
                            added = obj.getString("added")
                        }
                    } catch (e: Exception) {
                    }

                    // A missing added value gives num 0; a non-numeric string throws here and the
                    // item is skipped.
                    item.put("num", added.toLong())
                    item.put("type", "xtMovie")
                    item.put("xtKey", folder)
                    item.put("streamType", streamType)
                    item.put("name", name)
                    item.put("icon", image)
                    item.put("categoryId", catId)
                    item.put("url", url)
                    if(tmdb.isNotEmpty()) {
                        item.put("tmdbId", tmdb)
                    }
                    item.put("useRedirect", useRedirect)
                    list.add(item)
                } catch (e: Exception) {
                }
            }

        } else {

            try {
                val context = SboxApplication.appContext
                val dirPath = context.filesDir.absolutePath
                val folderPath = "$dirPath" + if (folder.isNotEmpty()) "/$folder" else ""
                // In the all-movies case catId is "all", so the file read is xtMovie_all.json.
                val file = File("$folderPath/xtMovie_$catId.json")

                val bytes = file.readBytes()
                val text = try {
                    ContentDecoder.decode(bytes)
                } catch (_: Exception) {
                    String(bytes)
                }

                val array = JSONArray(text)

                for (i in 0 until array.length()) {
                    try {
                        list.add(array.getJSONObject(i))
                    } catch (e: Exception) {
                    }
                }
            } catch (e: Exception) {
            }
        }

        try {
            // A failing comparator leaves the list in server or file order instead of failing the
            // call.
            Collections.sort(list, IndexComparator.NUM_ASC)
        } catch (e: Exception) {
        }

        return record
    }

    /**
     * In remote mode the prepared result is replaced by the first 100 movies across all categories
     * from buildQuery. Otherwise the list holds the cached xtMovie_latest entries.
     */
    override fun createRecord(contents: JSONObject): JSONObject {

        var result = JSONObject()

        val list = JsonListHelper.putNewList<JSONObject>(result, "list")

        if (loaded && !sync.failed) {
            val filter = JSONObject().put("id", "0")
            val pageInfo = JSONObject()
            pageInfo.put("page", 0)
            pageInfo.put("count", 100)
            result = buildQuery(JSONObject(), pageInfo, "")
        } else {
            try {
                val cached = loadCachedList("xtMovie_latest")
                list.addAll(cached)
            } catch (e: Exception) {
            }

        }

        return result
    }

    /**
     * Reads <folder>/<name>.json once the sync is ready. A missing file, decode error or parse
     * error gives an empty or partial list rather than an exception.
     */
    fun loadCachedList(name: String): ArrayList<JSONObject> {
        val list = ArrayList<JSONObject>()

        // wait until sync is done
        while (!sync.ready) {
            Thread.sleep(100)
        }

        try {
            val context = SboxApplication.appContext
            val dirPath = context.filesDir.absolutePath
            val folderPath = "$dirPath" + if (folder.isNotEmpty()) "/$folder" else ""
            val file = File("$folderPath/$name.json")

            val bytes = file.readBytes()
            val text = try {
                ContentDecoder.decode(bytes)
            } catch (_: Exception) {
                String(bytes)
            }

            val array = JSONArray(text)
            for (i in 0 until array.length()) {
                try {
                    list.add(array.getJSONObject(i))
                } catch (e: Exception) {
                }
            }
        } catch (e: Exception) {
        }

        try {
            Collections.sort(list, ItemComparator.NUM_ASC)
        } catch (e: Exception) {
        }

        return list
    }

    /**
     * In remote mode the server gets the query and up to 50 results are taken. In cache mode
     * xtMovie_all is scanned for names containing the query, ignoring case, so "ring" matches "The
     * Ring".
     */
    fun searchVods(query: String): ArrayList<JSONObject> {
        val list = ArrayList<JSONObject>()

        if (loaded && !sync.failed) {

            val filter = JSONObject().put("id", "0")
            val pageInfo = JSONObject()
            pageInfo.put("page", 0)
            pageInfo.put("count", 50)
            val result = buildQuery(JSONObject(), pageInfo, query)
            try {
                // The cast is guarded, so a list stored in another form yields an empty result
                // instead of an error.
                val info = result["list"] as ArrayList<JSONObject>
                list.addAll(info)
            } catch (e: Exception) {
            }

        } else {
            val cached = loadCachedList("xtMovie_all")
            for (obj in cached) {
                var name = ""
                try {
                    if(!obj.isNull("name")) name = obj.getString("name")
                } catch (e: Exception) {
                }
                // An empty query matches every name, so cache mode then returns all cached movies.
                if (name.indexOf(query, 0, true) != -1) {
                    list.add(obj)
                }
            }
        }

        return list
    }

    // state of the background cache sync
    inner class CacheSync : ViewModel() {
        var job: Job? = null
        /**
         * Volatile because polling loops on other threads read it while the IO job runs.
         */
        @Volatile var ready = false
        /**
         * startSync clears this flag before each new sync.
         */
        var failed = false
    }

    /**
     * Always cancels the running job but starts a new one only while ready is false, so once ready
     * is true a call only cancels.
     */
    fun startSync() {

        // cancel a job in progress
        sync.job?.cancel()

        if (!sync.ready) {
            sync.failed = false
            val context = SboxApplication.appContext
            val dirPath = context.filesDir.absolutePath
            val folderPath = "$dirPath" + if (folder.isNotEmpty()) "/$folder" else ""
            val catFile = File("$folderPath/xtMovieCate.json")
            try {
                // Deleting the old category file first keeps createEmptyRecord from reading
                // categories left from before this sync.
                catFile.delete()
            } catch (e: Exception) {
            }

            // The job runs on Dispatchers.IO in the view model's scope, and updateViewModel
            // receives the category file, the sync state and the context.
            sync.job = sync.viewModelScope.launch(Dispatchers.IO) {
                updateViewModel(catFile, sync, context)
            }
        }
    }

    /**
     * Removes the first favorite whose id equals the item's id. A missing id is null on both
     * sides, so an item without an id removes the first favorite that also lacks one.
     */
    fun removeFavorite(item: JSONObject) {
        var id: String? = null
        try {
            if(!item.isNull("id")) {
                id = item.getString("id")
            }
        } catch (e: Exception) {
        }
        try {
            for (i in 0 until favorites.size) {
                val obj = favorites[i]
                var objId: String? = null
                try {
                    if (!obj.isNull("id")) {
                        objId = obj.getString("id")
                    }
                } catch (e: Exception) {
                }
                if (id == objId) {
                    favorites.removeAt(i)
                    // Stopping right after removeAt avoids walking past the shifted indices and
                    // removing more than one entry.
                    break
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * A missing id gives "" rather than an exception.
     */
    override fun getContentId(contents: JSONObject): String {
        var id = ""
        try {
            id = contents.getString("id")
        } catch (e: Exception) {
        }
        return id
    }

}
