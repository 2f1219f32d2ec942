/*
 * Fills a detail page's rows adapter with card rows, taking them from one of three sources. run
 * takes the series path when the type is xtSeries. Otherwise it tries the addon held in the
 * fragment's contents, and falls back to the plugin when that yields null or throws. Each path
 * runs its fetcher on Dispatchers.IO through async and await, then appends rows in the coroutine
 * that called run. The main activity's busy flag is raised before each fetch, and the series and
 * plugin paths lower it again after their fetch.
 */
package app.sbox.leanback.trezorx.ui

import app.addons.BaseAddon
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import app.sbox.leanback.trezorx.SboxApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import app.channels.ContentsManager
import app.presenters.ContentCardPresenter
import com.synedor.leanback.cards.CardListRow
import app.vod.xtream.ItemComparator
import app.vod.xtream.MixedComparator
import java.util.Collections
import org.json.JSONObject

/**
 * Loads the rows of a detail page: series (xtSeries), addon seasons, or plugin contents.
 */
class LoadSeriesDataCoroutine(
    private val type: String,
    private val fragment: ContentsDetailFragment.ContentRowsFragment,
    private val contents: JSONObject,
    private val key: String,
) {

    /** Suspends until all loading is done. */
    suspend fun run(scope: CoroutineScope) {
        // The match ignores case, so any casing of xtSeries takes the series path and never
        // reaches the addon or plugin.
        if (type.equals("xtSeries", ignoreCase = true)) {
            loadSeries(scope)
            return
        }

        // Try addon first
        if (contents.has("addon")) {
            val addonData = try {
                // The addon object is read from fragment.mContents, not from the contents passed
                // in. A missing key or a value that is not a BaseAddon throws, becomes null, and
                // sends control to the plugin.
                val addon = fragment.mContents.get("addon") as BaseAddon
                SboxApplication.mainActivity!!.setBusy(true)
                // The fetch runs on the IO pool while this coroutine suspends at await. An
                // exception inside it comes out of await and is caught as null.
                scope.async(Dispatchers.IO) {
                    AddonDataFetcher(addon, contents).run()
                }.await()
            } catch (e: Exception) { null }

            // Only a non-null result stops here. Null falls through to the plugin with the busy
            // flag still raised from above.
            if (addonData != null) {
                showAddonSeasons(addonData)
                return
            }
        }

        // Fall back to plugin
        loadPlugin(scope)
    }

    // ------------------------------------------------------------------ series

    private suspend fun loadSeries(scope: CoroutineScope) {
        // The flag is lowered right after await returns. If the fetch throws, the exception leaves
        // loadSeries before that line runs.
        SboxApplication.mainActivity!!.setBusy(true)
        val result = scope.async(Dispatchers.IO) {
            SeriesInfoFetcher(key, fragment).run()
        }.await()
        SboxApplication.mainActivity!!.setBusy(false)

        // The detail view is updated before any rows are built, so the merged info shows even when
        // no season yields episodes.
        if (result.has("mediaInfo")) {
            // mContents is changed in place, so the merged mediaInfo stays on the fragment's
            // contents object.
            val cont = fragment.mContents
            cont.put("mediaInfo", result.getJSONObject("mediaInfo"))
            fragment.detailFragment.detailView.setContents(cont, false, true)
        }

        try {
            // The cast expects the list that SeriesInfoFetcher puts under seasons. An absent key
            // throws, which skips the whole loop, so no rows are added.
            @Suppress("UNCHECKED_CAST")
            val seasonsList = result.get("seasons") as ArrayList<JSONObject>

            // A failing sort leaves the seasons in the order they were fetched.
            try { Collections.sort(seasonsList, MixedComparator.NUM_DESC) } catch (_: Exception) {}

            for (j in seasonsList) {
                try {
                    @Suppress("UNCHECKED_CAST")
                    val episodesList = j.get("list") as ArrayList<JSONObject>
                    // Episodes are sorted in place before they become cards, and a failing sort
                    // keeps the fetched order.
                    try { Collections.sort(episodesList, ItemComparator.INT_ASC) } catch (_: Exception) {}

                    if (episodesList.size > 0) {
                        var name = ""
                        // A null or missing name gives an empty header.
                        try { name = (if (j.isNull("name")) "" else j.getString("name"))!! } catch (_: Exception) {}

                        val cardPresenter = ContentCardPresenter(SboxApplication.mainActivity!!, fragment)
                        val listRowAdapter = ArrayObjectAdapter(cardPresenter)
                        // The header id is the row count at the moment of insertion, which is also
                        // the position passed to add. With two rows already present, both are 2.
                        val subSubheader = HeaderItem(fragment.rowsAdapter.size().toLong(), name)
                        // Each season row carries the page's contents, not the season object.
                        val row = CardListRow(subSubheader, listRowAdapter, contents)
                        fragment.rowsAdapter.add(fragment.rowsAdapter.size(), row)
                        listRowAdapter.addAll(0, episodesList)
                    }
                } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
    }

    // ------------------------------------------------------------------ addon

    private fun showAddonSeasons(result: JSONObject) {
        // Lowers the flag that run raised before the addon fetch.
        SboxApplication.mainActivity!!.setBusy(false)
        try {
            @Suppress("UNCHECKED_CAST")
            val addonSeasons = result.get("seasons") as ArrayList<JSONObject>
            for (j in addonSeasons) {
                try {
                    // A season without a string name throws here before its row exists, so it is
                    // skipped whole.
                    val name = j.getString("name")
                    val cardPresenter = ContentCardPresenter(SboxApplication.mainActivity!!, fragment)
                    val listRowAdapter = ArrayObjectAdapter(cardPresenter)
                    val subSubheader = HeaderItem(fragment.rowsAdapter.size().toLong(), name)
                    val row = CardListRow(subSubheader, listRowAdapter, contents)
                    fragment.rowsAdapter.add(fragment.rowsAdapter.size(), row)
                    @Suppress("UNCHECKED_CAST")
                    val addonList = j.get("list") as ArrayList<JSONObject>
                    if (addonList.isNotEmpty()) listRowAdapter.addAll(0, addonList)
                } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
    }

    // ------------------------------------------------------------------ plugin

    private suspend fun loadPlugin(scope: CoroutineScope) {
        val info: JSONObject
        val cardPresenter: ContentCardPresenter

        try {
            SboxApplication.mainActivity!!.setBusy(true)
            // Built with the application context, while the series and addon paths pass the main
            // activity.
            cardPresenter = ContentCardPresenter(SboxApplication.appContext, fragment)
            val contentsManager = ContentsManager.getInstance()
            val serv = contentsManager.serverConfig
            val plugin = contentsManager.portalProvider
            val cont = fragment.mContents
            // parent stays null when the contents have no id, and null is then passed as the media
            // id.
            var parent: String? = null
            try {
                if (!cont.isNull("id")) parent = cont.getString("id")
            } catch (_: Exception) {}

            // Any failure in setup or in the fetch lands in the catch below, including a null
            // provider reaching the !! in PluginInfoFetcher. That catch lowers the flag and adds
            // no rows.
            val res = scope.async(Dispatchers.IO) {
                PluginInfoFetcher(plugin, serv, type, parent).run()
            }.await()
            info = res
        } catch (_: Exception) {
            SboxApplication.mainActivity!!.setBusy(false)
            return
        }

        SboxApplication.mainActivity!!.setBusy(false)
        // An empty result object adds no rows.
        if (info.length() == 0) return

        try {
            @Suppress("UNCHECKED_CAST")
            val list = info.get("list") as ArrayList<JSONObject>

            for (j in list) {
                try {
                    // Every plugin row gets header id 0, unlike the series rows.
                    val subSubheader = HeaderItem(0L, j.getString("name"))
                    val listRowAdapter = ArrayObjectAdapter(cardPresenter)
                    // Each row carries its own group object j rather than the page contents.
                    // updateContents receives the row right after it is added.
                    val row = CardListRow(subSubheader, listRowAdapter, j)
                    fragment.rowsAdapter.add(fragment.rowsAdapter.size(), row)
                    fragment.updateContents(row)
                } catch (_: Exception) {}
            }
        } catch (_: Exception) {
            SboxApplication.mainActivity!!.setBusy(false)
        }
    }
}
