/*
 * Fetches one page of sections for a card row and stores the next-page URL in the row's
 * JSONObject. It then appends the cards on the Main dispatcher and removes the row if it is still
 * empty. A failed fetch returns early and leaves the object unchanged.
 */
package app.sbox.leanback.trezorx.ui

import androidx.leanback.widget.ArrayObjectAdapter
import app.addons.BaseAddon
import com.synedor.leanback.cards.CardListRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.ArrayList

suspend fun CoroutineScope.loadContentRowGroup(addon:BaseAddon,obj: JSONObject, listRowAdapter: ArrayObjectAdapter,frg:RowBrowseFragment.ContentRowsFragment,rows:CardListRow){
    val result:JSONObject?
    try {
        // The fetch runs in the caller's coroutine context, because no dispatcher is chosen here.
        result = addon.fetchSections(obj.getString("url"))
    }catch (e:Exception){
        return
    }
    if(!result.has("nextPage")){
        obj.put("nextUrl","")
    }else {
        try {
            obj.put("nextUrl",result["nextPage"].toString())
        }catch (e:Exception){
        }
    }
    try {
        // The cast happens outside launch, so a missing list skips the update and leaves the row
        // as it is.
        val arrayList = result["list"] as ArrayList<JSONObject>
        launch(Dispatchers.Main) {
            listRowAdapter.addAll(listRowAdapter.size(), arrayList)
            // an empty group row is dropped from the rows
            if(listRowAdapter.size()==0){
                // The size is checked after addAll, so a row that already holds cards, for example
                // 3, is kept even when this page is empty.
                obj.remove("nextPos")
                frg.rowsAdapter.remove(rows)
            }
        }
    }catch (ex:Exception){
    }
}
