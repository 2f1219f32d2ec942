/*
 * Fetches an addon listing on the IO dispatcher and turns it into browse rows on the fragment. An
 * optional genres row comes first, then one card row per listed item. Each row is filled from the
 * item's own "list" or handed to fragment.loadRow. Once the first page is handled, the busy flag
 * is cleared and a separate coroutine follows "nextPage" links, adding rows page by page. Both
 * loaders share the single nextUrl reference, which the first page seeds and each later page
 * overwrites.
 */
package app.sbox.leanback.trezorx.ui

import app.addons.BaseAddon
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import app.sbox.leanback.trezorx.SboxApplication
import app.sbox.leanback.trezorx.ui.SubRowBrowseFragment.ContentRowsFragment
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import app.presenters.ContentCardPresenter
import com.synedor.leanback.cards.CardListRow
import java.util.ArrayList

/**
 * Yields "" when the key is absent, JSON null or unreadable as a string, so callers can fall back
 * with ifEmpty.
 */
private fun textOf(item: JSONObject, key: String): String = try {
    if (!item.isNull(key)) item.getString(key) else ""
} catch (e: Exception) { "" }
/** The rows adapter of the fragment. */
private val ContentRowsFragment.rows: ArrayObjectAdapter get() = getAdapter() as ArrayObjectAdapter
/**
 * Appends one row for a listing item at the end of the rows adapter, using its position as header
 * id; for example {"title":"Drama"} without "name" gets header "Drama".
 */
private fun addRow(fragment: ContentRowsFragment, presenterSelector: ContentCardPresenter, index: Int, item: JSONObject) {
    val name = textOf(item, "name").ifEmpty { textOf(item, "title") }
    val header = HeaderItem(index.toLong(), name)

    var adapterRows = ArrayObjectAdapter(presenterSelector)
    var listRow = CardListRow(header, adapterRows, item)
    fragment.rows.add(fragment.rows.size(), listRow)

    // Lazy load row contents
    var cardKeyValues: ArrayList<JSONObject> = try { item.get("list") as ArrayList<JSONObject> } catch (e: Exception) { ArrayList<JSONObject>() }
    var cardKeyValuesSize = cardKeyValues.size

    if(cardKeyValuesSize > 0){
        adapterRows.addAll(0, cardKeyValues)
    }else{
        fragment.loadRow(listRow, true)
    }

    // Show rows
    if(fragment.rows.size() > 0){
        // Errors while focusing the grid or hiding the step content are swallowed, so row building
        // is never interrupted.
        try {
            fragment.verticalGridView.requestFocus()
            SboxApplication.mainActivity!!.stepFragment!!.hideContent()
        } catch (e: Exception) {}
    }
}
class SubRowAddonRowsLoader(private val fragment: ContentRowsFragment, private val presenterSelector: ContentCardPresenter) {
    suspend fun load(scope: CoroutineScope) {
        // Starts empty, so paging does nothing unless the first page supplies "nextPage".
        val nextUrl = Ref.ObjectRef<String>().also { it.element = "" }
        try {
            val addon = fragment.contents["addon"] as BaseAddon
            // Any failed fetch or cast jumps to the catch below and skips all later rows of this
            // page.
            val res = scope.async(Dispatchers.IO) { AddonDataFetcher(addon, fragment).fetch() }.await() as JSONObject
            if (res.has("nextPage")) {
                try { nextUrl.element = res.get("nextPage").toString() } catch (e: Exception) {}
            }
            if (res.has("genres")) {
                // The genres row has id -1, a blank title and pageInfo with hasNext false.
                val genresHeader = HeaderItem(-1L, "")
                var genresRowAdapter = ArrayObjectAdapter(presenterSelector)
                var pageInfos = JSONObject().also { it.put("hasNext", false) }
                val cntrs = JSONObject().also { it.put("pageInfo", pageInfos) }
                val genresRow = CardListRow(genresHeader, genresRowAdapter, cntrs)
                genresRowAdapter.addAll(0, res.get("genres") as List<JSONObject>)
                fragment.rows.add(fragment.rows.size(), genresRow)
            }
            val items = res.get("list") as ArrayList<JSONObject>
            for (i in items.indices) addRow(fragment, presenterSelector, i, items[i])
        } catch (e: Exception) {}
        // Runs whether or not the first page succeeded, and before any paging starts.
        SboxApplication.mainActivity!!.setBusy(false)
        // Launched as its own coroutine, so load returns without waiting for later pages.
        scope.launch(fragment.ioDispatcher) { NextPageRowsLoader(nextUrl, fragment, presenterSelector).load(this) }
    }
    class AddonDataFetcher(private val addon: BaseAddon, private val fragment: ContentRowsFragment) {
        suspend fun fetch(): Any? {
            // A missing or null "url" makes the addon load listing "".
            val url: String = try { if (!fragment.contents.isNull("url")) fragment.contents.getString("url") else "" } catch (e: Exception) { "" }
            val AddonContent = addon.loadListing(url)
            return AddonContent
        }
    }
    class NextPageRowsLoader(
        private val nextUrl: Ref.ObjectRef<String>,
        private val fragment: ContentRowsFragment,
        private val presenterSelector: ContentCardPresenter
    ) {
        suspend fun load(scope: CoroutineScope) {
            // Stops once a page has no "nextPage" or a fetch or cast fails.
            while (nextUrl.element.isNotEmpty()) {
                val page: JSONObject = try {
                    val addon = fragment.contents["addon"] as BaseAddon
                    scope.async(Dispatchers.IO) { NextPageFetcher(addon, nextUrl).fetch() }.await() as JSONObject
                } catch (e: Exception) { break } // a failed page ends the paging
                try {
                    // nextUrl is updated before the items are read, so a failure while building
                    // rows still lets the loop move on to the next page.
                    if(!page.has("nextPage")){
                        nextUrl.element = ""
                    }else{
                        try { nextUrl.element = page.get("nextPage").toString() } catch (e: Exception) {}
                    }
                    var page_items = page.get("list") as ArrayList<JSONObject>
                    for (i in page_items.indices) {
                        val item = page_items[i]
                        val name = textOf(item, "name").ifEmpty { textOf(item, "title") }
                        // Header ids restart at 0 on every page.
                        val header = HeaderItem(i.toLong(), name)
                        var adapterRows = ArrayObjectAdapter(presenterSelector)
                        var listRow = CardListRow(header, adapterRows, item)
                        // Adapter changes are switched to the Main dispatcher, while loadRow below
                        // is called from the loader's own context.
                        withContext(Dispatchers.Main) { fragment.rows.add(fragment.rows.size(), listRow) }
                        var cardKeyValues: ArrayList<JSONObject> = try { item.get("list") as ArrayList<JSONObject> } catch (e: Exception) { ArrayList<JSONObject>() }
                        if(cardKeyValues.size > 0){
                            withContext(Dispatchers.Main) { adapterRows.addAll(0, cardKeyValues) }
                        }else{
                            fragment.loadRow(listRow, true)
                        }
                    }
                } catch (e: Exception) { }
            }
        
        }
        class NextPageFetcher(private val addon: BaseAddon, private val nextUrl: Ref.ObjectRef<String>) {
            /**
             * Reads nextUrl at call time, so it loads whatever link the loop stored last.
             */
            suspend fun fetch(): Any? = addon.loadListing(nextUrl.element)
        }
    }
}
