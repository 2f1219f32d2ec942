/*
 * Holds the arguments for one VOD request to a PortalProvider and forwards them to getVods,
 * passing null for the last two parameters. Because pos and category are Ref holders, their
 * current values are read when invoke runs. A null plugin throws to the caller.
 */
package app.sbox.leanback.trezorx.ui

import kotlin.jvm.internal.Ref

import org.json.JSONObject

import app.portal.PortalProvider

internal class FetchContentDataContinuation(
    plugin: PortalProvider?,
    serverInfo: JSONObject,
    type: String,
    pos: Ref.IntRef,
    category: Ref.ObjectRef<String?>
) {
    private val plugin: PortalProvider?
    private val serverInfo: JSONObject
    private val type: String
    private val pos: Ref.IntRef
    private val category: Ref.ObjectRef<String?>

    @Throws(java.lang.Exception::class)
    fun invoke(): JSONObject {
        return this.plugin!!.getVods(this.serverInfo, this.type, this.pos.element, this.category.element, null, null)
    }

    init {
        this.plugin = plugin
        this.serverInfo = serverInfo
        this.type = type
        this.pos = pos
        this.category = category
    }
}
