/*
 * Loads the detail screen's action row for an addon item: it asks the addon to resolve URLs off
 * the main thread, stores the returned media info on the fragment, and builds one play action per
 * URL plus a trailing close action. The row is added only for CustContentAddon instances. The
 * activity's busy state is set for the whole load and cleared afterwards, whether the load
 * succeeded or any exception was swallowed.
 */
package app.sbox.leanback.trezorx.ui

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.SboxApplication
import app.addons.BaseAddon
import app.addons.CustContentAddon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.json.JSONObject
import app.presenters.ContentCardPresenter
import com.synedor.leanback.cards.CardListRow

/**
 * Resolves the addon's URLs and adds a row with one play action per URL and a close action.
 */
class AddonRowsLoader(private val fragment: ContentsDetailFragment.ContentRowsFragment) {
    suspend fun load(scope: CoroutineScope) {
        SboxApplication.mainActivity!!.setBusy(true)
        try {
            val presenter = ContentCardPresenter(SboxApplication.mainActivity!!, fragment)
            val actions = ArrayObjectAdapter(presenter)

            // The adapter is published on the fragment before loading, so the rows built below
            // read it back through fragment.actionAdapter.
            fragment.actionAdapter = actions

            // If the key is missing or holds another type, the cast throws and the outer catch
            // skips all row building.
            val addon = fragment.contents["addon"] as BaseAddon

            // URL resolution runs on the IO dispatcher; awaiting it suspends this coroutine
            // without blocking the caller's thread.
            val mainBlock = scope.async(Dispatchers.IO) {
                addon.resolveUrls(fragment.mContents, true)
            }

            val response = mainBlock.await()

            // A response without a usable mediaInfo object still stores an empty one, so later
            // readers of contents always find the key.
            var mediaInfo: JSONObject
            try {
                mediaInfo = response.getJSONObject("mediaInfo")
            } catch (e: Exception) {
                mediaInfo = JSONObject()
            }

            fragment
                    .contents
                    .put("mediaInfo", mediaInfo)

            if (addon is CustContentAddon) {
                val mediaList: ArrayList<JSONObject> = ArrayList()
                val cList = fragment.contents

                // The item label falls back from label to title to name and stays empty if none is
                // set.
                var itemLabel = ""
                try {
                    if (!cList.isNull("label")) itemLabel = cList
                            .getString("label")

                } catch (e: Exception) {

                }

                if (itemLabel.isEmpty())
                    try {
                        if (!cList.isNull("title")) itemLabel = cList
                                .getString("title")
                    } catch (e: Exception) {

                    }

                if (itemLabel.isEmpty())
                    try {
                        if (!cList.isNull("name")) itemLabel = cList
                                .getString("name")
                    } catch (e: Exception) {

                    }

                val urls = response.get("urls") as ArrayList<JSONObject>

                urls.forEach {
                    var label = ""
                    try {
                        if (!it.isNull("label")) label = it
                                .getString("label")
                    } catch (e: Exception) {

                    }

                    // Each URL's own label uses the same fallback order, ending at the localized
                    // watch-now string.
                    if (label.isEmpty())
                        try {
                            if (!it.isNull("title")) label = it
                                    .getString("title")
                        } catch (e: Exception) {

                        }

                    if (label.isEmpty())
                        try {
                            if (!it.isNull("name")) label = it
                                    .getString("name")
                        } catch (e: Exception) {

                        }

                    if (label.isEmpty())
                        label = SboxApplication.appContext.getString(R.string.watch_now)

                    it.put("label", itemLabel)

                    // Each action gets its own copy of the contents via a string round trip, so
                    // per-URL values do not leak between actions. The addon must be put back
                    // afterwards because it would not come back as the BaseAddon object.
                    val contents = JSONObject(fragment.contents.toString())
                    // A missing or null url is stored as an empty string instead of failing this
                    // entry.
                    contents.put("url", try {
                        if (!it.isNull("url")) it.getString("url") else ""
                    } catch (e: Exception) {
                        ""
                    });
                    contents.put("addon", addon)

                    val item = JSONObject()
                    item.put("type", "action")
                    item.put("id", 1L)
                    item.put("name", label)
                    item.put("resId", R.drawable.ic_baseline_play_arrow_w)
                    item.put("contents", contents)
                    mediaList.add(item)
                }

                // Play actions are inserted at index 0 in URL order. The close action is appended
                // after them, so three URLs give play actions at 0 to 2 and close at 3.
                fragment.actionAdapter!!.addAll(0, mediaList)

                val item = JSONObject()
                item.put("type", "action")
                item.put("id", 4L)
                item.put("name", fragment.getString(R.string.close))
                item.put("resId", R.drawable.ic_baseline_close_w)
                val closeActions = fragment.actionAdapter!!
                closeActions.add(closeActions.size(), item)

                val subAdapter = HeaderItem(2000, null)

                val rowsAdapter = fragment.rowsAdapter
                rowsAdapter.add(
                        rowsAdapter.size(),
                        CardListRow(subAdapter, fragment.actionAdapter!!, item)
                )
            }
        } catch (e: Exception) {

        }
        // This runs after success and after any exception caught above, so the busy state is
        // always cleared.
        SboxApplication.mainActivity!!.setBusy(false)

        // Focus moves to the grid so the new row can be navigated at once.
        fragment.verticalGridView.requestFocus()
    }
}
