/*
 * Reads the optional "url" from the held JSON and passes it to the addon's loadSection, falling
 * back to an empty string.
 */
package app.sbox.leanback.trezorx.ui

import app.addons.BaseAddon
import kotlin.jvm.internal.Ref
import org.json.JSONObject

suspend fun fetchContentsJob(
    addon: BaseAddon,
    contents: Ref.ObjectRef<JSONObject>
): Any? {
    val src = contents.element!!
    var url = ""
    try {
        if (!src.isNull("url")) url = src.getString("url")
    } catch (e: Exception) {
    }
    return addon.loadSection(url)
}
