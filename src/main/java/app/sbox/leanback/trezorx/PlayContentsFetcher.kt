/*
 * Hands the request held in the shared reference to ContentsManager and returns the real stream
 * description it produces, which may be null.
 */
package app.sbox.leanback.trezorx

import app.channels.ContentsManager
import org.json.JSONObject
import kotlin.jvm.internal.Ref

internal class PlayContentsFetcher(
    private val playRequest: Ref.ObjectRef<JSONObject>
) {
    suspend fun invokeSuspend(): JSONObject? =
        ContentsManager.getInstance().getRealUrl(playRequest.element)
}
