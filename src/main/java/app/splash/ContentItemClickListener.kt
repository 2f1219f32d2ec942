/*
 * Routes a click on a search result card to a new search, to playback or to a detail screen, based
 * on the item's lowercase "type" field. A "keyword" item resubmits its name as a new query. "itv"
 * items and types containing "xtlive" open PlayerActivity directly. Addon items whose addon
 * reports isDirect open ContentsDetailFragment with this listener's json, while other addon items
 * become the single entry of the shared PlaylistController before the player starts. Items without
 * an addon open ContentsDetailFragment with the saved scroll state, and the search fragment is
 * registered or unregistered as a ContentsManager change listener; detail screens are added over
 * R.id.main_frame rather than replacing it.
 */
package app.splash

import android.content.Intent
import android.os.Parcelable
import androidx.fragment.app.FragmentTransaction
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import app.addons.BaseAddon
import app.channels.ContentsManager
import app.channels.PlaylistController
import app.sbox.leanback.trezorx.PlayerActivity
import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.SboxApplication
import app.sbox.leanback.trezorx.ui.ContentsDetailFragment
import org.json.JSONObject

class ContentItemClickListener(

    private val fragment: SearchFragment,
    private val json: JSONObject

) : OnItemViewClickedListener {

    override fun onItemClicked(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?
    ) {

        // The item must be a JSONObject; any other value fails this cast, and the failure is not
        // caught.
        val data = (item as JSONObject)

        // A missing, null or unreadable type becomes an empty string and falls through to the
        // addon and detail branches below. Lowercasing makes the exact checks case-insensitive, so
        // "ITV" matches "itv".
        val type = try {
            if (data.isNull("type")) "" else data.getString("type")
        }catch (e: Exception){ "" }.lowercase()

        var scrollOffset: Parcelable? = null
        try {
            // Captured before any navigation. If any link in the chain is null, the !! throws, the
            // exception is swallowed and scrollOffset stays null, which leaves listState below
            // empty.
            scrollOffset = fragment.rowsFragment!!.verticalGridView!!.layoutManager!!.onSaveInstanceState()
        }catch (e: Exception){}
        
        if (type == "keyword") {
            fragment.onQueryTextSubmit(data.getString("name"))
        }
        else {

            // The detail branches return before startActivity, so only the paths that assign the
            // intent reach the call at the end.
            var intent: Intent
            if (type == "itv") {

                intent = Intent(
                    SboxApplication.appContext,
                    PlayerActivity::class.java
                )
                intent.putExtra("isLive", true)

                // A missing or null id sends an empty chId.
                var id = ""
                try {
                    if (!data.isNull("id")) {
                        id = data.getString("id")
                    }
                }catch (e: Exception){}

                intent.putExtra("chId", id)

            }else if (type.contains("xtlive", true)) {

                intent = Intent(
                    SboxApplication.appContext,
                    PlayerActivity::class.java
                )
                // The whole item is passed on as its JSON text.
                intent.putExtra("contents", data.toString())

            }else {

                //If Addon
                if (data.has("addon")) {

                    // Any failure here, such as the addon not being a BaseAddon or isDirect
                    // throwing, is swallowed, and control falls through to the playlist path
                    // below.
                    try {
                        val addon = data["addon"] as BaseAddon
                        if(addon.isDirect(data)){

                            // The text round-trip gives the detail screen its own copy. The
                            // BaseAddon is not JSON, so it cannot come through that copy as an
                            // object, and the live reference is put back.
                            val clonedObj = JSONObject(data.toString())
                            try{
                                if(data.has("addon")) {
                                    clonedObj.put("addon", data["addon"])
                                }
                            }catch (e: Exception){}

                            val detailsFragment = ContentsDetailFragment(
                                clonedObj,
                                fragment.requireActivity().currentFocus, json
                            )

                            val fm = SboxApplication.mainActivity!!.supportFragmentManager
                            val ftTransaction: FragmentTransaction = fm.beginTransaction()

                            ftTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
                            ftTransaction.add(R.id.main_frame, detailsFragment)
                            ftTransaction.commit()

                            // Returns so that no player intent is built for direct addon items.
                            return
                        }
                    }catch (e: Exception){}
                } else {

                    // Remember the list scroll state so the detail screen can restore it
                    val listState = JSONObject()
                    if (scrollOffset != null) {
                        // Both the layout manager and its saved state are handed over so the
                        // detail screen can restore the search grid's position.
                        listState.put("layMgr", fragment.rowsFragment!!.verticalGridView!!.layoutManager)
                        listState.put("parcelable", scrollOffset)
                    }

                    val detailsFragment = ContentsDetailFragment(
                        JSONObject(data.toString()),
                        fragment.requireActivity().currentFocus, listState
                    )

                    // Types that contain "itv" without being exactly "itv" (that case is handled
                    // earlier) detach the search fragment from content change updates. All other
                    // types keep a reference to the detail screen and listen for changes.
                    if (type.contains("itv", true)) {

                        fragment.detailFragment = null
                        ContentsManager.getInstance().changeListeners.remove(fragment)

                    } else {

                        fragment.detailFragment = detailsFragment
                        ContentsManager.getInstance().addChangeListener(fragment)
                    }

                    val fm = SboxApplication.mainActivity!!.supportFragmentManager
                    val ftTransaction: FragmentTransaction = fm.beginTransaction()

                    ftTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
                    ftTransaction.add(R.id.main_frame, detailsFragment)
                    ftTransaction.commit()

                    return
                }


                // Reached only by addon items that are not direct, or whose direct check threw.
                val clonedObj = JSONObject(data.toString())
                try{
                    if(data.has("addon")) {
                        clonedObj.put("addon", data["addon"])
                    }
                }catch (e: Exception){}
                val playlistManager = PlaylistController.getInstance()
                // Resetting first leaves this item as the playlist's only entry.
                playlistManager.reset()
                playlistManager.addItem(clonedObj)


                intent = Intent(
                    SboxApplication.appContext,
                    PlayerActivity::class.java
                )
                intent.putExtra("usePlayList", true)

            }

            fragment.startActivity(intent)
        }
    }
}
