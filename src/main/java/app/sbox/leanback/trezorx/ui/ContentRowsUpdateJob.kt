/*
 * Fetches a page for a card row and merges it into the row's adapter, skipping ids already
 * recorded in the shared map. The item JSON holds the paging state: isLoading is cleared, and
 * nextPos follows pageInfo.next_page or is removed. A row whose adapter stays empty is removed
 * from rowsAdapter.
 */
package app.sbox.leanback.trezorx.ui

import androidx.leanback.widget.ArrayObjectAdapter
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import com.synedor.leanback.cards.CardListRow
import app.vod.xtream.RecentContents

suspend fun contentRowsUpdateJob(
    scope: CoroutineScope,
    isRoot: Boolean,
    item: Ref.ObjectRef<JSONObject>,
    fragment: RowBrowseFragment.ContentRowsFragment,
    row: CardListRow,
    pos: Ref.IntRef,
    client: RecentContents,
    map: JSONObject
){
    // Root rows with an xtKey load on the fragment's loadLimiter, and all others on Dispatchers.IO.
    val deff = scope.async(if (isRoot && item.element.has("xtKey")) fragment.loadLimiter else Dispatchers.IO) { FetchPageDataContinuation(pos, client, item as Ref.ObjectRef<JSONObject?>)() }
    val res = deff.await()
    val adapter = row.adapter as ArrayObjectAdapter
    // Root loads replace the row's contents, and other loads append to them.
    if (isRoot) adapter.clear()
    item.element.put("isLoading", false)
    try {
        @Suppress("UNCHECKED_CAST")
        val itms = res["list"] as ArrayList<JSONObject>
        if (itms.size > 0) {
            itms.forEach {
                // skip entries already shown, tracked by id
                try {
                    var cid = it.getString("id")
                    // Entries without a readable id skip this check and are always added.
                    if (map.has(cid))
                        return@forEach
                    map.put(cid, true)
                } catch (_: java.lang.Exception) {}
                adapter.add(it)
            }
            try {
                item.element.put("nextPos", res.getJSONObject("pageInfo").getInt("next_page"))
            } catch (ex: java.lang.Exception) {
                // A missing pageInfo or next_page ends paging for this row.
                item.element.remove("nextPos")
            }
        } else if (adapter.size() == 0) {
            fragment.rowsAdapter.remove(row)
            item.element.remove("nextPos")
        }
    } catch (ex: java.lang.Exception) {
        // Any failure, such as a missing list, also ends paging.
        item.element.remove("nextPos")
        if (adapter.size() == 0) {
            fragment.rowsAdapter.remove(row)
        }
    }
}
