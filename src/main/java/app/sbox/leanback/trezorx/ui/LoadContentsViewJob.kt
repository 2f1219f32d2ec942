/*
 * Fetches a section from the addon stored in the held JSON and shows it in subFragmentLay. The
 * fetch runs on Dispatchers.IO through fetchContentsJob while the activity is marked busy. A
 * "grid" viewType appends an enriched copy of the request to the shared contents list and shows a
 * grid fragment. Any other viewType shows a rows fragment over the list as it stands. Any
 * exception skips the fragment swap, but busy is still cleared.
 */
package app.sbox.leanback.trezorx.ui

import android.app.Fragment
import android.view.View
import app.addons.BaseAddon
import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.SboxApplication
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import java.util.ArrayList
import java.util.Locale

suspend fun loadContentsViewJob(
    testContents: Ref.ObjectRef<JSONObject>,
    contentsList: Ref.ObjectRef<ArrayList<JSONObject>>,
    main: SubRowBrowseFragment,
    holdHistory: JSONObject,
    scope: CoroutineScope
) {
    val mainActivity = SboxApplication.mainActivity!!
    mainActivity.setBusy(true)
    val addon: BaseAddon
    val contents: JSONObject
    try {
        addon = testContents.element!!["addon"] as BaseAddon
        val ourContentsJob = scope.async(Dispatchers.IO) { fetchContentsJob(addon, testContents) }
        contents = ourContentsJob.await() as JSONObject
        val viewType = contents.getString("viewType")
        val frag: Fragment
        if (viewType.equals("grid", true)) {
            // The copy is built from the JSON text, so the addon entry is put back as the object
            // itself on the next line.
            val realContents = JSONObject(testContents.element.toString())
            realContents.put("addon", addon)
            var cardType = ""
            try {
                if (!contents.isNull("cardType")) cardType = contents.getString("cardType")
            } catch (e: Exception) {
            }
            cardType = cardType.lowercase(Locale.ROOT)
            // Columns come from the lowercased cardType: "POSTER" becomes "poster" and gives 8,
            // "long_banner" gives 1, and a missing or other value keeps 6.
            var maxCol: Int = 6
            if (cardType == "poster") maxCol =
                8 else if (cardType == "long_banner") maxCol = 1
            realContents.put("gridMaxCol", maxCol)
            // The same count is written into the source entry as well, so code reading
            // testContents sees the layout the grid uses.
            testContents.element!!.put("gridMaxCol", maxCol)
            realContents.put("viewType", viewType)
            realContents.put("list", contents["list"])
            contentsList.element!!.add(realContents)
            if (!main.addonMode) {
                main.headerView.visibility = View.GONE
            }
            frag = SubRowBrowseFragment.ContentGridFragment(main, contentsList.element!!, holdHistory)
            frag.setSelectionListener(main)
        } else {
            frag  = SubRowBrowseFragment.ContentRowsFragment(main, contentsList.element!!, holdHistory)
            (frag as SubRowBrowseFragment.ContentRowsFragment).setOnItemViewSelectedListener(main)
        }
        main.contentsFragment = frag
        SboxApplication.mainActivity!!.fragmentManager.beginTransaction().replace(
            R.id.subFragmentLay,
            main.contentsFragment!!
        ).commit()
    } catch (e: Exception) {
    }
    SboxApplication.mainActivity!!.setBusy(false)
}
