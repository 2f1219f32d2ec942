/*
 * Loads one page of portal VOD content into a row. invoke runs FetchContentDataContinuation on the
 * IO dispatcher and appends the returned items to the row's ArrayObjectAdapter. On the root load
 * it clears the row first and adds the row to the fragment's rowsAdapter only if items came back.
 * Paging state lives on the shared item JSON: "nextPos" holds the next page number or is removed,
 * and "isLoading" is set to false at the end. Fetch errors propagate out of invoke; only errors
 * while reading the result are caught.
 */
package app.sbox.leanback.trezorx.ui

import androidx.leanback.widget.ArrayObjectAdapter

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

import org.json.JSONObject

import app.portal.PortalProvider

import com.synedor.leanback.cards.CardListRow

class UpdateContentsContinuation(
    row: CardListRow,
    isRoot: Boolean,
    item: Ref.ObjectRef<JSONObject?>,
    fragment: RowBrowseFragment.ContentRowsFragment,
    plugin: PortalProvider?,
    serverInfo: JSONObject,
    type: String,
    pos: Ref.IntRef,
    category: Ref.ObjectRef<String?>
) {
    var row: CardListRow
    var isRoot: Boolean = false
    var item: Ref.ObjectRef<JSONObject?>
    var fragment: RowBrowseFragment.ContentRowsFragment
    var plugin: PortalProvider?
    var serverInfo: JSONObject
    var type: String
    var pos: Ref.IntRef
    var category: Ref.ObjectRef<String?>

    @kotlin.Throws(Exception::class)
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        val result = coroutineScope.async(Dispatchers.IO) {
            FetchContentDataContinuation(plugin, serverInfo, type, pos, category).invoke()
        }.await()

        val listRowAdapter = this.row.adapter as ArrayObjectAdapter
        // Root loads replace the row's content, while later pages append to the end.
        if (isRoot) listRowAdapter.clear()

        try {
            this.item.element!!.put("isLoading", false)
            val list = result.get("list") as java.util.ArrayList<JSONObject>

            if (list.size > 0) {
                listRowAdapter.addAll(listRowAdapter.size(), list)
                // If the first page is empty, the row is never added to the browse list.
                if (isRoot) this.fragment.rowsAdapter.add(this.row)
            }
            // For example, curr_page 2 of total_pages 5 stores nextPos 3, while page 5 of 5
            // removes the key.
            val pages: Int = result.getInt("total_pages")
            val curr_page: Int = result.getInt("curr_page")

            // keep paging until the last page has been loaded
            if (pages <= curr_page) {
                this.item.element!!.remove("nextPos")
            }
            else{
                this.item.element!!.put("nextPos", curr_page + 1)
            }
        } catch (e: java.lang.Exception) {
            // A missing list, total_pages or curr_page removes nextPos, just as on the last page.
            this.item.element!!.remove("nextPos")
        }
        this.item.element!!.put("isLoading", false)
    }

    init {
        this.row = row
        this.isRoot = isRoot
        this.item = item
        this.fragment = fragment
        this.plugin = plugin
        this.serverInfo = serverInfo
        this.type = type
        this.pos = pos
        this.category = category
    }
}
