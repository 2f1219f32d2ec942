/*
 * Fetches program entries from the portal provider, keeps those typed as TV archive, groups them
 * by calendar day and adds one card row per day to the fragment's rows adapter. Only the provider
 * call runs on the IO dispatcher. Grouping, visibility changes and adapter updates run in the
 * calling coroutine's context. A failed fetch or an unreadable response ends the load without
 * adding rows, while a bad single entry or row is skipped.
 */
package app.sbox.leanback.trezorx.ui

import android.view.View
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import app.channels.ContentsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.json.JSONObject
import app.presenters.ContentCardPresenter
import com.synedor.leanback.cards.CardListRow
import java.text.SimpleDateFormat
import java.util.Date

class TvArchiveRowsLoader(
    private val contentRowsFragment: TvArchiveFragment.ContentRowsFragment,
    private val presenterSelector: ContentCardPresenter,
) {

    /**
     * Must run inside a coroutine; scope is only used to launch the IO fetch.
     */
    suspend fun load(scope: CoroutineScope) {
        contentRowsFragment.archiveFragment.busyFrame.visibility = View.VISIBLE

        val response = try {
            val serverInfo = ContentsManager.getInstance().serverConfig

            val plugin = ContentsManager.getInstance().portalProvider
            // async followed by await suspends until the provider returns; any exception it throws
            // reaches the catch below.
            scope.async(Dispatchers.IO) {
                plugin!!.getEpgs(serverInfo, contentRowsFragment.contents, "", 0)
            }.await()
        } catch (e: Exception) {
            return
        }

        // map finds a day's entry by its label, while dates keeps the entries in the order each
        // day first appears.
        val map = JSONObject()
        val dates = ArrayList<JSONObject>()

        try {
            val jsonObject = response as JSONObject

            contentRowsFragment.archiveFragment.busyFrame.visibility = View.GONE

            // The "list" value must already be an ArrayList of JSONObject; anything else fails the
            // cast and ends the load.
            val jsonArray = jsonObject.get("list") as ArrayList<JSONObject>

            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
            // Both formatters use the device's default locale and time zone, so the day an entry
            // falls on depends on the device setting.
            val simpleDateFormat2 = SimpleDateFormat("EEE, MMM d, yyyy")

            for (i in 0 until jsonArray.size) {
                try {
                    val type = jsonArray[i].getString("type")
                    // Matching ignores case. An entry without type or startUtcMs throws and is
                    // skipped by the per-entry catch.
                    if (type.equals("tv_archive", true)) {
                        val date = Date(jsonArray[i].getLong("startUtcMs"))
                        val day = simpleDateFormat2.format(date)

                        // A new day gets this fresh list, which is stored in its entry. For a
                        // known day the entry's stored list is fetched instead, so adding to
                        // imList fills that day.
                        var imList = ArrayList<JSONObject>()

                        if (!map.has(day)) {
                            val day_entry = JSONObject()
                            try {
                                day_entry.put("date", simpleDateFormat.format(date))
                                day_entry.put("name", day)
                                day_entry.put("list", imList)
                                map.put(day, day_entry)
                                dates.add(day_entry)
                            } catch (e: Exception) {
                                continue
                            }
                        } else {
                            imList = map.getJSONObject(day).get("list") as ArrayList<JSONObject>
                        }

                        try {
                            imList.add(jsonArray[i])
                        } catch (e: Exception) {
                        }
                    }
                } catch (e: Exception) {
                }
            }
        } catch (e: Exception) {
            return
        }

        // Walking backwards adds the last day seen first: with days A then B, B's row comes before
        // A's.
        for (i in dates.size - 1 downTo 0) {
            try {

                val header = HeaderItem(0, dates[i].getString("name"))

                val listRowAdapter = ArrayObjectAdapter(presenterSelector)

                val listRow = CardListRow(header, listRowAdapter, dates[i])

                // Inserting at index 0 into the new, empty adapter keeps the day's entries in the
                // order they were found.
                listRowAdapter.addAll(0, dates[i].get("list") as ArrayList<JSONObject>)

                @Suppress("NAME_SHADOWING") val adapter = contentRowsFragment.rowsAdapter
                // Appends after any rows the adapter already holds.
                adapter.add(adapter.size(), listRow)
            } catch (e: Exception) {
            }
        }
    }
}
