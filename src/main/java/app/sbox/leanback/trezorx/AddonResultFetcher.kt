/*
 * Passes the play request currently held in the shared reference to the addon and returns the
 * stream description it resolves, which may be null.
 */
package app.sbox.leanback.trezorx

import app.addons.BaseAddon
import org.json.JSONObject
import kotlin.jvm.internal.Ref

internal class AddonResultFetcher(
    private val addon: BaseAddon,
    private val playRequest: Ref.ObjectRef<JSONObject>
) {
    suspend fun invokeSuspend(): JSONObject? =
        addon.resolveStream(playRequest.element)
}
