package app.sbox.leanback.trezorx.ui

import app.sbox.leanback.trezorx.SboxApplication
import app.sbox.leanback.trezorx.ui.SubRowBrowseFragment.ContentGridFragment
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.json.JSONObject
import app.vod.xtream.RecentContents

/**
 * Uses the item's cached list if there is one. Otherwise it fetches a page of recent contents on
 * the IO dispatcher and appends only items not seen before. fragment.pendingContents records the
 * ids already added and filters out duplicates. nextPos takes the following page number from
 * pageInfo.next_page, and it is removed whenever the response lacks a usable list or paging info.
 */
suspend fun CoroutineScope.loadContents(
    item: Ref.ObjectRef<JSONObject>,
    fragment: ContentGridFragment,
    isRoot: Boolean,
    pos: Ref.IntRef,
    client: RecentContents
) {
    var contents: ArrayList<JSONObject>
    try {
        // A missing or non-list list entry falls back to an empty list, so a fetch follows.
        contents = item.element.get("list") as ArrayList<JSONObject>
    } catch (e: Exception) {
        contents = ArrayList()
    }
    if (contents.isNotEmpty()) {
        // Cached contents go in at position 0 with no duplicate check and no nextPos update.
        fragment.adapter2.addAll(0,contents)
    } else {
        // Only the root grid turns the busy indicator on, but it is turned off after every fetch.
        if (isRoot) {
            SboxApplication.mainActivity!!.setBusy(true)
        }
        val items = async(Dispatchers.IO) {
            fetchPage(pos, client, item)
        }.await()

        SboxApplication.mainActivity!!.setBusy(false)
        try {
            if (items.get("list") is ArrayList<*> && (items.get("list") as ArrayList<JSONObject>).size > 0) {
                for (i in (items.get("list") as ArrayList<JSONObject>)) {
                    // Skip items that were already added
                    try {
                        val id = i.getString("id")
                        if (fragment.pendingContents.has(id)) continue
                        fragment.pendingContents.put(id, true)
                    } catch (e: Exception) {

                    }
                    // An item without a string id throws before the pending check, so it is added
                    // unfiltered.
                    fragment.adapter2.add(i)
                }
                try {
                    item.element.put(
                        "nextPos",
                        items.getJSONObject("pageInfo").getInt("next_page")
                    )
                } catch (e: Exception) {
                    item.element.remove("nextPos")
                }
            } else item.element.remove("nextPos")
        } catch (e: Exception) {
            // A failure reading the response, such as a missing list key, ends paging.
            item.element.remove("nextPos")
        }

    }
}
