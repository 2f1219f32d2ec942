package app.sbox.leanback.trezorx.ui

import app.portal.PortalProvider
import org.json.JSONObject

/** Loads the plugin's contents for the given media id. */
class PluginInfoFetcher(
    private val plugin: PortalProvider?,
    private val serverInfo: JSONObject,
    private val type: String,
    private val mediaId: String?,
) {
    /**
     * A null plugin throws here. Only page 1 is requested.
     */
    fun run(): JSONObject =
        plugin!!.getVods(serverInfo, type, 1, null, mediaId, null)
}
