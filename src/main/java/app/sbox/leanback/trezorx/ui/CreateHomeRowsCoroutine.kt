/*
 * Fills one home row with recent items from an Xtream client chosen by the row's xtKey. The client
 * builds its record on the IO dispatcher, and the result is awaited before the row's adapter is
 * replaced with its list. An empty list or any failure removes the row from the fragment.
 */
package app.sbox.leanback.trezorx.ui

import androidx.leanback.widget.ArrayObjectAdapter
import app.sbox.leanback.trezorx.ui.RowBrowseFragment.ContentRowsFragment
import app.vod.xtream.RecentContents as BaseXtreamClient
import app.channels.ContentsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.json.JSONObject
import com.synedor.leanback.cards.CardListRow

class CreateHomeRowsCoroutine(
    private val obj: JSONObject,
    private val adapter: ArrayObjectAdapter,
    private val fragment: ContentRowsFragment,
    private val row: CardListRow,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            // Without an xtKey, the empty string is used as the client lookup key.
            var xtPosition = ""
            try {
                if (!obj.isNull("xtKey")) xtPosition = obj.getString("xtKey")
            } catch (_: Exception) {}

            // A missing client, or one of another type, throws and reaches the outer catch, which
            // removes the row.
            val client = ContentsManager.getInstance().clients[xtPosition] as BaseXtreamClient
            val records = scope.async(Dispatchers.IO) { client.createRecord(JSONObject()) }.await()

            val pageCollection = try {
                records.get("list") as ArrayList<JSONObject>
            } catch (ex: Exception) {
                ArrayList<JSONObject>()
            }

            adapter.clear()
            if (pageCollection.size == 0) fragment.rowsAdapter.remove(row)
            adapter.addAll(0, pageCollection)
        } catch (ex: Exception) {
            adapter.clear()
            fragment.rowsAdapter.remove(row)
        }
    }
}
