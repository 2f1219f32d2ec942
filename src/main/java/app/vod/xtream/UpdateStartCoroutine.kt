/*
 * Refreshes one Xtream live source by fetching its categories and then its channels through
 * ApiClient, building one folder per category and filing each channel into every folder it belongs
 * to. The results are encoded with ContentDecoder.encode and written under the app's files
 * directory: all channels, the first 100 channels, one file per non-empty folder, and the folder
 * index in cFile. Most steps swallow their own exceptions, so a bad item is skipped and a failed
 * request ends the refresh early. Whatever happens, loadState is updated and ContentsManager
 * observers are notified on the main thread.
 */
package app.vod.xtream

import android.content.Context
import api.ApiClient
import codec.ContentDecoder
import app.channels.ContentsManager
import app.channels.PlayDataManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.ArrayList

/**
 * Runs as a suspend lambda taking the caller's CoroutineScope; cFile is a Ref so the caller and
 * this block share the same File holder.
 */
class UpdateStartCoroutine(private val source: XtreamLiveSource, private val cFile: Ref.ObjectRef<File>, private val loadState: XtreamLiveSource.LoadState, private val context: Context) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope): Unit {
        val request = JSONObject()
        try {
            // The play-data key is "xtLive" followed by the folder, so each source folder is
            // synced separately.
            PlayDataManager.instance.syncPlayData("xtLive" + source.folder)
            request.put("function", "xt.getLiveCategories")
            request.put("bu", source.query)
            request.put("i", source.category)
            request.put("p", source.title)
            request.put("secLevel", source.count)
            request.put("ip", ContentsManager.getInstance().ip)
            try {
                // This put has its own catch, so a failure here leaves pfxKey unset without
                // aborting the refresh.
                request.put("pfxKey", source.folder)
            } catch (e: Exception) {
            }
            // extras is rebuilt from scratch as a map from category id to trimmed category name.
            source.extras.clear()
            val categoryList = ApiClient.request(request, 0).getJSONArray("list")
            val categories = JSONArray()
            val categoryMap = JSONObject()
            // length is the last index; an empty list gives -1, and the loop is skipped.
            val length = categoryList.length() - 1
            if (length >= 0) {
                for (i in 0..length) {
                    try {
                        val item = categoryList.getJSONObject(i)
                        val categoryId = item.get("category_id").toString()
                        val folder = JSONObject()
                        try {
                            folder.put("type", "xtFolder")
                            folder.put("mType", "live")
                            folder.put("viewType", "grid")
                            folder.put("gridMaxCol", 6)
                            folder.put("xtKey", source.folder)
                            folder.put("id", categoryId)
                            folder.put("name", item.getString("category_name").trim())
                            folder.put("list", JSONArray())
                            source.extras.put(categoryId, item.getString("category_name").trim())
                            categories.put(folder)
                            // categories keeps server order for the saved index, and categoryMap
                            // lets channels find their folder by id in the second pass; both hold
                            // the same folder objects.
                            categoryMap.put(categoryId, folder)
                        } catch (e2: Exception) {
                        }
                    } catch (e3: Exception) {
                    }
                    if (i == length) {
                        break
                    }
                }
            }
            // For an already loaded source, the folder index (each folder still with an empty
            // list) is saved and marked ready before channels are fetched; an unloaded source is
            // only marked ready at the end.
            if (source.loaded) {
                cFile.element.writeBytes(ContentDecoder.encode(categories.toString()))
                loadState.ready = true
            }
            // The same request object is reused, so every parameter above is sent again, with the
            // function switched and c added.
            request.put("function", "xt.getLiveChannels")
            request.put("c", "0")
            val channelList = ApiClient.request(request, 0).getJSONArray("list")
            val allChannels = JSONArray()
            val latestChannels = JSONArray()
            val favoriteList = ArrayList<JSONObject>()
            val length2 = channelList.length() - 1
            if (length2 >= 0) {
                for (i2 in 0..length2) {
                    try {
                        val item = channelList.getJSONObject(i2)
                        val categoryId = item.getString("category_id")
                        // A missing category_ids array falls back to a single entry holding
                        // category_id, so every channel lands in at least one folder.
                        val categoryIds = try {
                            item.getJSONArray("category_ids")
                        } catch (e4: Exception) {
                            JSONArray()
                        }
                        if (categoryIds.length() == 0) {
                            categoryIds.put(categoryId)
                        }
                        val streamId = item.get("stream_id").toString()
                        val streamType = item.getString("stream_type")
                        val name = item.getString("name")
                        // Channels with an empty name are dropped; continue and break both just
                        // move past this item.
                        if (name.length == 0) {
                            if (length2 != i2) {
                                continue
                            } else {
                                break
                            }
                        }
                        val icon = try {
                            if (!item.isNull("stream_icon")) item.getString("stream_icon") else ""
                        } catch (e5: Exception) {
                            ""
                        }
                        var url = try {
                            if (!item.isNull("direct_source")) item.getString("direct_source") else ""
                        } catch (e6: Exception) {
                            ""
                        }
                        var useRedirect = (try {
                            item.getInt("enc_redir")
                        } catch (e7: Exception) {
                            0
                        }) == 1
                        // Redirect only applies to URLs built here, not to a direct source
                        if (url.length == 0) {
                            // Example: stream_type "created_live" and stream_id 42 give query +
                            // "live/" + category + "/" + title + "/42.ts".
                            url = source.query + streamType.replace("created_live", "live", false) + '/' + source.category + '/' + source.title + '/' + streamId + ".ts"
                        } else {
                            useRedirect = false
                        }
                        val epgId = try {
                            if (!item.isNull("epgId")) item.getString("epgId") else ""
                        } catch (e8: Exception) {
                            ""
                        }
                        val channel = JSONObject()
                        channel.put("id", streamId)
                        // A missing or null "added" gives 0, but a non-numeric value makes toLong
                        // throw, and the outer catch then drops the whole channel.
                        channel.put("num", try {
                            if (!item.isNull("added")) item.getString("added") else "0"
                        } catch (e9: Exception) {
                            "0"
                        }.toLong())
                        channel.put("type", "xtLive")
                        channel.put("xtKey", source.folder)
                        channel.put("streamType", streamType)
                        channel.put("name", name)
                        channel.put("icon", icon)
                        if (epgId.length > 0) {
                            channel.put("epgId", epgId)
                        }
                        channel.put("hasDvr", try {
                            item.getInt("tv_archive")
                        } catch (e10: Exception) {
                            0
                        })
                        channel.put("categoryId", categoryId)
                        channel.put("url", url)
                        channel.put("useRedirect", useRedirect)
                        allChannels.put(channel)
                        // The "latest" list is simply the first 100 channels in server order;
                        // nothing is sorted by "added".
                        if (latestChannels.length() < 100) {
                            latestChannels.put(channel)
                        }
                        // The favorites check sees the newly built object, so the result depends
                        // on how ContentsManager matches channels.
                        if (ContentsManager.getInstance().isFavorite(channel)) {
                            favoriteList.add(channel)
                        }
                        val length3 = categoryIds.length() - 1
                        if (length3 >= 0) {
                            for (i3 in 0..length3) {
                                try {
                                    // An id with no matching folder makes getJSONObject throw;
                                    // that id is skipped, and the channel's other ids are still
                                    // tried.
                                    val folder = categoryMap.getJSONObject(categoryIds.get(i3).toString())
                                    val folderList = try {
                                        folder.getJSONArray("list")
                                    } catch (e11: Exception) {
                                        // Fallback for a folder without a list; it creates one and
                                        // attaches it so later channels reuse it.
                                        JSONArray().also { folder.put("list", it) }
                                    }
                                    folderList.put(channel)
                                } catch (e12: Exception) {
                                }
                            }
                        }
                    } catch (e13: Exception) {
                    }
                    if (i2 == length2) {
                        break
                    }
                }
            }
            source.favorites.clear()
            // Inserting at index 0 of the just-cleared list is the same as appending, so favorites
            // end up in channel order.
            source.favorites.addAll(0, favoriteList)
            val sb = StringBuilder()
            sb.append(context.filesDir.absolutePath)
            // An empty folder writes straight into filesDir; otherwise files go into a
            // subdirectory named after the folder.
            sb.append(if (source.folder.length == 0) "" else "/" + source.folder)
            sb.append("/xtLive_all.json")
            File(sb.toString()).writeBytes(ContentDecoder.encode(allChannels.toString()))
            val sb2 = StringBuilder()
            sb2.append(context.filesDir.absolutePath)
            sb2.append(if (source.folder.length == 0) "" else "/" + source.folder)
            sb2.append("/xtLive_latest.json")
            File(sb2.toString()).writeBytes(ContentDecoder.encode(latestChannels.toString()))
            // Store each folder's channels in its own file and drop empty folders
            var length4 = categories.length() - 1
            if (length4 >= 0) {
                // The walk runs from the last index down so remove() never shifts an index still
                // to be visited; with 3 folders it visits 2, 1, 0 and stops when i4 becomes -1.
                while (true) {
                    val i4 = length4 - 1
                    try {
                        val folder = categories.getJSONObject(length4)
                        val folderList = folder.getJSONArray("list")
                        if (folderList.length() == 0) {
                            categories.remove(length4)
                        } else {
                            val sb3 = StringBuilder()
                            sb3.append(context.filesDir.absolutePath)
                            sb3.append(if (source.folder.length == 0) "" else "/" + source.folder)
                            sb3.append("/xtLive_")
                            // The id comes from the server and is put into the file name, so the
                            // check below decides whether the write happens.
                            sb3.append(folder.getString("id"))
                            sb3.append(".json")
                            val folderFile = File(sb3.toString())
                            val baseDir = File(context.filesDir.absolutePath + (if (source.folder.length == 0) "" else "/" + source.folder))
                            // Files whose path resolves outside baseDir, for example an id
                            // containing "/" or "..", are not written.
                            if (isDirectChild(baseDir, folderFile)) {
                                folderFile.writeBytes(ContentDecoder.encode(folderList.toString()))
                            }
                            // The channel list is removed even when the write was skipped, so the
                            // saved index holds only folder metadata.
                            folder.remove("list")
                        }
                    } catch (e14: Exception) {
                    }
                    if (i4 < 0) {
                        break
                    }
                    length4 = i4
                }
            }
            // This overwrites any early write above with only the non-empty folders.
            cFile.element.writeBytes(ContentDecoder.encode(categories.toString()))
        } catch (e15: Exception) {
        }
        // Reached after success or after any exception above, so an unloaded source becomes ready
        // even when the refresh failed.
        if (!source.loaded) {
            loadState.ready = true
        }
        loadState.running = true
        // The notification is posted to Dispatchers.Main so listeners run on the UI thread; this
        // block does not wait for it.
        coroutineScope.launch(Dispatchers.Main) {
            ContentsManager.getInstance().notifyChanged()
        }
        return Unit
    }

    private fun isDirectChild(baseDir: File, file: File): Boolean {
        // Both sides are canonicalized, so symlinks and ".." segments are resolved before the
        // parent directories are compared.
        return file.canonicalFile.parentFile == baseDir.canonicalFile
    }
}
