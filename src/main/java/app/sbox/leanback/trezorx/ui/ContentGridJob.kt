/*
 * Loads one page of cards for a content grid through the addon stored under "addon" in the shared
 * JSONObject, running the fetch on the IO dispatcher. It then writes the next-page URL back into
 * that object, appends the cards to the fragment's grid adapter and clears "isLoading". A failed
 * fetch becomes an empty result, so it is handled like a page without a list.
 */
package app.sbox.leanback.trezorx.ui

import app.sbox.leanback.trezorx.SboxApplication
import app.addons.BaseAddon
import dispatch.RunnableDispatcher
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import org.json.JSONObject
import java.util.ArrayList

suspend fun CoroutineScope.updateContentGridJob(
    obj: ObjectRef<JSONObject>,
    frg: RowBrowseFragment.ContentGridFragment,
    urlToLoad : ObjectRef<String>,
) {
    val addon = obj.element["addon"] as BaseAddon

    // An empty JSONObject has neither "nextPage" nor "list", so a failed load sets nextUrl to ""
    // and later removes nextPos.
    val result = async(Dispatchers.IO) {
        return@async try {
            addon.loadSection(urlToLoad.element)
        }catch (ex:Exception){
            JSONObject()
        }
    }.await()
    // This runs before the isActive check, so the busy indicator is cleared even when the job
    // returns early there.
    SboxApplication.mainActivity!!.setBusy(false)
    if(!isActive) return
    if (!result.has("nextPage")) {
        obj.element!!.put("nextUrl", "")
    } else {
        try {
            obj.element!!.put("nextUrl", result["nextPage"].toString())
        } catch (ex: Exception) {
        }
    }
    try {
        val arrayList = result["list"] as ArrayList<JSONObject>
        val frgAdapter = frg.gridAdapter
        frgAdapter.addAll(frgAdapter.size(), arrayList)
        // The first page that brings cards focuses the grid and collapses the menu.
        if (arrayList.isNotEmpty() && frgAdapter.size() == arrayList.size) RunnableDispatcher(frg).run()
    }catch (ex:Exception){
        // This is reached when "list" is missing or is not an ArrayList.
        obj.element!!.remove("nextPos")
    }

    obj.element!!.put("isLoading",false)
}
