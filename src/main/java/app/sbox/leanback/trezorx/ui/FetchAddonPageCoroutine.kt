/*
 * Loads the addon section for the given URL and returns an empty JSONObject if loading throws.
 */
package app.sbox.leanback.trezorx.ui

import app.addons.BaseAddon
import kotlin.jvm.internal.Ref
import org.json.JSONObject

fun fetchAddonPage(
    addon: BaseAddon,
    url: Ref.ObjectRef<String>
) = run {
    try {
        addon.loadSection(url.element)
    } catch (e: Exception) {
        JSONObject()
    }
}
