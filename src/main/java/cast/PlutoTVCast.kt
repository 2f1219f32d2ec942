/*
 * Fetches a JSON document of regions and their channels on a background coroutine and builds two
 * structures from it: a flat channels list and a groups object keyed by region id. It also stores
 * a "*root" list of region entries in groups. startLoad is the only code here that writes state,
 * channels and groups. browse and getList call it and then poll the volatile state every 100 ms,
 * up to 300 times (about 30 seconds), while it reads Loading. Top-level headers are merged into
 * each region's headers and attached to that region's entries.
 */
package cast

import androidx.lifecycle.viewModelScope

import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.SboxApplication

import kotlinx.coroutines.launch

import network.NetworkClient

import app.addons.JsonListHelper

import kotlinx.coroutines.Dispatchers

import java.util.Date

import org.json.JSONObject

class PlutoTVCast : BaseCast() {

    /**
     * None means nothing usable is loaded, so the next browse starts a load. Loading lasts while
     * the coroutine runs. Ready means at least one channel was built.
     */
    enum class LoadState {
        None,
        Loading,
        Ready
    }

    /**
     * Volatile so threads polling in browse and getList see the coroutine's writes without taking
     * the startLoad lock.
     */
    @Volatile
    var state = LoadState.None

    /**
     * The url argument is a JSON string carrying an optional groupId, the same form startLoad
     * writes into each region entry's "url". "*root" gives a regions folder plus one folder per
     * region, and any other id groups that region's channels by their "group" field.
     */
    override fun browse(url: String): JSONObject? {
        val ret = JSONObject()

        // Only None triggers a load here, so Ready data is reused across browse calls.
        if (state == LoadState.None) {
            startLoad(sourceUrl)
        }
        // Wait up to 30 seconds for a running load to finish
        var i = 0;
        while (state == LoadState.Loading && i < 300) {
            Thread.sleep(100)
            i++
        }

        val list = JsonListHelper.putNewList<JSONObject>(ret, "list")
        try {
            // A url that is not JSON, or a groupId with no entry in groups, throws inside this
            // try, and ret is returned with no entries added.
            val argsJson = JSONObject(url)
            var groupId = ""
            try {
                if (!argsJson.isNull("groupId")) {
                    groupId = argsJson.getString("groupId")
                }
            } catch (_: Exception) {
            }
            // The lookup uses the id as given, and falls back to lowercase when that id is absent.
            val sgroupId = if (groups.has(groupId)) groupId else groupId.lowercase()
            @Suppress("UNCHECKED_CAST") val l = groups[sgroupId] as ArrayList<JSONObject>
            // "*root" is the key under which startLoad stores one entry per region.
            if (sgroupId == "*root") {
                val folder = JSONObject()
                folder.put("type", "folder")
                folder.put(
                    "name",
                    SboxApplication.appContext.resources.getString(R.string.regions)
                )
                folder.put("list", l)
                list.add(folder)
                for (e in l) {
                    val regionFolder = JSONObject()
                    regionFolder.put("type", "folder")
                    regionFolder.put("name", e.getString("name"))
                    // opt gives null for a region whose channels map was missing, because
                    // startLoad skipped creating its group, so that folder gets no list.
                    regionFolder.put("list", groups.opt(e.getString("groupId")))
                    list.add(regionFolder)
                }
            } else {
                // Maps each group name to its folder, so every name gets one folder, added to list
                // in the order its first channel appears.
                val groupFolders = HashMap<String, JSONObject>()
                l.forEach {
                    // A channel without a "group" string is skipped by the empty catch.
                    try {
                        val group = it.getString("group")
                        val folder = if (groupFolders.containsKey(group)) {
                            groupFolders[group]!!
                        } else {
                            val fold = JSONObject()
                            fold.put("type", "folder")
                            fold.put("name", group)
                            fold.put("list", ArrayList<JSONObject>())
                            groupFolders[group] = fold
                            list.add(fold)
                            fold
                        }
                        @Suppress("UNCHECKED_CAST") val flist = folder["list"] as ArrayList<JSONObject>
                        flist.add(it)
                    } catch (_: Exception) {
                    }
                }
            }
        } catch (e: java.lang.Exception) {
        }
        return ret
    }

    /**
     * groupId is not used; every call returns all loaded channels.
     */
    override fun getList(groupId: String?): JSONObject? {
        val ret = JSONObject()
        // This reloads on every call unless a load is already running, even when state is already Ready.
        startLoad(sourceUrl)
        // After 300 polls it stops waiting and returns whatever channels holds at that moment,
        // possibly a partial or empty list.
        var i = 0;
        while (state == LoadState.Loading && i < 300) {
            Thread.sleep(100)
            i++
        }
        ret.put("list", channels)
        return ret
    }

    /**
     * Synchronized so two callers cannot both see a non-Loading state and launch two loads; the
     * lock covers only this check and the launch, not the coroutine body.
     */
    @Synchronized
    fun startLoad(url: String) {
        if (state == LoadState.Loading) {
            return
        }
        // Set before launching so that pollers see Loading immediately, even before the coroutine
        // starts.
        state = LoadState.Loading
        // Runs on the IO dispatcher; callers block only through their own polling loops.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val result = JSONObject()
                result.put("url", url)
                result.put("useDoh", false)
                val resJ = NetworkClient.getInstance().request(result)
                var time = Date().time

                // A response that is not valid JSON throws to the outer catch before any existing
                // data is cleared.
                val json = JSONObject(resJ)
                time = Date().time
                // Old data is dropped here, so a concurrent getList or browse sees only what this
                // load has added so far.
                channels.clear()
                groups = JSONObject()
                val root = ArrayList<JSONObject>()
                groups.put("*root", root)
                val globalHeaders = JSONObject()
                // A missing or non-object "headers" gives null, meaning no global headers.
                val headers = try {
                    if (json.isNull("headers") == false) {
                        json.getJSONObject("headers")
                    } else {
                        null
                    }
                } catch (e: java.lang.Exception) {
                    null
                }
                headers?.keys()?.forEach {
                    globalHeaders.put(it, headers.getString(it))
                }
                // A missing "regions" object throws to the outer catch, and with channels already
                // cleared the load ends in None.
                val regions = json.getJSONObject("regions")
                val sr = regions.keys()
                while (sr.hasNext()) {
                    val regionId = sr.next()
                    try {
                        val region = regions.getJSONObject(regionId)
                        try {
                            // Copied through a string round trip so one region's headers never
                            // leak into globalHeaders or into other regions. Region keys override
                            // global ones: global {A:1} with region {A:2,B:3} gives {A:2,B:3}.
                            val regionHeaders = JSONObject(globalHeaders.toString())
                            val headers = try {
                                if (region.isNull("headers") == false) {
                                    region.getJSONObject("headers")
                                } else {
                                    null
                                }
                            } catch (_: Exception) {
                                null
                            }
                            headers?.keys()?.forEach {
                                regionHeaders.put(it, headers.getString(it))
                            }

                            val rentry = JSONObject()
                            rentry.put("type", "folder")
                            rentry.put("cardType", "banner")
                            rentry.put("name", region.getString("name"))
                            rentry.put("icon", region.getString("logo"))
                            // The entry holds this cast instance and a JSON url {"groupId":
                            // regionId}, which browse parses back when the region is opened.
                            rentry.put("addon", this@PlutoTVCast)
                            rentry.put("groupId", regionId)
                            rentry.put("headers", JSONObject(regionHeaders.toString()))
                            val purl = JSONObject().apply {
                                this.put("groupId", regionId)
                            }
                            rentry.put("url", purl.toString())
                            // The region is listed under "*root" before its channels are checked,
                            // so regions without channels still appear.
                            root.add(rentry)
                            try {
                                val channels =
                                    if (region.isNull("channels") == false) {
                                        region.getJSONObject("channels")
                                    } else {
                                        null
                                    } ?: continue
                                val regionList = ArrayList<JSONObject>()
                                groups.put(regionId, regionList)

                                val sc = channels.keys()
                                while (sc.hasNext()) {
                                    val channelId = sc.next()
                                    try {
                                        val ch = channels.getJSONObject(channelId)

                                        // Uses "url_alt" when present. Otherwise it appends
                                        // "/plu-<channelId>.m3u8" to the sbox.cast.url system
                                        // property or its default; for example, channelId "x1"
                                        // gives that base followed by "/plu-x1.m3u8".
                                        var channelUrl = try {
                                            ch.getString("url_alt")
                                        } catch (_: java.lang.Exception) {
                                            System.getProperty("sbox.cast.url", "https://jmp2.uk") + "/plu-${channelId}.m3u8"
                                        }

                                        val channelEntry = JSONObject()
                                        channelEntry.put("type", "webcast")
                                        channelEntry.put("useDoh", false)
                                        channelEntry.put("id", channelId)
                                        // A missing or non-integer "chno" becomes 10000.
                                        channelEntry.put("num", try {
                                            ch.getInt("chno")
                                        } catch (_: java.lang.Exception) {
                                            10000
                                        })
                                        // "name" and "group" are required: if either is missing,
                                        // the exception skips this channel only.
                                        channelEntry.put("name", ch.getString("name"))
                                        channelEntry.put("group", ch.getString("group"))
                                        // "plot" and "icon" fall back to "" when the field is null
                                        // or missing.
                                        channelEntry.put("plot", try {
                                            if (ch.isNull("description") == false) {
                                                ch.getString("description")
                                            } else {
                                                ""
                                            }
                                        } catch (_: java.lang.Exception) {
                                            ""
                                        })
                                        channelEntry.put("icon", try {
                                            if (ch.isNull("logo") == false) {
                                                ch.getString("logo")
                                            } else {
                                                ""
                                            }
                                        } catch (_: java.lang.Exception) {
                                            ""
                                        })
                                        channelEntry.put("pluninId", pluginId)
                                        channelEntry.put("url", channelUrl)
                                        // Channels get the global headers merged with their region
                                        // ones. Every channel in a region shares this same
                                        // regionHeaders instance.
                                        if (regionHeaders.length() > 0) {
                                            channelEntry.put("headers", regionHeaders)
                                        }
                                        // Each channel is stored in both the flat channels list and
                                        // its region list.
                                        this@PlutoTVCast.channels.add(channelEntry);
                                        regionList.add(channelEntry)
                                    } catch (_: java.lang.Exception) {
                                    }
                                }
                            } catch (_: java.lang.Exception) {
                            }
                        } catch (_: java.lang.Exception) {
                        }
                    } catch (_: java.lang.Exception) {
                    }
                }
            } catch (ep: java.lang.Exception) {
                // Marks failure for exceptions that escape the per-region catches; the assignment
                // below then sets the final state from channels.
                state = LoadState.None
            }
            // Ready only when at least one channel was built, so a load that yields nothing
            // returns to None and the next browse retries.
            state = if (channels.isEmpty()) {
                LoadState.None
            } else {
                LoadState.Ready
            }
        }
    }
}
