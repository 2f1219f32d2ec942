/*
 * Builds the live-TV channel and group lists from a portal provider and keeps them in one shared
 * instance. loadChannels fetches genres and channels through ContentsManager's portalProvider, or
 * reuses the last fetch. It maps each channel to its group title, applies ContentsManager's
 * groupFilterMap, fills the special "*", "*hist" and "*fav" groups, renumbers channels by group
 * order and sorts the results. fillHistory rebuilds "*hist" from ContentsManager.recentContents
 * and needs channelLookup to be filled first. Group lists are ArrayList values stored inside
 * groupMap, so readers cast them back.
 */
package app.channels

import app.vod.xtream.MixedComparator
import app.vod.xtream.NumAscComparator
import app.vod.xtream.SortOrderComparator
import org.json.JSONObject
import java.util.Collections
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet

class ChannelCatalog private constructor() {

    interface ChannelListener

    /**
     * Last successful fetch. loadChannels reuses it when called without refresh while it is
     * non-empty, and replaces it only after both genres and channels come back non-empty.
     */
    var _channelSource = ArrayList<JSONObject>()
    var _groupSource = ArrayList<JSONObject>()

    /**
     * orderedChannels and channelsById hold every channel with a known group, disabled groups
     * included. channels and channelLookup hold only the channels of enabled groups.
     */
    var orderedChannels  = ArrayList<JSONObject>()
    var channels         = ArrayList<JSONObject>()
    var channelsById     = JSONObject()
    var channelLookup    = JSONObject()

    /**
     * Maps a group key to an ArrayList of channels: "*" holds all enabled channels, "*hist"
     * history copies and "*fav" favorites, followed by one entry per group title.
     */
    var groupMap          = JSONObject()
    /**
     * groupNames lists every group title seen, enabled or not. groupKeys holds the three special
     * keys followed by enabled titles only.
     */
    var groupNames        = ArrayList<String>()
    var groupKeys         = ArrayList<String>()
    var titleById         = HashMap<String, String>()

    var serverInfo        = JSONObject()
    @JvmField
    var extras            = JSONObject()
    /**
     * Digit count of the channel total, for example 250 channels give 3; it is 0 when the list is
     * empty.
     */
    var numberWidth = 0
    val listeners           = CopyOnWriteArraySet<ChannelListener>()
    @JvmField
    var sortOrder   = "number"

    /**
     * Returns false when no provider is set, a fetch throws, or genres or channels stay empty
     * after both attempts; otherwise it rebuilds every list and map and returns true. Per-group
     * and per-channel errors are swallowed, so bad entries are dropped rather than failing the
     * whole load.
     */
    fun loadChannels(refresh: Boolean): Boolean {
        var groups = _groupSource
        var channels = _channelSource
        val fetched = _channelSource.size == 0 || refresh
        extras = JSONObject()
        if (fetched) {
            try {
                val contents = ContentsManager.getInstance()
                val portal = contents.portalProvider?: return false
                val server = contents.serverConfig
                // Each fetch is tried with the flag !refresh first, and repeated with refresh only
                // when that returns nothing.
                groups = portal.getTvGenres(server, !refresh)
                if (groups.size == 0) { groups = portal.getTvGenres(server, refresh) }
                if (groups.size == 0) { return false }
                channels = portal.getTvChannels(server, !refresh);
                if (channels.size == 0) { channels = portal.getTvChannels(server, refresh) }
                if (channels.size == 0) { return false }
                _groupSource   = groups
                _channelSource = channels
            } catch (e: Exception) { return false }
        }

        // Derived lists and maps are new objects on each run, except titleById, which is cleared
        // in place.
        orderedChannels = ArrayList()
        this.channels = ArrayList()
        val mixedGroup = ArrayList<JSONObject>()
        val favoritesGroup = ArrayList<JSONObject>()
        this.groupMap = JSONObject()
        this.groupKeys = ArrayList()
        this.groupNames = ArrayList()
        this.titleById.clear()
        this.channelsById = JSONObject()
        this.channelLookup = JSONObject()
        val orderMap = HashMap<String, Int>()
        // The special keys take sort positions 0 to 2 in orderMap; group titles follow from 3 in
        // genre order.
        this.groupMap.put("*", mixedGroup)
        this.groupKeys.add("*")
        orderMap["*"] = 0
        val historyGroup = ArrayList<JSONObject>()
        this.groupKeys.add("*hist")
        this.groupMap.put("*hist", historyGroup)
        orderMap["*hist"] = 1
        this.groupKeys.add("*fav")
        this.groupMap.put("*fav", favoritesGroup)
        orderMap["*fav"] = 2
        val orderKeys = HashMap<String, String>()
        var orderCursor = 3
        for (i in groups.indices) {
            try {
                val id = groups[i].getString("id")
                // A genre whose id is "*" is skipped, so it cannot take the all-channels key.
                if (id == "*") continue
                val title = groups[i].getString("title")
                this.titleById[id] = title
                orderKeys[id] = title
                try { orderMap[title] = orderCursor } catch (ignore: Exception) { }
                orderCursor += 1
            } catch (ignore: Exception) { }
        }

        this.numberWidth = if (channels.size > 0) channels.size.toString().length else 0
        for (i in channels.indices) {
            val c = channels[i]
            var gid: String? = null
            try { if (!c.isNull("groupId")) gid = c.getString("groupId") } catch (ignore: Exception) { }
            // On a reused cache the channel objects already carry the title in "groupId", written
            // by c.put on the earlier run, so no mapping is done and nothing is dropped at this
            // step.
            if (fetched) {
                // Only on freshly fetched data are ids mapped to titles. Then, channels whose group
                // id is absent or unknown are dropped.
                try { if (gid != null && orderKeys.containsKey(gid)) gid = orderKeys[gid!!] else continue } catch (ignore: Exception) { continue }
            }
            try {
                // Provisional number from the source position; the pass after this loop overwrites
                // it in group order.
                c.put("num", i)
                this.orderedChannels.add(c)
                val cId = c.getString("id")
                this.channelsById.put(cId, c)
                c.put("groupId", gid)
                var gArray = ArrayList<JSONObject>()
                // The first channel of a group creates the group's list and adds the lowercased
                // title to groupFilterMap as enabled when absent. New groups therefore default to
                // visible, and the entry is part of what saveServer writes.
                if (!this.groupMap.has(gid!!)) {
                    this.groupMap.put(gid, gArray)
                    this.groupNames.add(gid)
                    val fmap = ContentsManager.getInstance().groupFilterMap!!
                    val lowerTitle = gid.lowercase(Locale.ROOT)
                    if (!fmap.has(lowerTitle)) { fmap.put(lowerTitle, true) }
                    var enabled = true
                    try { enabled = fmap.getBoolean(lowerTitle) } catch (ignore: Exception) { }
                    // A channel in a disabled group is kept in its group list but stays out of
                    // channelLookup, favorites, channels and "*".
                    if (enabled) { this.groupKeys.add(gid) } else {
                        gArray.add(c); continue
                    }
                } else {
                    gArray = this.groupMap.get(gid) as ArrayList<JSONObject>
                    val baseTitle = gid.lowercase(Locale.ROOT)
                    var enabled = true
                    try { enabled = ContentsManager.getInstance().groupFilterMap!!.getBoolean(baseTitle) } catch (ignore: Exception) { }
                    if (!enabled) {
                        gArray.add(c); continue
                    }
                }
                this.channelLookup.put(cId, c)
                if (ContentsManager.getInstance().isFavorite(c)) { favoritesGroup.add(c) }
                gArray.add(c)
                this.channels.add(c)
                mixedGroup.add(c)
            } catch (e2: Exception) { /* IGNORE */ }
        }
        var mixedSeq = 0
        // Renumbers in genre order. With group A holding 3 channels and group B 2, A gets num 0 to
        // 2 and B gets 3 to 4. Disabled groups are counted too, because their lists still hold
        // their channels, and titles starting with "*" are skipped.
        for (i in groups.indices) {
            try {
                val gid = groups[i].getString("id")
                val gTitle = orderKeys[gid]
                if (gTitle!!.startsWith("*")) continue
                val chans = groupMap[gTitle] as ArrayList<JSONObject>
                for (c in chans) {
                    c.put("num", mixedSeq)
                    mixedSeq += 1
                }
            } catch (ignore: Exception) { }
        }
        try { 
            // Both sorts receive orderMap, which is keyed by "*", "*hist", "*fav" and the group
            // titles.
            Collections.sort(this.groupNames, GroupNameComparator(orderMap))
            Collections.sort(this.groupKeys, GroupKeyComparator(orderMap))
        } catch (ignore: Exception) { }
        try { Collections.sort(this.channels, NumAscComparator.INT_ASC) } catch (e: Exception) { }
        Collections.sort(
            mixedGroup,
            if (sortOrder == "name") SortOrderComparator.NAME_ORDER else MixedComparator.NUM_ASC
        )
        // Runs last because fillHistory resolves history ids through channelLookup.
        fillHistory()
        return true
    }

    /**
     * Rebuilds "*hist" in place from the "itv" history list in ContentsManager.recentContents. It
     * returns without change when groupMap has no "*hist", as before the first load. A missing or
     * unreadable history clears the group, and ids not in channelLookup, including channels of
     * disabled groups, are skipped.
     */
    fun fillHistory() {
        val mixedGroup: ArrayList<JSONObject>
        var hist: ArrayList<String>
        try { mixedGroup = groupMap.get("*hist") as ArrayList<JSONObject>
            try {
                val itvHist = ContentsManager.getInstance().recentContents!!.getJSONObject("itv")
                hist = itvHist.get("list") as ArrayList<String>
            } catch (eh: Exception) {
                hist = ArrayList()
            }
            mixedGroup.clear() }
        catch (ignore: Exception) { return }
        for (i in hist.indices) {
            try {
                val liveHist = this.channelLookup.getJSONObject(hist[i])
                // A parsed copy is marked isHistory, so the flag never reaches the channel object
                // held by the other groups.
                val newHist = JSONObject(liveHist.toString())
                newHist.put("isHistory", true)
                mixedGroup.add(newHist)
            } catch (e2: Exception) { /* IGNORE */
            }
        }
    }

    /**
     * Prefers the newest history entry, then the first channel of the first entry in groupNames,
     * which may be a disabled group, then channels[0]. It returns an empty object when all of
     * these are empty.
     */
    fun getDefaultChannel(): JSONObject {
        var c = JSONObject()
        try {
            val hist = groupMap.get("*hist") as ArrayList<JSONObject>
            c = hist[0]
        } catch (ignore: Exception) { }
        if (c.length() == 0) {
            try {
                val first = groupMap.get(groupNames[0]) as ArrayList<JSONObject>
                c = first[0]
            } catch (ignore: Exception) {
                if (channels.size > 0) { c = channels[0] }
            }
        }
        return c
    }

    /**
     * Removal uses ArrayList.remove, which compares with JSONObject.equals. org.json does not
     * override equals, so only the same instance that was added is removed.
     */
    fun removeFavorite(c: JSONObject) {
        try {
            val favs = groupMap.get("*fav") as ArrayList<JSONObject>
            favs.remove(c)
        } catch (ignore: Exception) { }
    }

    fun setSortOrder(order: String) {
        sortOrder = order
    }

    fun setExtras(ex: JSONObject) {
        extras = ex
    }

    companion object {
        @Volatile
        @JvmField
        var INSTANCE: ChannelCatalog? = null

        /**
         * Double-checked creation under the companion lock; the volatile field makes the published
         * instance visible to other threads.
         */
        @JvmStatic
        fun getInstance(): ChannelCatalog {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ChannelCatalog().also { INSTANCE = it }
            }
        }
    }
}
