/*
 * Asks ContentsManager for the list of candidate stream entries for the URL held in the reference;
 * the result may be null.
 */
package app.sbox.leanback.trezorx

import app.channels.ContentsManager
import org.json.JSONArray
import kotlin.jvm.internal.Ref

internal class UrlInfoListFetcher(
    private val url: Ref.ObjectRef<String>
) {
    suspend fun invokeSuspend(): JSONArray? =
        ContentsManager.getInstance().getUrlList(url.element)
}
