/*
 * Loads a channel catalogue in the background and serves it as folders grouped by region. loadData
 * marks state Loading, then on an IO coroutine requests the catalogue JSON and rebuilds groups (a
 * *root list of region folders plus one channel list per lowercased region key) and the flat
 * channels list. It finishes by setting Ready or None. browse, listGroupItems and getList poll
 * state every 100 ms for up to 300 rounds, about 30 seconds, before reading, so a slower load
 * yields partial or empty data.
 */
package cast

import app.addons.JsonListHelper
import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.SboxApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import network.NetworkClient
import androidx.lifecycle.viewModelScope
import java.util.Date
import java.util.HashMap
import java.util.Locale
import org.json.JSONObject

class PlexTvCast : BaseCast() {
    enum class LoadState { None, Loading, Ready }

    @Volatile var state = LoadState.None

    override fun browse(url: String): JSONObject {
        // The lock makes check-and-start atomic. loadData sets Loading before it returns, so a
        // concurrent caller sees Loading and only waits.
        synchronized(this) {
            if (state == LoadState.None) {
                loadData(sourceUrl)
            }
        }
        var waited = 0
        while (state == LoadState.Loading && waited < 300) {
            Thread.sleep(100)
            waited++
        }

        val result = JSONObject()
        val list = JsonListHelper.putNewList<JSONObject>(result, "list")
        try {
            val param = JSONObject(url)
            var targetId = ""
            try {
                if (!param.isNull("groupId")) targetId = param.getString("groupId")
            } catch (ignored: Exception) {
            }
            val keyId = targetId.lowercase(Locale.ROOT)
            // Group keys are stored lowercased, so a groupId of "US" finds "us". An unknown key
            // makes the JSONObject lookup throw, and the result keeps an empty list.
            val groupItems = groups[keyId] as ArrayList<JSONObject>
            // The root view gets a regions folder holding every region folder, followed by one
            // folder per region that holds that region's channels directly.
            if (keyId == "*root") {
                val regionsFolder = JSONObject()
                regionsFolder.put("type", "folder")
                regionsFolder.put("name", SboxApplication.appContext.resources.getString(R.string.regions))
                regionsFolder.put("list", groupItems)
                list.add(regionsFolder)
                for (item in groupItems) {
                    val o = JSONObject()
                    o.put("type", "folder")
                    o.put("name", item.getString("name"))
                    o.put("list", groups[item.getString("groupId")])
                    list.add(o)
                }
            } else {
                list.addAll(groupItems)
            }
        } catch (ignored: Exception) {
        }
        return result
    }

    override fun listGroupItems(url: String): JSONObject {
        var waited = 0
        while (state == LoadState.Loading && waited < 300) {
            Thread.sleep(100)
            waited++
        }

        val result = JSONObject()
        val list = JsonListHelper.putNewList<JSONObject>(result, "list")
        try {
            val param = JSONObject(url)
            var targetId = ""
            try {
                if (!param.isNull("groupId")) targetId = param.getString("groupId")
            } catch (ignored: Exception) {
            }
            val keyId = targetId.lowercase(Locale.ROOT)
            // No load is started here. This reads whatever groups holds once waiting ends.
            val groupItems = groups[keyId] as ArrayList<JSONObject>
            list.addAll(groupItems)
        } catch (ignored: Exception) {
        }
        return result
    }

    override fun getList(url: String?): JSONObject {
        val result = JSONObject()
        // Unlike browse, this starts a fresh load whenever none is running.
        synchronized(this) {
            if (state != LoadState.Loading) loadData(sourceUrl)
        }
        var waited = 0
        while (state == LoadState.Loading && waited < 300) {
            Thread.sleep(100)
            waited++
        }
        // This answers with channels as they stand when waiting ends, even if the load failed or
        // is still running.
        result.put("list", channels)
        return result
    }

    fun loadData(hdrUrl: String) {
        // State is set before launching rather than inside the coroutine, so callers polling right
        // after loadData already see Loading.
        state = LoadState.Loading
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val param = JSONObject()
                param.put("url", hdrUrl)
                param.put("useDoh", false)

                val resp = NetworkClient.getInstance().request(param)
                Date().time
                val response = JSONObject(resp)
                Date().time

                // Earlier results are discarded only once the request and parse have succeeded, so
                // a failed request keeps the previous channels and groups.
                channels.clear()
                groups = JSONObject()

                val rootGroup = ArrayList<JSONObject>()
                groups.put("*root", rootGroup)

                val headers = JSONObject()
                var jsonHeaders: JSONObject? = null
                try {
                    if (!response.isNull("headers")) jsonHeaders = response.getJSONObject("headers")
                } catch (ignored: Exception) {
                }
                if (jsonHeaders != null) {
                    val keysItr = jsonHeaders.keys()
                    while (keysItr.hasNext()) {
                        val key = keysItr.next()
                        headers.put(key, jsonHeaders.getString(key))
                    }
                }

                val regions = HashMap<String, JSONObject>()
                val regionlist = response.getJSONObject("regions")
                val keysItr = regionlist.keys()
                while (keysItr.hasNext()) {
                    val key = keysItr.next()
                    try {
                        val region = regionlist.getJSONObject(key)
                        var regionHeaders: JSONObject? = null
                        try {
                            if (!region.isNull("headers")) regionHeaders = region.getJSONObject("headers")
                        } catch (ignored: Exception) {
                        }
                        // Each region starts from a fresh copy of the shared headers
                        val merged = try {
                            JSONObject(headers.toString())
                        } catch (ignored: Exception) {
                            continue
                        }
                        // Region headers override shared ones: shared {A:1} plus region {A:2, B:3}
                        // gives {A:2, B:3}. A failing region header skips the whole region.
                        if (regionHeaders != null) {
                            try {
                                val regionKeysItr = regionHeaders.keys()
                                while (regionKeysItr.hasNext()) {
                                    val headerKey = regionKeysItr.next()
                                    merged.put(headerKey, regionHeaders.getString(headerKey))
                                }
                            } catch (ignored: Exception) {
                                continue
                            }
                        }
                        try {
                            // Merged headers are keyed by the lowercased region id so channels can
                            // find them regardless of case. The folder's url keeps the original
                            // key, which browse lowercases again.
                            regions.put(key.lowercase(Locale.ROOT), merged)
                            val groupItem = JSONObject()
                            val label = region.getString("name")
                            groupItem.put("type", "folder")
                            groupItem.put("cardType", "banner")
                            groupItem.put("viewType", "grid")
                            groupItem.put("gridMaxCol", 6)
                            groupItem.put("name", label)
                            groupItem.put("icon", region.getString("logo"))
                            groupItem.put("addon", this@PlexTvCast)
                            groupItem.put("groupId", key.lowercase(Locale.ROOT))
                            val url = JSONObject()
                            url.put("groupId", key)
                            groupItem.put("url", url.toString())
                            // Each region gets a folder in *root and an empty channel list under
                            // its key, which the channel pass below fills.
                            rootGroup.add(groupItem)
                            val regionGroup = ArrayList<JSONObject>()
                            groups.put(key.lowercase(Locale.ROOT), regionGroup)
                        } catch (ignored: Exception) {
                        }
                    } catch (ignored: Exception) {
                        continue
                    }
                }

                val jsonChannels: JSONObject = response.getJSONObject("channels")

                var num = 0
                for (key in jsonChannels.keys()) {
                    try {
                        val streamItem = jsonChannels.getJSONObject(key)
                        // The stream address is the sbox.cast.url system property, or the built-in
                        // default base, followed by /plex-<key>.m3u8. A key of abc gives
                        // <base>/plex-abc.m3u8.
                        val strmUrl = System.getProperty("sbox.cast.url", "https://jmp2.uk") + "/plex-$key.m3u8"
                        val strm = JSONObject()
                        strm.put("type", "webcast")
                        strm.put("useDoh", false)
                        strm.put("id", key)
                        // num counts from 1 and advances before the remaining fields are read, so
                        // an entry that fails after this point leaves a gap in the numbering.
                        num++
                        strm.put("num", num)
                        strm.put("name", streamItem.getString("name"))
                        var logo = ""
                        try {
                            if (!streamItem.isNull("logo")) logo = streamItem.getString("logo")
                        } catch (ignored: Exception) {
                        }
                        strm.put("icon", logo)
                        // Only the first region listed for a channel is used, both for its headers
                        // and for the group it joins.
                        val regstr = streamItem.getJSONArray("regions").getString(0)
                        val chRegionId = regstr.lowercase(Locale.ROOT)
                        strm.put("url", strmUrl)
                        strm.put("isHls", true)
                        // If a region is absent from regions, the !! throws and the channel is
                        // skipped before it reaches channels.
                        strm.put("headers", regions[chRegionId]!!)
                        strm.put("pluninId", pluginId)

                        channels.add(strm)

                        val regionGroup = groups[chRegionId] as ArrayList<JSONObject>
                        regionGroup.add(strm)
                    } catch (ignored: Exception) {
                        continue
                    }
                }
            } catch (ignored: Exception) {
                state = LoadState.None
            }
            // This runs after success and failure alike. Any channels, whether just parsed or kept
            // from an earlier load, mean Ready. Otherwise the state is None, which lets browse
            // start a new load.
            state = if (channels.isNotEmpty()) LoadState.Ready else LoadState.None
        }
    }
}
