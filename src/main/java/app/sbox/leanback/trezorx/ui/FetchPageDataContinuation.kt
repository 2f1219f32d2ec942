/*
 * Builds one page request for an Xtream client from the page number in the shared pos reference, a
 * fixed count and the item, which are passed to buildQuery together with an empty string.
 */
package app.sbox.leanback.trezorx.ui

import app.vod.xtream.RecentContents as BaseXtreamClient

import kotlin.jvm.internal.Ref

import org.json.JSONObject

class FetchPageDataContinuation(
    private  var pos: Ref.IntRef,
    private  var client: BaseXtreamClient,
    private var item: Ref.ObjectRef<JSONObject?>
) {
    @Throws(java.lang.Exception::class)
    operator fun invoke(): JSONObject {
        val jSONObject = JSONObject()
        jSONObject.put("page", pos.element)
        // Each request asks for 30 items per page.
        jSONObject.put("count", 30)

        return client.buildQuery(item.element,jSONObject, "")
    }
}
