/*
 * Loads one addon section into a row. The fetch runs through FetchAddonDataContinuation, on
 * fragment.loadLimiter for root loads and on Dispatchers.IO otherwise. If the scope is still
 * active afterwards, the next page URL is stored in item "nextUrl" and the returned list is
 * appended to the row, which is cleared first on a root load. The first item may be shown in the
 * parent's detail view, and the row is removed when it ends up empty. "isLoading" is set to false
 * at the end whether or not the scope was still active.
 */
package app.sbox.leanback.trezorx.ui

import app.addons.BaseAddon

import androidx.leanback.widget.ArrayObjectAdapter

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive

import org.json.JSONObject

import com.synedor.leanback.cards.CardListRow

class UpdateContentsJobContinuation(
    item: Ref.ObjectRef<JSONObject?>,
    isRoot: Boolean,
    fragment: RowBrowseFragment.ContentRowsFragment,
    row: CardListRow,
    url: Ref.ObjectRef<String?>
) {
    var item: Ref.ObjectRef<JSONObject?>
    var isRoot: Boolean = false
    var fragment: RowBrowseFragment.ContentRowsFragment
    var row: CardListRow
    var url: Ref.ObjectRef<String?>

    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        // The item must hold a BaseAddon under "addon"; otherwise this throws before any fetch.
        val addon = item.element!!["addon"] as BaseAddon

        val ioDispatcher = if (isRoot && item.element!!.has("addon")) fragment.loadLimiter
        else Dispatchers.IO

        val result = coroutineScope.async(ioDispatcher) {
            FetchAddonDataContinuation(addon, url).invoke()
        }.await()

        // Once the scope is cancelled, the fetched result is dropped and neither the item nor the
        // row is changed.
        if (coroutineScope.isActive) {
            if (result.has("nextPage")) {
                try {
                    item.element!!.put("nextUrl", result["nextPage"].toString())
                } catch (e: java.lang.Exception) { }
            } else {
                // An empty nextUrl records that the addon reported no further page.
                item.element!!.put("nextUrl", "")
            }

            val listRowAdapter = row.adapter as ArrayObjectAdapter

            if (isRoot) listRowAdapter.clear()
            try {
                item.element!!.put("isLoading", false)
                val isl = result["list"] as java.util.ArrayList<JSONObject>
                listRowAdapter.addAll(listRowAdapter.size(), isl)

                fragment.mParents.run {
                    if(headerVisible){
                        try {
                            // fill the details view with the first item if it shows nothing yet
                            if (this@UpdateContentsJobContinuation.row.headerItem.id == 0L) {
                                if (detailView.currContents == null || detailView.currContents!!.length() == 0) {
                                    detailView.setContents(isl.get(0))
                                }
                            }
                        } catch (e: java.lang.Exception) {}
                    }
                }

                // A root load that brought no items removes both nextPos and the row itself.
                if (isRoot && listRowAdapter.size()==0) {
                    item.element!!.remove("nextPos")
                    fragment.rowsAdapter.remove(row)
                }
            } catch (e: java.lang.Exception) {
                item.element!!.remove("nextPos")
                // On failure, the row is removed only if it holds nothing from earlier pages.
                if (listRowAdapter.size() == 0) fragment.rowsAdapter.remove(row)
            }
        }
        item.element!!.put("isLoading", false)
    }

    init {
        this.item = item
        this.isRoot = isRoot
        this.fragment = fragment
        this.row = row
        this.url = url
    }
}
