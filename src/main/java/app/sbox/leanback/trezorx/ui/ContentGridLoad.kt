/*
 * Fetches cards from the client registered in ContentsManager under instanceName and appends them
 * to the grid adapter. On the first load it also clears the busy indicator and, if the grid has
 * cards, focuses the grid and hides the step fragment's content. Any exception, including a
 * missing client or a failed cast, still resets "isLoading".
 */
package app.sbox.leanback.trezorx.ui

import app.sbox.leanback.trezorx.SboxApplication
import app.vod.xtream.RecentContents as BaseXtreamClient
import app.channels.ContentsManager
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.json.JSONObject
import java.util.ArrayList

suspend fun CoroutineScope.loadContentGrid(instanceName:String,obj: ObjectRef<JSONObject>, frg: RowBrowseFragment.ContentGridFragment,isFirstLoad:Boolean) {
    try {
        // A missing entry or a client of another type throws here and goes straight to the catch
        // block.
        val apiClient = ContentsManager.getInstance().clients[instanceName] as BaseXtreamClient
        val result = async(Dispatchers.IO) {
            apiClient.createRecord(JSONObject())
        }.await()
        // The flag is cleared before the result is parsed, and the catch block clears it again, so
        // it is reset on every path.
        obj.element!!.put("isLoading",false)

        val arrayList = result["list"] as ArrayList<JSONObject>
        if (arrayList.size > 0){
            frg.gridAdapter.addAll(frg.gridAdapter.size(), arrayList)
        }

        if(isFirstLoad){
            SboxApplication.mainActivity!!.setBusy(false)
            // Focus moves only when the grid holds cards, so an empty first page leaves focus and
            // content unchanged.
            if(frg.gridAdapter.size()>0){
                frg.viewHolder!!.gridView.requestFocus()
                SboxApplication.mainActivity!!.stepFragment!!.hideContent()
            }
        }

    }catch (ex:Exception){
        obj.element!!.put("isLoading",false)
        if(isFirstLoad){
            SboxApplication.mainActivity?.setBusy(false)
        }
    }
}
