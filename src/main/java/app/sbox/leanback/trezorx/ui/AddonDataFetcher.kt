package app.sbox.leanback.trezorx.ui

import app.addons.BaseAddon
import org.json.JSONObject

/** Loads the addon's data for the given contents. */
class AddonDataFetcher(
    private val addon: BaseAddon,
    private val contents: JSONObject,
) {
    /**
     * A null result makes the caller fall back to the plugin.
     */
    fun run(): JSONObject? = addon.resolveUrls(contents, true)
}
