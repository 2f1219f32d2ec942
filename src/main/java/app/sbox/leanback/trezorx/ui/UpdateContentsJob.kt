/*
 * Loads one page of a card row from its addon and appends the results to the row's adapter.
 * loadList holds the section to load. The returned nextPage, or an empty string, is stored as
 * nextUrl for the following page. A root load clears the adapter first and removes the row from
 * the fragment's adapter when nothing was loaded. Once the load returns, isLoading is set to false
 * even if the scope is no longer active.
 */
package app.sbox.leanback.trezorx.ui

import androidx.leanback.widget.ArrayObjectAdapter
import app.addons.BaseAddon
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import com.synedor.leanback.cards.CardListRow

suspend fun updateContentsJob(
    row: Ref.ObjectRef<JSONObject>,
    isRoot: Boolean,
    main: SubRowBrowseFragment.ContentRowsFragment,
    cardRow: CardListRow,
    loadList: Ref.ObjectRef<String>,
    scope: CoroutineScope
) {
    val addon = row.element!!["addon"] as BaseAddon
    val complete: CoroutineContext
    // Only a root row that has an addon loads on the fragment's scope; every other row uses
    // Dispatchers.IO.
    complete = if (isRoot) {
        if (row.element!!.has("addon")) main.ioDispatcher else Dispatchers.IO
    } else Dispatchers.IO
    val ourContentsJob = scope.async(complete) { addon.loadSection(loadList.element) }
    val contents = ourContentsJob.await() as JSONObject
    // If the scope was cancelled while waiting, no adapter or row state other than isLoading is
    // touched.
    if (scope.isActive) {
        if (contents.has("nextPage")) {
            try {
                row.element!!.put("nextUrl", contents["nextPage"].toString())
            } catch (ex: Exception) {
            }
        } else row.element!!.put("nextUrl", "")
        val adapter = cardRow.adapter as ArrayObjectAdapter
        if (isRoot) {
            adapter.clear()
        }
        try {
            row.element!!.put("isLoading", false)
            val list = contents.get("list") as ArrayList<JSONObject>
            // Items are appended after those already shown, so non-root loads add to earlier
            // pages.
            adapter.addAll(adapter.size(), list)
            if (main.parents.addonMode) {
                try {
                    // In addon mode, the row whose header id is 0 fills an empty detail view with
                    // its first item.
                    if (cardRow.headerItem.id == 0L) {
                        if (main.parents.detailView.currContents == null || main.parents.detailView.currContents!!.length() == 0) {
                            main.parents.detailView.setContents(list[0])
                        }
                    }
                } catch (ex: Exception) {
                }
            }
            if (isRoot) {
                val contentLoaded: Int = adapter.size()
                if (contentLoaded == 0) {
                    row.element!!.remove("nextPos")
                    (main.getAdapter() as ArrayObjectAdapter).remove(cardRow)
                }
            }
        } catch (e: Exception) {
            // When the list is missing or has another type, nextPos is dropped and an empty row is
            // removed, for non-root rows too.
            row.element!!.remove("nextPos")
            val contentLoaded: Int = adapter.size()
            if (contentLoaded == 0) {
                (main.getAdapter() as ArrayObjectAdapter).remove(cardRow)
            }
        }
    }
    row.element!!.put("isLoading", false)
}
