package cast

import app.addons.BaseAddon
import org.json.JSONObject

/**
 * Base of the live-TV casts (also named AddonBase). A cast loads the channel list at its connector
 * url into groups ("*root" holds the region entries, each region id its channels) and channels
 * (every channel), and serves the addon calls from them.
 */
open class BaseCast : BaseAddon() {

    companion object {
        /** The casts, keyed by the connector menu's c_type. */
        @JvmField
        val castMap: HashMap<String, BaseCast> = hashMapOf(
            "pluto" to PlutoTVCast(),
            "samsung" to SamsunTVCast(),
            "plex" to PlexTvCast()
        )
    }

    val pluginId: String get() = m_session_key
    var sourceUrl: String = ""
    var groups: JSONObject = JSONObject()
    val channels: ArrayList<JSONObject> = ArrayList()

    fun setUrl(url: String) {
        sourceUrl = url
    }

    /** Folders of a group; url is the JSON text {groupId}, "*root" for the regions. */
    open fun browse(url: String): JSONObject? = JSONObject()

    /** The channels of one group, without folders. */
    open fun listGroupItems(url: String): JSONObject = browse(url) ?: JSONObject()

    /** Every channel. */
    open fun getList(groupId: String?): JSONObject? = JSONObject()

    override fun loadListing(url: String): JSONObject = browse(url) ?: JSONObject()

    override fun loadSection(url: String): JSONObject = listGroupItems(url)

    override fun fetchSections(url: String): JSONObject = getList(url) ?: JSONObject()
}
