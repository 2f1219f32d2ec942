/*
 * Loads one page of sections for a home row from the addon stored in the row's JSON and puts them
 * into the row's adapter. The fetch runs on the IO dispatcher and is awaited before the adapter is
 * touched. The next page URL is written back into the same JSON object for later paging. Any
 * failure clears and removes the row.
 */
package app.sbox.leanback.trezorx.ui

import app.addons.BaseAddon
import android.os.Build
import androidx.leanback.widget.ArrayObjectAdapter
import app.sbox.leanback.trezorx.ui.RowBrowseFragment.ContentRowsFragment
import org.json.JSONObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import com.synedor.leanback.cards.CardListRow

class HomeRowsPageCoroutine(
    private val obj: JSONObject,
    private val adapter: ArrayObjectAdapter,
    private val fragment: ContentRowsFragment,
    private val row: CardListRow,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val addon = obj.get("addon") as BaseAddon
            val records = scope.async(Dispatchers.IO) {
                // Below Android N an empty object is returned, so the list lookup throws and the
                // row is removed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    addon.fetchSections(obj.getString("url"))
                } else {
                    JSONObject()
                }
            }.await()

            val pageCollection = records["list"] as ArrayList<JSONObject>
            adapter.clear()
            if (pageCollection.size == 0) fragment.rowsAdapter.remove(row)
            adapter.addAll(0, pageCollection)
            // Remember the next page for paging; empty when there is none
            if (!records.has("nextPage")) {
                obj.put("nextUrl", "")
            } else {
                try {
                    obj.put("nextUrl", records["nextPage"].toString())
                } catch (_: Exception) {}
            }
        } catch (ex: Exception) {
            adapter.clear()
            fragment.rowsAdapter.remove(row)
        }
    }
}
