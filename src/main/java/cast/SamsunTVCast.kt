/*
 * Downloads a channel catalog as JSON on a background coroutine and turns it into region folders
 * and per-region channel lists for browsing and playback. loadData fills the inherited channels
 * list and the groups map: the "*root" key holds one banner folder per region, and each region key
 * maps to that region's channel entries. browse and getList start a load when needed, then poll
 * state every 100 ms until it leaves Loading before reading those shared collections. browse nests
 * them into folders picked by the groupId in its url argument, while getList returns the flat
 * channel list.
 */
package cast

import androidx.lifecycle.viewModelScope

import app.addons.JsonListHelper
import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.SboxApplication

import kotlinx.coroutines.launch

import network.NetworkClient

import kotlinx.coroutines.Dispatchers

import java.util.Date
import java.util.Locale

import org.json.JSONObject

class SamsunTVCast: BaseCast() {
    /**
     * None means there is no usable data, because nothing was loaded, the load failed or no
     * channel parsed. Loading lasts while the coroutine runs, and Ready means at least one channel
     * is present.
     */
    enum class State {
        None,
        Loading,
        Ready
    }

    /**
     * Volatile because the IO coroutine writes it while the polling loops in browse and getList
     * read it on other threads.
     */
    @Volatile
    var state = State.None

    /**
     * Synchronized makes the check and set of state atomic, so two concurrent callers cannot both
     * start a load; the lock is released once the coroutine is launched, not when it finishes.
     */
    @Synchronized
    fun loadData(url: String) {
        if (state == State.Loading) return
        state = State.Loading
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val opts = JSONObject()
                val region: JSONObject
                opts.put("url", url)
                opts.put("useDoh", false)
                val response = NetworkClient.getInstance().request(opts)
                var time = Date().time
                // Any exception from the request or this parse goes to the outer catch, which ends
                // the load.
                val data = JSONObject(response)
                time = Date().time
                // Old results are dropped before parsing, so a reload replaces the catalog rather
                // than appending to it.
                channels.clear()
                groups = JSONObject()
                var defaulGroup = ArrayList<JSONObject>()
                groups.put("*root", defaulGroup)
                var headers_ = JSONObject()
                // Top-level headers are optional: a missing, null or non-object value gives null,
                // and each value is copied into headers_ as a string.
                var headers = try {
                    if (data.isNull("headers")) null else  data.getJSONObject("headers")
                } catch (ex: java.lang.Exception) { null }
                headers?.let {
                    var keys = it.keys()
                    while (keys.hasNext()) {
                        var key = keys.next()
                        headers_.put(key, it.getString(key))
                    }
                }
                // "regions" is required; if it is absent or not an object, getJSONObject throws
                // and the whole load ends in the outer catch.
                region = data.getJSONObject("regions")
                var rkeys = region.keys()
                while (rkeys.hasNext()) {
                    var key = rkeys.next()
                    // Region entries that are not objects are skipped.
                    var reg_ = try {
                        region.getJSONObject(key)
                    } catch (ex: java.lang.Exception) { continue }
                    var headers = try {
                        if (reg_.isNull("headers")) null else  reg_.getJSONObject("headers")
                    } catch (ex: java.lang.Exception) { null }
                    // If the region lacks name or logo, getString throws and the region is skipped
                    // along with all its channels.
                    var reg = try {
                        // Region headers override the common ones
                        val headers2 = JSONObject(headers_.toString())
                        headers?.let {
                            var keys = it.keys()
                            while (keys.hasNext()) {
                                var key = keys.next()
                                headers2.put(key, it.getString(key))
                            }
                        }
                        val regInfo = JSONObject()
                        regInfo.put("type", "folder")
                        regInfo.put("cardType", "banner")
                        regInfo.put("name", reg_.getString("name"))
                        regInfo.put("icon", reg_.getString("logo"))
                        regInfo.put("addon", this@SamsunTVCast)
                        regInfo.put("groupId", key)
                        val urlContent = JSONObject()
                        urlContent.put("groupId", key)
                        regInfo.put("headers", JSONObject(headers2.toString()))
                        // The folder URL is a JSON string holding groupId, which browse parses
                        // back to pick the group.
                        regInfo.put("url", urlContent.toString())

                        regInfo
                    } catch (ex: java.lang.Exception) { continue }
                    defaulGroup.add(reg)

                    // A region without a channels object still shows as a root folder but gets no
                    // groups entry, so browsing it finds nothing.
                    var chns = try {
                        if (reg_.isNull("channels")) null else  reg_.getJSONObject("channels")
                    } catch (ex: java.lang.Exception) { null }
                    if (chns == null) {
                        continue
                    }
                    // Keyed by the region key, the same value stored as groupId in the region
                    // folder's url.
                    var cgroup = try {
                        val cgroup_ = ArrayList<JSONObject>()
                        groups.put(key, cgroup_)
                        cgroup_
                    } catch (ex: java.lang.Exception) { continue }
                    var chkeys = chns.keys()
                    while (chkeys.hasNext()) {
                        var key1 = try {
                            chkeys.next()
                        } catch (ex: java.lang.Exception) { break }
                        var chn_ = try {
                            chns.getJSONObject(key1)
                        } catch (ex: java.lang.Exception) { continue }
                        var chn = try {
                            val info = JSONObject()
                            info.put("type", "webcast")
                            info.put("useDoh", false)
                            info.put("isHls", true)
                            info.put("id", key1)
                            // A missing or non-integer "chno" gives 10000, so such channels share
                            // that number.
                            var num = try {
                                chn_.getInt("chno")
                            } catch (ex: Exception) { 10000 }
                            info.put("num", num)
                            // name and group are required; if either is missing, only this channel
                            // is dropped.
                            info.put("name", chn_.getString("name"))
                            info.put("group", chn_.getString("group"))
                            var plot = try {
                                if (chn_.isNull("description")) "" else chn_.getString("description")
                            } catch (e: Exception) { "" }
                            info.put("plot", plot)
                            var icon = try {
                                if (chn_.isNull("logo")) "" else chn_.getString("logo")
                            } catch (e: Exception) { "" }
                            info.put("icon", icon)
                            info.put("pluninId", this@SamsunTVCast.pluginId)
                            // Without "url_alt", the stream URL is a base from the sbox.cast.url
                            // system property (or its built-in default) plus "/stvp-" and the
                            // channel key, e.g. key "abc" gives "<base>/stvp-abc".
                            var url_ = try {
                                chn_.getString("url_alt")
                            } catch (e: java.lang.Exception) { System.getProperty("sbox.cast.url", "https://jmp2.uk") + "/stvp-$key1" }
                            info.put("url", url_)
                            // Channels carry the common headers merged with their region's
                            // overrides, as the region folder does.
                            if (reg.getJSONObject("headers").length() > 0)
                                // The same headers object is shared by reference among all
                                // channels of the region.
                                info.put("headers", reg.getJSONObject("headers"))

                            this@SamsunTVCast.channels.add(info)
                            cgroup.add(info)
                        } catch (ex: java.lang.Exception) {
                            continue
                        }
                    }
                }
            } catch (ex: Exception) {
                this@SamsunTVCast.state = State.None
            }
            // The final state depends only on whether any channel was added, so channels parsed
            // before an exception still give Ready.
            this@SamsunTVCast.state = if (this@SamsunTVCast.channels.isEmpty()) State.None else State.Ready
        }
    }
    /**
     * url is a JSON string such as {"groupId":"us"}; a non-JSON url or an unknown group leaves the
     * returned list empty.
     */
    override fun browse(url: String): JSONObject {
        val out = JSONObject()
        // Only None starts a load; Ready reuses the cached groups, and if loading outlasts the
        // wait, whatever has been parsed so far is used.
        if (this.state == State.None) loadData(this.sourceUrl)
        // Wait up to 30 seconds for the data to load
        var i = 0
        while (this.state == State.Loading && i < 300) {
            Thread.sleep(100)
            i++
        }
        val dst = JsonListHelper.putNewList<JSONObject>(out, "list")
        try {
            val src = JSONObject(url)
            var gid = try {
                if (src.isNull("groupId")) "" else src.getString("groupId")
            } catch (e: Exception) { "" }
            // The lookup uses the key as given, and falls back to lowercase when that key is absent.
            gid = if (groups.has(gid)) gid else gid.lowercase(Locale.ROOT)
            // JSONObject.get throws for an absent key, which the outer catch turns into an empty
            // list.
            var chns = groups.get(gid) as ArrayList<JSONObject>
            // The root view first gives one folder listing every region banner, then one folder
            // per region holding that region's channel list (null when the region had no
            // channels).
            if ((gid) == "*root") {
                var root = JSONObject()
                root.put("type", "folder")
                root.put("name", SboxApplication.appContext.resources.getString(R.string.regions))
                root.put("list", chns)
                dst.add(root)
                chns.forEach {
                    val folder = JSONObject()
                    folder.put("type", "folder")
                    folder.put("name", it.getString("name"))
                    folder.put("list", groups.opt(it.getString("groupId")))
                    dst.add(folder)
                }
            } else {
                // Channels are grouped by their "group" field into folders added to dst in
                // first-seen order; the map serves only for lookup, e.g. groups News, Movies, News
                // yield News with two channels, then Movies with one.
                val folders = HashMap<String, JSONObject>()

                chns.forEach { it: JSONObject ->
                    try {
                        val group = it.getString("group")
                        val folder = if (folders.containsKey(group)) {
                            folders.get(group)!!
                        } else {
                            val folder = JSONObject()
                            folder.put("type", "folder")
                            folder.put("name", group)
                            folder.put("list", ArrayList<JSONObject>())
                            folders.put(group, folder)
                            dst.add(folder)
                            folder
                        }
                        (folder.get("list") as ArrayList<JSONObject>).add(it)
                    } catch (EX: java.lang.Exception){ }
                }
            }
        } catch (ex: Exception) {
        }
        return out
    }
    /**
     * If a load is already running, loadData returns at once and this waits for that load instead.
     */
    override fun getList(id: String?): JSONObject {
        val out = JSONObject()
        // Unlike browse, this always reloads and clears the current channels first.
        this.loadData(this.sourceUrl)
        var i = 0
        while (this.state == State.Loading && i < 300) {
            Thread.sleep(100)
            i++
        }
        // The live channels list is returned, not a copy, so a later reload changes what this
        // result holds.
        out.put("list", this.channels)
        return out
    }

}
