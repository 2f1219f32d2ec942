/*
 * Turns the category list of the Xtream client stored under key into browse rows. The client's
 * data is fetched on the IO dispatcher, and each entry of its "list" becomes a CardListRow
 * appended to fragment.rowsAdapter. Categories that carry their own item list are filled at once;
 * the others are passed to fragment.loadRow. If any row was added, an optional history row is
 * inserted, the grid takes focus and the step fragment's content is hidden. The activity's busy
 * flag is cleared on both the normal path and the failure path.
 */
package app.sbox.leanback.trezorx.ui

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem

import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.SboxApplication

import app.vod.xtream.RecentContents as BaseXtreamClient

import app.channels.ContentsManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

import org.json.JSONObject

import app.presenters.ContentCardPresenter

import com.synedor.leanback.cards.CardListRow

class CreateXtreamRowsContinuation(private val key: String, private val presenterSelector: ContentCardPresenter, private val fragment: RowBrowseFragment.ContentRowsFragment) {
    @Throws(Exception::class)
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        try {
            // A missing key or a client of another type throws here, and the outer catch then only
            // clears the busy flag.
            val client = ContentsManager.getInstance().clients[key] as BaseXtreamClient
            val result = coroutineScope.async(Dispatchers.IO) { FetchXtreamDataCoroutine(client).invoke() }.await()
            try {
                val data = result as JSONObject
                val list = try {
                    // A missing or non-ArrayList "list" falls back to an empty list, so no rows
                    // are built and the history block is skipped.
                    data.get("list") as java.util.ArrayList<JSONObject>
                } catch (e: Exception) {
                    java.util.ArrayList<JSONObject>()
                }
                for (i in list.indices) {
                    // Header ids follow the category index, so the third category gets id 2.
                    val header = HeaderItem(i.toLong(), list.get(i).getString("name"))
                    val listRowAdapter = ArrayObjectAdapter(presenterSelector)
                    val row = CardListRow(header, listRowAdapter, list[i])
                    try {
                        // the "*fav" category holds the favourites
                        if (list.get(i).getString("id") == "*fav") {
                            fragment.favFolderRow = row
                        }
                    } catch (e: Exception) {}
                    // Appending at size() keeps the rows in category order.
                    fragment.rowsAdapter.add(fragment.rowsAdapter.size(), row)
                    try {
                        // Categories without an embedded ArrayList under "list" fall into the
                        // catch and are loaded through loadRow with true instead.
                        val rowItems = list.get(i).get("list") as java.util.ArrayList<JSONObject>
                        listRowAdapter.addAll(0, rowItems)
                    } catch (e: Exception) {
                        fragment.loadRow(row, true)
                    }

                }
                if (fragment.rowsAdapter.size() > 0) {
                    // The history row is only considered once at least one category row exists.
                    if (ContentsManager.getInstance().showVodHistory && client.history.size > 0) {
                        val header =
                            HeaderItem(0L, fragment.mParents.requireActivity().resources.getString(R.string.history))
                        val listRowAdapter = ArrayObjectAdapter(presenterSelector)
                        val row = CardListRow(header, listRowAdapter, JSONObject())
                        fragment.historyRow = row
                        // Index 1 places history directly after the first category row, and it
                        // shares that row's header id 0.
                        fragment.rowsAdapter.add(1, row)
                        listRowAdapter.addAll(0, client.history)
                    }
                    fragment.verticalGridView.requestFocus()
                    SboxApplication.mainActivity!!.stepFragment!!.hideContent()
                }
            } catch (e: Exception) {
            }
        } catch (e: Exception) {
            // The busy flag is cleared before returning so a failed load does not leave the
            // activity marked busy.
            SboxApplication.mainActivity!!.setBusy(false)
            return
        }
        SboxApplication.mainActivity!!.setBusy(false)
    }
}
