/*
 * Builds the browse rows of a content fragment from JSON entries. The entries come either straight
 * from the fragment's contents or from an addon listing fetched on the IO dispatcher. Each entry
 * becomes a CardListRow appended to fragment.rowsAdapter, filled from its own embedded "list" or
 * handed to fragment.loadRow. Once the first page is done, the busy flag is cleared. A coroutine
 * on fragment.loadLimiter then keeps fetching while the listing reports a nextPage. Most errors
 * are caught and dropped.
 */
package app.sbox.leanback.trezorx.ui

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import app.sbox.leanback.trezorx.SboxApplication
import app.addons.BaseAddon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import app.presenters.ContentCardPresenter
import com.synedor.leanback.cards.CardListRow

suspend fun CoroutineScope.createAddonRowsCoroutine(fragment: RowBrowseFragment.ContentRowsFragment, presenterSelector: ContentCardPresenter) {

    // Shared between the first fetch and the paging loop; an empty value means no further page, so
    // the loop below never runs if the first listing has no nextPage.
    var nextPage = ""
    try {
        var list = ArrayList<JSONObject>()
        // A ready "list" in contents skips the addon fetch, so there is no genres row and no
        // paging.
        if (fragment.contents.has("list")) {
            list = fragment.contents.get("list") as ArrayList<JSONObject>
        } else {
            val addon = fragment.contents.get("addon") as BaseAddon
            val listing = async(Dispatchers.IO) {
                var url = ""
                try {
                    // A missing or null "url" leaves the empty string, which is passed to
                    // loadListing as is.
                    if (!fragment.contents.isNull("url")) {
                        url = fragment.contents.getString("url")
                    }
                } catch (e: Exception) { }
                addon.loadListing(url)
            }.await()
            try {
                if (listing.has("nextPage")) {
                    nextPage = listing.get("nextPage").toString()
                }
            } catch (e: Exception) { }
            if (listing.has("genres")) {
                // The genres row gets id -1, an empty title and hasNext false. It is added before
                // the list rows, so it sits above them.
                val genreRowHeader = HeaderItem(-1, "")
                val adapter = ArrayObjectAdapter(presenterSelector)
                val pageInfo = JSONObject()
                pageInfo.put("hasNext", false)
                val details = JSONObject()
                details.put("pageInfo", pageInfo)
                val row = CardListRow(genreRowHeader, adapter, details)
                val array = listing.get("genres") as List<JSONObject>
                adapter.addAll(0, array)
                fragment.rowsAdapter.add(fragment.rowsAdapter.size(), row)

            }
            list = listing.get("list") as ArrayList<JSONObject>
        }

        for (ind in 0 until list.size) {
            var name = ""
            try {
                if (!list[ind].isNull("name")) {
                    name = list[ind].getString("name")
                }
            } catch (e: Exception) { }
            // Falls back to "title": with name null and title "Movies" the header reads "Movies";
            // if both are missing the header stays empty.
            if (name.isEmpty()) {
                try {
                    if (!list[ind].isNull("title")) {
                        name = list[ind].getString("title")
                    }
                } catch (e: Exception) { }
            }
            // check if the card already has list data
            val listAdapter = ArrayObjectAdapter(presenterSelector)
            // The id is the entry's index within its page, so ids restart at 0 on every later
            // page.
            val listHeader = HeaderItem(ind.toLong(), name)
            val listRow = CardListRow(listHeader, listAdapter, list[ind])
            fragment.rowsAdapter.add(fragment.rowsAdapter.size(), listRow)
            var listArray = ArrayList<JSONObject>()
            try {
                listArray = list[ind].get("list") as ArrayList<JSONObject>
            } catch (e: Exception) { }
            // A missing, mistyped or empty embedded list leaves listArray empty, so loadRow
            // fetches the row's items instead.
            if (listArray.size > 0) {
                listAdapter.addAll(0, listArray)
            } else {
                fragment.loadRow(listRow, true) //load the row's items
            }
            // This holds after every add above, so focus is requested and the content hidden once
            // per row, with errors ignored.
            if (fragment.rowsAdapter.size() > 0) {
                try {
                    fragment.verticalGridView.requestFocus()
                    SboxApplication.mainActivity!!.stepFragment!!.hideContent()
                } catch (e: Exception) { }
            }
        }
    } catch (e: Exception) { }
    // Runs after the first page, whether it succeeded or its error was swallowed, and before
    // paging starts.
    SboxApplication.mainActivity!!.setBusy(false)

    // keep loading the following pages while the addon reports one
    launch(fragment.loadLimiter) {
        while (nextPage.isNotEmpty()) {
            try {
                val addon = fragment.contents.get("addon") as BaseAddon
                val listing = async(Dispatchers.IO) {
                    val url = nextPage
                    addon.loadListing(url)
                }.await()
                try {
                    // With no nextPage the loop ends after this page's rows are added.
                    if (!listing.has("nextPage")) {
                        nextPage = ""
                    } else {
                        try {
                            nextPage = listing.get("nextPage").toString()
                        } catch (e: Exception) { }
                    }
                } catch (e: Exception) { }
                val list = listing.get("list") as ArrayList<JSONObject>
                for (ind in 0 until list.size) {
                    var name = ""
                    try {
                        if (!list[ind].isNull("name")) {
                            name = list[ind].getString("name")
                        }
                    } catch (e: Exception) { }
                    if (name.isEmpty()) {
                        try {
                            if (!list[ind].isNull("title")) {
                                name = list[ind].getString("title")
                            }
                        } catch (e: Exception) { }
                    }
                    // check if the card already has list data
                    val listAdapter = ArrayObjectAdapter(presenterSelector)
                    val listHeader = HeaderItem(ind.toLong(), name)
                    val listRow = CardListRow(listHeader, listAdapter, list[ind])
                    // Adapter changes in the loop are switched to the main dispatcher, while
                    // loadRow is still called from this coroutine's own context.
                    withContext(Dispatchers.Main) { fragment.rowsAdapter.add(fragment.rowsAdapter.size(), listRow) }
                    var listArray = ArrayList<JSONObject>()
                    try {
                        listArray = list[ind].get("list") as ArrayList<JSONObject>
                    } catch (e: Exception) { }
                    if (listArray.size > 0) {
                        withContext(Dispatchers.Main) { listAdapter.addAll(0, listArray) }
                    } else {
                        fragment.loadRow(listRow, true) //load the row's items
                    }
                }
            } catch (e: Exception) { nextPage = "" } // a failed page ends the paging
        }
    }

}
