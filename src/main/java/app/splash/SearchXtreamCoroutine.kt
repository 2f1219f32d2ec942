/*
 * Sends the query to each provider in the server config's searchList and adds every non-empty
 * result set as its own card row in the search fragment. Each provider is searched in its own
 * coroutine on the IO dispatcher. Its results are then posted to the main dispatcher, so rows
 * appear in the order the searches finish, not in list order. Adult providers are skipped unless
 * the contents manager reports itself loaded. Live providers are searched only when
 * showLiveResults is set.
 */
package app.splash

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import app.channels.ContentsManager
import app.presenters.ContentCardPresenter
import com.synedor.leanback.cards.CardListRow
import app.vod.xtream.XtreamLiveSource
import app.vod.xtream.XtreamSeriesProvider
import app.vod.xtream.XtreamVodProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

fun searchXtream(scope: CoroutineScope, fragment: SearchFragment, query: String) {
    var providers: ArrayList<JSONObject>? = null
    try {
        @Suppress("UNCHECKED_CAST")
        providers = ContentsManager.getInstance().serverConfig["searchList"] as ArrayList<JSONObject>
    } catch (e: Exception) {
    }
    // A missing searchList, or one that is not an ArrayList, leaves providers null and ends the
    // search without adding rows.
    if (providers == null) return
    for (i in providers.indices) {
        // isAdult stays false when the key is absent or its value is not a boolean.
        var isAdult = false
        try {
            isAdult = providers[i].getBoolean("isAdult")
        } catch (e: Exception) {
        }
        try {
            if (isAdult && !ContentsManager.getInstance().isLoaded) continue
            // A provider that lacks name, xtKey or type throws here and is skipped by the outer
            // catch, so later providers are still searched.
            val title = providers[i].getString("name")
            val xtreamClient = providers[i].getString("xtKey")
            val type = providers[i].getString("type")
            scope.launch(Dispatchers.IO) {
                // The list stays empty for an unrecognised type, a failed search, or a client that
                // is not of the expected class. An empty list adds no row.
                var resList = ArrayList<JSONObject>()
                try {
                    if (type.equals("xtreamVod", ignoreCase = true)) {
                        resList = (ContentsManager.getInstance().clients[xtreamClient] as XtreamVodProvider).searchVods(query)
                    } else if (type.equals("xtreamSeries", ignoreCase = true)) {
                        resList = (ContentsManager.getInstance().clients[xtreamClient] as XtreamSeriesProvider).searchSeries(query)
                    } else if (type.equals("xtreamLive", ignoreCase = true) && SearchFragment.Companion.showLiveResults) {
                        resList = (ContentsManager.getInstance().clients[xtreamClient] as XtreamLiveSource).search(query)
                    }
                } catch (e: Exception) {
                }
                if (resList.isNotEmpty()) {
                    // Adapter and view changes run on the main dispatcher, and this is a child of
                    // the IO coroutine in the same scope.
                    launch(Dispatchers.Main) {
                        try {
                            val data = JSONObject()
                            data.put("title", title)
                            data.put("xtKey", xtreamClient)
                            data.put("type", type)
                            val listRowAdapter = fragment.resultsAdapter
                            // The header id is the row count at the moment this main-thread block
                            // runs, so it reflects rows added by providers that finished earlier.
                            val header = HeaderItem(listRowAdapter!!.size().toLong(), title)
                            val presenter = ContentCardPresenter(fragment.requireActivity(), null)
                            val rowsAdapter = ArrayObjectAdapter(presenter)
                            val listRow = CardListRow(header, rowsAdapter, data)
                            listRowAdapter.add(listRowAdapter.size(), listRow)
                            rowsAdapter.addAll(0, resList)
                            // When this row is the second in the results, the grid selects
                            // position 1.
                            if (listRowAdapter.size() == 2) {
                                fragment.rowsFragment!!.verticalGridView!!.setSelectedPosition(1)
                            }
                        } catch (e: Exception) {
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }
    }
}
