/*
 * Fetches an addon page on the IO dispatcher and appends its list to the end of the grid adapter.
 * The item JSON holds the paging state in nextUrl, nextPos and isLoading, and later loads read it
 * from there.
 */
package app.sbox.leanback.trezorx.ui

import app.addons.BaseAddon
import app.sbox.leanback.trezorx.SboxApplication
import app.sbox.leanback.trezorx.ui.SubRowBrowseFragment.ContentGridFragment
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import org.json.JSONObject

suspend fun CoroutineScope.loadAddonContents(
    item: Ref.ObjectRef<JSONObject>,
    fragment: ContentGridFragment,
    url: Ref.ObjectRef<String>
) {
    val addon = item.element.get("addon") as BaseAddon
    val items = async(Dispatchers.IO) {
        fetchAddonPage(addon, url)
    }.await()

    SboxApplication.mainActivity!!.setBusy(false)
    // A cancelled scope returns here after the busy indicator is cleared, and it leaves isLoading
    // unchanged.
    if (!isActive) return

    // A response without nextPage stores an empty nextUrl.
    if (items.has("nextPage")){
        try {
            item.element.put("nextUrl", items.get("nextPage").toString())
        } catch (e: Exception) {
        }
    } else item.element.put("nextUrl", "")

    try {
        val list = items.get("list") as ArrayList<JSONObject>
        fragment.adapter2.addAll(fragment.adapter2.size(), list)
    } catch (e: Exception) {
        // An empty JSONObject from a failed fetch has no list key, so get throws and nextPos is
        // dropped.
        item.element.remove("nextPos")
    }
    item.element.put("isLoading", false)

}
