/*
 * Fetches an account's VOD categories and streams through ApiClient and stores them as encoded
 * files under the app's files directory. The category call builds one folder object per category,
 * and each folder is shared between the categories array and a map keyed by id. The stream call
 * then turns every item into an entry and adds it to the matching folders, to a full list, to a
 * latest list and to favorites. Each folder's entries are written to their own file, and the cache
 * file keeps only the metadata of non-empty folders. Finally cacheSync is flagged and listeners
 * are notified on the main thread.
 */
package app.vod.xtream

import android.content.Context
import codec.ContentDecoder
import app.channels.ContentsManager
import app.channels.PlayDataManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import api.ApiClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * Compares canonical paths element by element, so "../" segments and symlinks are resolved first,
 * and a sibling such as "/data/ab" does not count as inside "/data/a".
 */
private fun isWithinDir(dir: String, file: File): Boolean {
    val base = File(dir).canonicalFile.toPath()
    return file.canonicalFile.toPath().startsWith(base)
}

internal suspend fun XtreamVodProvider.updateViewModel(
    cacheFile: File,
    cacheSync: XtreamVodProvider.CacheSync,
    context: Context
): Unit = coroutineScope {
    try {
        // For example, folder "kids" syncs "xtMoviekids", while "movie" and "series" both sync
        // plain "xtMovie".
        val suffix = if (folder != "movie" && folder != "series") folder else ""
        PlayDataManager.instance.syncPlayData("xtMovie$suffix")

        val request = JSONObject()
        request.put("function", "xt.getVodCategories")
        request.put("bu", query)
        request.put("i", category)
        request.put("p", title)
        request.put("secLevel", count)
        request.put("ip", ContentsManager.getInstance().ip)
        try {
            request.put("pfxKey", folder)
        } catch (_: Exception) {}

        // Build one folder per category, indexed by category id
        val categoryList = ApiClient.request(request, 0).getJSONArray("list")
        val categories = JSONArray()
        val categoryMap = JSONObject()
        // Any category without a readable category_name is skipped, so its items later find no
        // folder.
        for (i in 0 until categoryList.length()) {
            try {
                val item = categoryList.getJSONObject(i)
                val id = item.get("category_id").toString()
                val folder = JSONObject()
                folder.put("type", "xtFolder")
                folder.put("mType", "movie")
                folder.put("viewType", "grid")
                folder.put("xtKey", this@updateViewModel.folder)
                folder.put("id", id)
                folder.put("name", item.getString("category_name").trim())
                folder.put("list", JSONArray())
                categories.put(folder)
                // The same folder instance goes into both containers, so entries added through
                // categoryMap also appear in categories.
                categoryMap.put(id, folder)
            } catch (_: Exception) {}
        }

        if (loaded) {
            cacheFile.writeBytes(ContentDecoder.encode(categories.toString()))
            cacheSync.ready = true
        }

        // The same request object is reused, so every account field put above is sent again with
        // the new function.
        request.put("function", "xt.getVods")
        request.put("c", "0")
        val vodList = ApiClient.request(request, 0).getJSONArray("list")
        val streamMap = HashMap<String, JSONObject>()
        val latest = JSONArray()
        val all = JSONArray()
        val matched = ArrayList<JSONObject>()

        for (i in 0 until vodList.length()) {
            try {
                val item = vodList.getJSONObject(i)
                val categoryId = item.getString("category_id")
                val categoryIds = try {
                    item.getJSONArray("category_ids")
                } catch (_: Exception) {
                    JSONArray()
                }
                // Items without a usable category_ids array fall back to their single category_id,
                // and a missing category_id drops the whole item.
                if (categoryIds.length() == 0) {
                    categoryIds.put(categoryId)
                }
                val streamId = item.get("stream_id").toString()
                val streamType = item.getString("stream_type")
                val name = item.getString("name")
                if (name.isEmpty()) continue

                val streamIcon = try {
                    if (!item.isNull("stream_icon")) item.getString("stream_icon") else ""
                } catch (_: Exception) {
                    ""
                }
                // For example, ".../w154/x.jpg" becomes ".../w500/x.jpg".
                val icon = streamIcon
                    .replace("/w600_and_h900_bestv2/", "/w500/")
                    .replace("/w154/", "/w500/")

                var url = try {
                    if (!item.isNull("direct_source")) item.getString("direct_source") else ""
                } catch (_: Exception) {
                    ""
                }
                val encRedir = try {
                    item.getInt("enc_redir")
                } catch (_: Exception) {
                    0
                }
                // Redirect stays on only for built URLs, so enc_redir 1 with a direct_source
                // yields false.
                var useRedirect = encRedir == 1
                if (url.isEmpty()) {
                    // No direct source: build the stream url from the account data
                    url = query + streamType + "/" + category + "/" + title + "/" + streamId + "." +
                        item.getString("container_extension")
                } else {
                    useRedirect = false
                }

                val tmdb = try {
                    if (!item.isNull("tmdb")) item.getString("tmdb") else ""
                } catch (_: Exception) {
                    ""
                }

                val entry = JSONObject()
                entry.put("id", streamId)
                entry.put("useCachePlay", true)
                val added = try {
                    if (!item.isNull("added")) item.getString("added") else "0"
                } catch (_: Exception) {
                    "0"
                }
                // A non-numeric "added" throws here, which drops the item before it reaches any
                // list.
                entry.put("num", added.toLong())
                entry.put("type", "xtMovie")
                entry.put("xtKey", folder)
                entry.put("streamType", streamType)
                entry.put("name", name)
                entry.put("icon", icon)
                entry.put("categoryId", categoryId)
                entry.put("url", url)
                if (tmdb.isNotEmpty()) {
                    entry.put("tmdbId", tmdb)
                }
                entry.put("useRedirect", useRedirect)

                all.put(entry)
                // This keeps the first 100 entries in server order; nothing here sorts them by the
                // added time.
                if (latest.length() < 100) {
                    latest.put(entry)
                }
                if (ContentsManager.getInstance().isFavorite(entry)) {
                    matched.add(entry)
                }

                // Add the entry to every folder it belongs to
                for (j in 0 until categoryIds.length()) {
                    try {
                        // Ids missing from categoryMap throw and are skipped, so streamMap only
                        // receives entries placed in at least one folder, and a repeated stream_id
                        // keeps the last entry.
                        val folder = categoryMap.getJSONObject(categoryIds.get(j).toString())
                        val folderList = try {
                            folder.getJSONArray("list")
                        } catch (_: Exception) {
                            JSONArray().also { folder.put("list", it) }
                        }
                        folderList.put(entry)
                        streamMap[streamId] = entry
                    } catch (_: Exception) {}
                }
            } catch (_: Exception) {}
        }

        updateStreamMap(streamMap)
        streamMap.clear()
        favorites.clear()
        // Favorites are replaced, not merged, by the entries matched in this pass.
        favorites.addAll(0, matched)

        val filesDir = context.filesDir.absolutePath
        // With a non-empty folder the file goes into that subdirectory, and if it cannot be
        // written the exception skips the remaining writes, including the cache file.
        val allPath = (if (folder.isNotEmpty()) "$filesDir/$folder" else filesDir) + "/xtMovie_all.json"
        File(allPath).writeBytes(ContentDecoder.encode(all.toString()))
        val latestDir = context.filesDir.absolutePath
        val latestPath = (if (folder.isNotEmpty()) "$latestDir/$folder" else latestDir) + "/xtMovie_latest.json"
        File(latestPath).writeBytes(ContentDecoder.encode(latest.toString()))

        // Store each folder's items in its own file and drop empty folders
        for (i in categories.length() - 1 downTo 0) {
            try {
                val folder = categories.getJSONObject(i)
                val folderList = folder.getJSONArray("list")
                if (folderList.length() == 0) {
                    categories.remove(i)
                    continue
                }
                val baseDir = context.filesDir.absolutePath
                val dir = if (this@updateViewModel.folder.isNotEmpty()) "$baseDir/${this@updateViewModel.folder}" else baseDir
                val path = dir + "/xtMovie_" + folder.getString("id") + ".json"
                val file = File(path)
                // The category id comes from the server response, so a folder file is written only
                // if its canonical path stays under dir.
                if (isWithinDir(dir, file)) {
                    file.writeBytes(ContentDecoder.encode(folderList.toString()))
                }
                // The cache file keeps only folder metadata; each folder's items are read from its
                // own file.
                folder.remove("list")
            } catch (_: Exception) {}
        }

        cacheFile.writeBytes(ContentDecoder.encode(categories.toString()))
    } catch (_: Exception) {}

    // Reached on success and after any swallowed exception, so waiters on cacheSync are always
    // released.
    if (!loaded) {
        cacheSync.ready = true
    }
    cacheSync.failed = true

    // Launched inside coroutineScope, so updateViewModel returns only after both notifications
    // have run on the main thread.
    launch(Dispatchers.Main) {
        ContentsManager.getInstance().notifyRefresh(true)
        ContentsManager.getInstance().notifyChanged()
    }
}
