/*
 * Searches the live channel catalog for names containing the query and appends all matches to the
 * search fragment's results as one card row. A channel whose name is null, absent or unreadable is
 * treated as having an empty name, and any exception is swallowed.
 */
package app.splash

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import app.channels.ChannelCatalog
import app.presenters.ContentCardPresenter
import com.synedor.leanback.cards.CardListRow
import app.sbox.leanback.trezorx.R
import org.json.JSONObject

suspend fun searchLive(fragment: SearchFragment, query: String) {
    try {
        val channels = ChannelCatalog.getInstance().channels
        val filter = ArrayList<JSONObject>()
        for (s in channels) {
            var name = ""
            try {
                if (!s.isNull("name")) name = s.getString("name")
            } catch (e: Exception) { }
            // The match ignores case and accepts any substring, so an empty query matches every
            // channel because indexOf of an empty string returns 0.
            if (name.indexOf(query, ignoreCase = true) != -1) filter.add(s)
        }
        if (filter.size > 0) {
            val data = JSONObject()
            data.put("type", "itv")
            val listRowAdapter = fragment.resultsAdapter
            // The header id is the row count before this row is added, so with one row already
            // present the id is 1.
            val header = HeaderItem(listRowAdapter!!.size().toLong(), fragment.requireActivity().resources.getString(R.string.livetv))
            val presenter = ContentCardPresenter(fragment.requireActivity(), null)
            val rowsAdapter = ArrayObjectAdapter(presenter)
            val listRow = CardListRow(header, rowsAdapter, data)
            listRowAdapter.add(listRowAdapter.size(), listRow)
            rowsAdapter.addAll(0, filter)
            // When this row is the second one in the results, the grid selects position 1, which
            // is this row.
            if (listRowAdapter.size() == 2) {
                fragment.rowsFragment!!.verticalGridView!!.setSelectedPosition(1)
            }
        }
    } catch (e: Exception) { }
}
