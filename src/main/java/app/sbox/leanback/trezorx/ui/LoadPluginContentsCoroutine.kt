/*
 * Fetches one page of portal VODs on the IO dispatcher, appends it to the grid, and updates the
 * item's paging state from total_pages and curr_page.
 */
package app.sbox.leanback.trezorx.ui

import app.sbox.leanback.trezorx.SboxApplication
import app.sbox.leanback.trezorx.ui.SubRowBrowseFragment.ContentGridFragment
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.json.JSONObject
import app.portal.PortalProvider

suspend fun CoroutineScope.loadPluginContents(
    isRoot: Boolean,
    item: Ref.ObjectRef<JSONObject>,
    fragment: ContentGridFragment,
    plugin: PortalProvider,
    serverInfo: JSONObject,
    type: Ref.ObjectRef<String>,
    pos: Ref.IntRef,
    category: Ref.ObjectRef<String>
) {
    if (isRoot) {
        // Only root loads show the busy indicator; it is cleared after every fetch.
        SboxApplication.mainActivity!!.setBusy(true)
    }
    val items = async(Dispatchers.IO) {
        fetchPluginPage(plugin, serverInfo, type, pos, category)
    }.await()

    SboxApplication.mainActivity!!.setBusy(false)
    try {
        // isLoading is cleared before any parsing, and the catch clears it again on failure.
        item.element.put("isLoading", false)
        if ((items.get("list") as ArrayList<JSONObject>).size > 0) {
            fragment.adapter2.addAll(fragment.adapter2.size(), items.get("list") as ArrayList<JSONObject>)
        }
        val totalPages = items.getInt("total_pages")
        val pageCount = items.getInt("curr_page")
        if (totalPages > pageCount) {
            // For example, total_pages 5 with curr_page 2 stores nextPos 3, while curr_page 5
            // removes it.
            item.element.put("nextPos", pageCount + 1)
            // A short first page on the root grid: load the next one right away
            if (isRoot && (items.get("list") as ArrayList<JSONObject>).size < ContentGridFragment.columnCount * 3){
                fragment.loadNextPage(false)
            }
        } else
            item.element.remove("nextPos")
    } catch (e: Exception) {
        // A missing list, total_pages or curr_page key ends paging.
        item.element.remove("nextPos")
        item.element.put("isLoading",false)
    }

}
