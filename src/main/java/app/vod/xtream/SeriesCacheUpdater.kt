/*
 * Refreshes the cached series catalogue for one provider folder. It syncs play data, asks
 * ApiClient for the category list and then for the series list, and files each series under every
 * category it names. Results are written as encoded JSON under the app's files directory: an
 * all-series file, a latest file, one file per non-empty category, and the category index in
 * cFile. A failing step leaves the sync block early, after which the state flags are set and
 * refresh notifications are posted on the main thread, so it must be called on a CoroutineScope.
 */
package app.vod.xtream

import android.content.Context
import api.ApiClient
import codec.ContentDecoder
import app.channels.ContentsManager
import app.channels.PlayDataManager
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * provider supplies the request fields, the folder key and the favorites list; cFile is a shared
 * reference to the category index file; syncState receives the loaded and refreshing flags.
 */
internal class SeriesCacheUpdater(
    private val provider: XtreamSeriesProvider,
    private val cFile: Ref.ObjectRef<File>,
    private val syncState: XtreamSeriesProvider.SyncState,
    private val context: Context,
) {
    suspend fun CoroutineScope.update() {
        // a failing step skips the rest of the sync, the state below is still updated
        run sync@{
            try {
                // For folder "movie" or "series" the play-data key is plain "xtSeries"; any other
                // folder is appended, so folder "kids" gives "xtSerieskids".
                val pfxKey = if (provider.folder == "movie" || provider.folder == "series") "" else provider.folder
                PlayDataManager.instance.syncPlayData("xtSeries$pfxKey")
            } catch (e: Exception) {
                return@sync
            }

            // This same object is sent again for the series request, so every field put here is
            // reused and only function and c change at 76.
            val root = JSONObject()
            try {
                root.put("function", "xt.getSeriesCategories")
                root.put("bu", provider.query)
                root.put("i", provider.category)
                root.put("p", provider.title)
                root.put("secLevel", provider.count)
                root.put("ip", ContentsManager.getInstance().ip)
            } catch (ignored: Exception) { return@sync }
            // Unlike the fields above, a failure to add pfxKey does not stop the sync.
            try { root.put("pfxKey", provider.folder) } catch (ignored: Exception) {}

            val list = try {
                ApiClient.request(root, 0).getJSONArray("list")
            } catch (e: Exception) { return@sync }

            // allCategories keeps server order and cMap indexes the same objects by id, so series
            // added through cMap also show up in allCategories; entries missing category_id or
            // category_name are dropped.
            val allCategories = JSONArray()
            val cMap = JSONObject()
            for (i in 0 until list.length()) {
                try {
                    val category = list.getJSONObject(i)
                    val id = category.get("category_id").toString()
                    val category2 = JSONObject()
                    category2.put("type", "xtFolder")
                    category2.put("mType", "series")
                    category2.put("viewType", "grid")
                    category2.put("xtKey", provider.folder)
                    category2.put("id", id)
                    category2.put("name", category.getString("category_name").trim().toString())
                    category2.put("list", JSONArray())
                    allCategories.put(category2)
                    cMap.put(id, category2)
                } catch (ignored: Exception) {}
            }

            try {
                val newList = JSONArray()
                val all = JSONArray()
                val favs = mutableListOf<JSONObject>()
                val map = HashMap<String, JSONObject>()
                // When the provider was already loaded, the category index is written now, before
                // any series exist, so each category still has an empty list.
                if (provider.loaded) {
                    cFile.element.writeBytes(ContentDecoder.encode(allCategories.toString()))
                    syncState.loaded = true
                }
                root.put("function", "xt.getSeries")
                root.put("c", "0")
                val list2 = try {
                    ApiClient.request(root, 0).getJSONArray("list")
                } catch (e: Exception) { return@sync }
                for (index in 0 until list2.length()) {
                    var item: JSONObject
                    val parentId: String
                    try {
                        item = list2.getJSONObject(index)
                        parentId = item.getString("category_id")
                    } catch (ignored: Exception) { continue }
                    // A series without category_ids, or with an empty array, falls back to its
                    // single category_id, so it lands in at least one candidate category.
                    val ids = try { item.getJSONArray("category_ids") } catch (ignored: Exception) { JSONArray() }
                    try {
                        if (ids.length() == 0) {
                            ids.put(parentId)
                        }
                    } catch (ignored: Exception) { continue }
                    val id: String
                    try {
                        id = item.get("series_id").toString()
                    } catch (ignored: Exception) { continue }
                    val name: String
                    try {
                        name = item.getString("name")
                    } catch (ignored: Exception) { continue }
                    val icon = try {
                        if (!item.isNull("cover")) item.getString("cover") else ""
                    } catch (ignored: Exception) { "" }
                    val bigIcon = try {
                        // Both known poster sizes in the cover URL are rewritten to the /w500/
                        // size; other URLs pass through unchanged.
                        icon.replace("/w600_and_h900_bestv2/", "/w500/").replace("/w154/", "/w500/")
                    } catch (ignored: Exception) { continue }
                    val mJson = JSONObject()
                    try {
                        mJson.put("id", id)
                        mJson.put("type", "xtSeries")
                        mJson.put("xtKey", provider.folder)
                        mJson.put("name", name)
                        mJson.put("icon", bigIcon)
                    } catch (ignored: Exception) { continue }
                    // A null or absent last_modified becomes 0, while a non-numeric value fails
                    // toLong at 119 and skips the series.
                    val lastMod = try {
                        if (!item.isNull("last_modified")) item.getString("last_modified") else "0"
                    } catch (ignored: Exception) { "0" }
                    try { mJson.put("lm", lastMod.toLong()) } catch (ignored: Exception) { continue }
                    val useRedir = try { item.getInt("enc_redir") } catch (ignored: Exception) { 0 }
                    val ciCount = ids.length()
                    try {
                        mJson.put("useRedirect", useRedir == 1)
                        all.put(mJson)
                        // latest holds the first 100 series in response order, not the newest by
                        // last_modified.
                        if (newList.length() < 100) newList.put(mJson)
                        if (ContentsManager.getInstance().isFavorite(mJson)) favs.add(mJson)
                    } catch (ignored: Exception) { continue }
                    for (cj in 0 until ciCount) {
                        // Category ids not found in cMap are skipped, so map only gets series
                        // placed in at least one known category, keyed by series_id; a repeated id
                        // replaces the earlier entry.
                        val cat = try { cMap.getJSONObject(ids.get(cj).toString()) } catch (ignored: Exception) { continue }
                        val catList = try { cat.getJSONArray("list") } catch (ignored: Exception) {
                            try { val newCatList = JSONArray(); cat.put("list", newCatList); newCatList } catch (ignored: Exception) { continue }
                        }
                        try { catList.put(mJson); map[id] = mJson } catch (ignored: Exception) {}
                    }
                }
                try {
                    provider.applySeriesMap(map)
                    // The favorites list is replaced with the favourites found in this response,
                    // in response order.
                    map.clear(); provider.favorites.clear(); provider.favorites.addAll(0, favs)
                    val f2 = context.filesDir.absolutePath
                    // With folder "kids" this is filesDir/kids/xtSeries_all.json; with an empty
                    // folder it sits directly in filesDir.
                    val fPath = (if (provider.folder.length != 0) "$f2/${provider.folder}" else f2) + "/xtSeries_all.json"
                    File(fPath).writeBytes(ContentDecoder.encode(all.toString()))
                    val f1 = context.filesDir.absolutePath
                    val f1Path = (if (provider.folder.length != 0) "$f1/${provider.folder}" else f1) + "/xtSeries_latest.json"
                    File(f1Path).writeBytes(ContentDecoder.encode(newList.toString()))
                } catch (ignored: Exception) { return@sync }
                // write per-category lists
                for (i in allCategories.length() - 1 downTo 0) {
                    // Iterating from the end lets remove(i) drop empty categories without shifting
                    // the indexes still to be visited.
                    try {
                        val categoryObject = allCategories.getJSONObject(i)
                        val jArray3 = categoryObject.getJSONArray("list")
                        if (jArray3.length() == 0) {
                            allCategories.remove(i)
                        } else {
                            val f = context.filesDir.absolutePath
                            val dirPath = if (provider.folder.length != 0) "$f/${provider.folder}" else f
                            // If the id would resolve outside dirPath, fileInDir throws, the catch
                            // below skips it, and that category keeps its list inside the index.
                            val categoryFile = fileInDir(dirPath, "xtSeries_" + categoryObject.getString("id") + ".json")
                            categoryFile.writeBytes(ContentDecoder.encode(jArray3.toString()))
                            // The list is removed after its own file is written, so the index at
                            // 163 holds only category metadata.
                            categoryObject.remove("list")
                        }
                    } catch (ignored: Exception) {}
                }
                try {
                    cFile.element.writeBytes(ContentDecoder.encode(allCategories.toString()))
                } catch (ignored: Exception) {}
            } catch (ignored: Exception) {}
        }

        // Only the not-loaded case is handled here, since the loaded case set the flag at 74 when
        // that step was reached.
        if (!provider.loaded) {
            syncState.loaded = true
        }
        // refreshing is set whether or not the sync block finished.
        syncState.refreshing = true

        // Listeners are notified on the main thread, after the files and provider state above have
        // been updated.
        launch(Dispatchers.Main) {
            ContentsManager.getInstance().notifyRefresh(true)
            ContentsManager.getInstance().notifyChanged()
        }
    }

    /**
     * Both paths are made canonical, which resolves "." and ".." segments, and the file's direct
     * parent must equal dir, so "../x.json" and "a/b.json" are both rejected.
     */
    private fun fileInDir(dirPath: String, name: String): File {
        val dir = File(dirPath).canonicalFile
        val file = File(dir, name).canonicalFile
        if (file.parentFile != dir) {
            throw IllegalArgumentException("Invalid category file name: $name")
        }
        return file
    }
}
