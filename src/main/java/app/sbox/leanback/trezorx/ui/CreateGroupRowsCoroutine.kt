/*
 * Turns a list of group JSON objects into browse rows. Each group adds a titled card row to the
 * end of the fragment's rows adapter. The row is then filled from the group's preloaded list, or a
 * fetch from the group's addon is launched. Launched fetches run in the caller's scope under the
 * fragment's load limiter, so rows appear in order while their cards may arrive later. After the
 * loop, if any row exists, focus moves to the grid and the step fragment's content is hidden.
 */
package app.sbox.leanback.trezorx.ui

import app.addons.BaseAddon
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import app.sbox.leanback.trezorx.SboxApplication
import app.sbox.leanback.trezorx.ui.RowBrowseFragment.ContentRowsFragment
import app.channels.ContentsManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import app.presenters.ContentCardPresenter
import com.synedor.leanback.cards.CardListRow

class CreateGroupRowsCoroutine(
    private val collections: ArrayList<JSONObject>,
    private val presenterSelector: ContentCardPresenter,
    private val fragment: ContentRowsFragment,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val limit = collections.size
        for (position in 0 until limit) {
            val obj = try {
                collections[position]
            } catch (ex: Exception) {
                continue
            }

            // A missing or non-boolean isAdult value leaves the group treated as non-adult.
            var isAdult = false
            try {
                isAdult = obj.getBoolean("isAdult")
            } catch (_: Exception) {}

            val (headerItem, listAdapter) = try {
                // Adult groups are skipped while the contents manager is not loaded; the continue
                // inside this try still moves on to the next group.
                if (isAdult && !ContentsManager.getInstance().isLoaded) continue
                val header = HeaderItem(1, obj.getString("name"))
                val adapterInner = ArrayObjectAdapter(presenterSelector)
                val row = CardListRow(header, adapterInner, obj)
                // Appending at size() keeps rows in collection order, and any failure up to here
                // skips the group without adding a row.
                fragment.rowsAdapter.add(fragment.rowsAdapter.size(), row)
                Pair(row, adapterInner)
            } catch (ex: Exception) {
                continue
            }

            // A missing list, or a value that is not an ArrayList, counts as empty and leads to
            // the addon fetch below.
            val list = try {
                obj.get("list") as ArrayList<JSONObject>
            } catch (ex: Exception) {
                ArrayList()
            }

            try {
                if (list.isNotEmpty())
                    listAdapter.addAll(0, list)
                else {
                    // No preloaded items: fetch the group's content from its addon
                    val addon = obj.get("addon") as BaseAddon
                    scope.launch(fragment.loadLimiter) {
                        loadContentRowGroup(addon, obj, listAdapter, fragment, headerItem)
                    }
                }
            } catch (ex: Exception) {}
        }

        // Focus is requested only when at least one row exists, and errors while moving it are
        // ignored.
        if (fragment.rowsAdapter.size() > 0) {
            try {
                fragment.verticalGridView.requestFocus()
                SboxApplication.mainActivity!!.stepFragment!!.hideContent()
            } catch (ex: Exception) {}
        }
    }
}
