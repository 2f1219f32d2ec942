/*
 * Loads one addon section by passing the URL held in the shared reference to addon.loadSection,
 * returning an empty JSONObject when the load throws, including when that URL is null.
 */
package app.sbox.leanback.trezorx.ui

import app.addons.BaseAddon

import kotlin.jvm.internal.Ref

import org.json.JSONObject

class FetchAddonDataContinuation(
    addon: BaseAddon,
    url: Ref.ObjectRef<String?>
) {
    private val addon: BaseAddon
    private val url: Ref.ObjectRef<String?>

    @Throws(java.lang.Exception::class)
    operator fun invoke(): JSONObject {
        return try {
            addon.loadSection(url.element!!)
        } catch (e: java.lang.Exception) {
            JSONObject()
        }
    }

    init {
        this.addon = addon
        this.url = url
    }
}
