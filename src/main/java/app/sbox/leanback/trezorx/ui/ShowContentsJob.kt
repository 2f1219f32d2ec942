/*
 * Shows the content already held in testContents without fetching it, choosing between a grid and
 * a rows fragment. A YoutubeAddon without playlists is first forced into a six-column grid whose
 * url is a JSON options string asking for videos. A grid entry is appended to contentsList, and
 * the list size then picks the fragment: zero shows nothing, one shows a grid, and more show rows.
 * A non-grid entry with an addon shows rows over the existing list at once.
 */
package app.sbox.leanback.trezorx.ui

import android.app.Fragment
import android.view.View
import app.addons.YoutubeAddon
import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.SboxApplication
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import java.util.ArrayList

suspend fun showContentsJob(
    testContents: Ref.ObjectRef<JSONObject>,
    contentsList: Ref.ObjectRef<ArrayList<JSONObject>>?,
    main: SubRowBrowseFragment,
    holdHistory: JSONObject?
) {
    if (testContents.element!!.has("addon")) {
        try {
            // For any other addon type this cast throws, and the catch leaves the entry unchanged.
            val addon = testContents.element!!["addon"] as YoutubeAddon
            if (!addon.hasPlaylists()) {
                testContents.element!!.put("viewType", "grid")
                testContents.element!!.put("gridMaxCol", 6) //Force 6 Column Grid
                val myOpts = JSONObject()
                myOpts.put("type", "videos")
                testContents.element!!.put("url", myOpts.toString())
            }
        } catch (e: java.lang.Exception) {
        }
    }
    val viewType: String = try {
        if (!testContents.element!!.isNull("viewType")) testContents.element!!
            .getString("viewType") else ""
    } catch (e: java.lang.Exception) {
        ""
    }
    val frag: Fragment?
    if (viewType.equals("grid", false)) {
        contentsList!!.element!!.add(testContents.element!!)
    } else {
        if (testContents.element!!.has("addon")) {
            frag = SubRowBrowseFragment.ContentRowsFragment(main, contentsList!!.element!!, holdHistory!!)
            (frag as SubRowBrowseFragment.ContentRowsFragment).setOnItemViewSelectedListener(main)
            main.contentsFragment = frag
            SboxApplication.mainActivity!!.fragmentManager.beginTransaction().replace(
                R.id.subFragmentLay, main.contentsFragment!!).commit()
            return
        }
    }
    // A non-grid entry without an addon reaches this point without being added, so the list keeps
    // only earlier entries.
    val siz = contentsList!!.element!!.size
    if (siz == 0) {
        return
    } else if (siz == 1) {
        if (!main.addonMode) {
            main.headerView.visibility = View.GONE
        }
        frag = SubRowBrowseFragment.ContentGridFragment(main, contentsList.element!!, holdHistory!!)
        frag.setSelectionListener(main)
    } else {
        frag = SubRowBrowseFragment.ContentRowsFragment(main, contentsList.element!!, holdHistory!!)
        (frag as SubRowBrowseFragment.ContentRowsFragment).setOnItemViewSelectedListener(main)
    }
    main.contentsFragment = frag
    SboxApplication.mainActivity!!.fragmentManager.beginTransaction().replace(
        R.id.subFragmentLay, main.contentsFragment!!).commit()
}
