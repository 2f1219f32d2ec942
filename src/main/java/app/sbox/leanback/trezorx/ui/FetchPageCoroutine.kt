/*
 * Builds the query for one page of recent contents, requesting page pos with 30 items per page.
 */
package app.sbox.leanback.trezorx.ui

import kotlin.jvm.internal.Ref
import org.json.JSONObject
import app.vod.xtream.RecentContents

fun fetchPage(
    pos: Ref.IntRef,
    client: RecentContents,
    item: Ref.ObjectRef<JSONObject>
) = run {
    val params = JSONObject()
    params.put("page", pos.element)
    params.put("count", 30)
    client.buildQuery(
        item.element, params, ""
    )
}
