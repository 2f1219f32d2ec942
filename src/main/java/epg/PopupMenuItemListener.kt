/*
 * Handles popup menu choices for a channel or recent item, with behavior fixed by the constructor
 * that built the listener: each one sets kind, the host activity and a target that onMenuItemClick
 * later casts back. Kinds 0 and 1 act on a channel from a guide cell or the channel list (play,
 * favorite, lock, PIN unlock, archive) and then refresh that view. Kind 2 deletes one or all
 * recent contents and rebuilds the history row. Kind 3 removes one or all saved search keywords,
 * rewrites their file and rebuilds the keyword rows. Menu items are matched by comparing their
 * titles with string resources.
 */
package epg

import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.recyclerview.widget.RecyclerView
import app.sbox.leanback.trezorx.MainActivity
import app.sbox.leanback.trezorx.PlayerActivity
import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.SboxApplication
import app.sbox.leanback.trezorx.guide.ProgramItemView
import app.sbox.leanback.trezorx.guide.ProgramUnlockCallback
import app.sbox.leanback.trezorx.ui.RowBrowseFragment
import app.vod.xtream.RecentContents
import app.channels.ChannelCatalog
import app.channels.ContentsManager
import app.dialog.PinCodeDialogFragment
import app.splash.LiveChannelFragment
import app.splash.SearchFragment
import app.channels2.ChannelListAdapter
import app.channels2.ChannelViewHolder
import app.channels2.FavoriteToggleCallback
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class PopupMenuItemListener : PopupMenu.OnMenuItemClickListener {
    /**
     * Holds the view, holder or fragment given to the constructor; its real type depends on kind
     * and is cast back in onMenuItemClick.
     */
    val target: Any?
    val context: Any
    val channel: JSONObject
    /**
     * Selects the branch in onMenuItemClick: 0 guide cell, 1 channel list holder, 2 recent-content
     * row, 3 search keywords; each constructor sets it.
     */
    val kind: Int

    /**
     * Kind 2: recent-content menu opened from a rows page.
     */
    constructor(mainActivity: MainActivity, channel: JSONObject, contentRowsFragment: RowBrowseFragment.ContentRowsFragment) {
        this.kind = 2
        this.context = mainActivity
        this.target = contentRowsFragment
        this.channel = channel
    }

    /**
     * Kind 3: search keyword menu.
     */
    constructor(context: MainActivity, channel: JSONObject, target: SearchFragment) {
        this.kind = 3
        this.context = context
        this.target = target
        this.channel = channel
    }

    /**
     * Kind 0: menu on a guide program cell; the target view is declared nullable.
     */
    constructor(context: PlayerActivity, target: View?, channel: JSONObject) {
        this.kind = 0
        this.context = context
        this.target = target
        this.channel = channel
    }

    /**
     * Kind 1: menu on a channel list item.
     */
    constructor(context: PlayerActivity, channel: JSONObject, target: ChannelViewHolder) {
        this.kind = 1;
        this.context = context;
        this.target = target;
        this.channel = channel;
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (kind) {

            0 -> {
                val `ii`: PlayerActivity = context as PlayerActivity
                val `v`: View? = target as View?
                val `channel`: JSONObject = this.channel
                val `title`: CharSequence = item.title!!

                // Watch now posts the play-and-close-guide runnable 100 ms later and returns
                // without redrawing the cell.
                if (`title`.equals(`ii`.resources.getString(R.string.watch_now))) {
                    `v`!!.postDelayed((DeferredRunnable(`channel`, 0)), 100)
                    return true
                }

                if (`title`.equals(`ii`.resources.getString(R.string.add_fav))) {
                    ContentsManager.getInstance().addFavorite(`channel`)
                } else if (`title`.equals(`ii`.resources.getString(R.string.rm_fav))) {
                    ContentsManager.getInstance().removeFavorite(`channel`)
                } else if (`title`.equals(`ii`.resources.getString(R.string.lock))) {
                    ContentsManager.getInstance().addLock(`channel`)
                } else if (`title`.equals(`ii`.resources.getString(R.string.unlock))) {
                    // Unlock is handed to the PIN dialog, whose callback receives the channel and
                    // cell, so the cell is not redrawn here.
                    PinCodeDialogFragment.PinCodeGate.request(`ii`.supportFragmentManager, ProgramUnlockCallback(`channel`, `v`), false)
                    return true
                } else if (`title`.equals(`ii`.resources.getString(R.string.show_dvr))) {
                    SboxApplication.playerActivity!!.hideEpg()
                    SboxApplication.playerActivity!!.showTvArchive(`channel`)
                }
                // The other choices, matched or not, end by redrawing the cell with the current
                // visible window.
                val `y2`: ProgramItemView = `v` as ProgramItemView
                val `entry`: GenreRepository.Program = `y2`.entry!!
                y2.setValues(`entry`, GenreRepository.getInstance().visibleStartTime, GenreRepository.getInstance().visibleEndTime, GenreRepository.getInstance().timelineWidth, "")
                return true
            }

            1 -> {
                val `i2`: PlayerActivity = context as PlayerActivity
                val `channel`: JSONObject = this.channel
                val `holder`: ChannelViewHolder = target as ChannelViewHolder
                val `title`: CharSequence = item.title!!
                if (`title`.equals(`i2`.resources.getString(R.string.watch_now))) {
                    // Plays the channel, then has the list fragment reload its current channel and
                    // hide the panel.
                    SboxApplication.playerActivity!!.loadContents(`channel`, true)
                    val `y`: LiveChannelFragment = `holder`.listFragment!!
                    `y`.loadCurrentChannel()
                    val `c`: LiveChannelFragment = `holder`.listFragment!!
                    `c`.hideChannelPanel()
                } else if (`title`.equals(`i2`.resources.getString(R.string.add_fav))) {
                    ContentsManager.getInstance().addFavorite(`channel`)
                } else if (`title`.equals(`i2`.resources.getString(R.string.rm_fav))) {
                    ContentsManager.getInstance().removeFavorite(`channel`)
                } else if (`title`.equals(`i2`.resources.getString(R.string.lock))) {
                    ContentsManager.getInstance().addLock(`channel`)
                } else if (`title`.equals(`i2`.resources.getString(R.string.unlock))) {
                    // As in kind 0, unlocking waits on the PIN dialog and returns before the list
                    // refresh.
                    PinCodeDialogFragment.PinCodeGate.request(`i2`.supportFragmentManager, FavoriteToggleCallback(`channel`, `holder`), false)
                    return true
                } else if (`title`.equals(`i2`.resources.getString(R.string.show_dvr))) {
                    val y2: LiveChannelFragment = `holder`.listFragment!!
                    y2.hideChannelPanel()
                    SboxApplication.playerActivity!!.showTvArchive(`channel`)
                }
                val y: LiveChannelFragment = `holder`.listFragment!!
                // Every other choice, matched or not, ends by redrawing the whole channel list so
                // the changed channel is shown.
                val adapter: RecyclerView.Adapter<*>? =
                   y.chGridView.adapter
                (adapter as ChannelListAdapter).notifyDataSetChanged()
                return true
            }

            2 -> {
                val activity: MainActivity = context as MainActivity
                val channel: JSONObject = this.channel
                val contentRows: RowBrowseFragment.ContentRowsFragment =
                   target as RowBrowseFragment.ContentRowsFragment
                try {
                    val title: CharSequence = item.title!!
                    // Deleting one item removes it, empties the history row adapter, then refills
                    // it from the remaining history; the branch returns early only when something
                    // is left.
                    if (title.equals(activity.getResources().getString(R.string.delete))) {
                        ContentsManager.getInstance().removeRecentContent(channel)
                        val arrayObjectAdapter: ArrayObjectAdapter =
                           contentRows.historyRow!!.adapter!! as ArrayObjectAdapter
                        arrayObjectAdapter.clear()
                        val string: String = contentRows.mContents.getString("type")
                        // On the home page the refill comes from the catalog group "*hist"; on
                        // other pages it comes from the history of the client stored under the
                        // channel's xtKey.
                        if (string.toLowerCase().equals("home")) {
                            val rowsValue: ArrayList<JSONObject> =
                               ChannelCatalog.getInstance().groupMap["*hist"] as ArrayList<JSONObject>

                            if (!rowsValue.isEmpty()) {
                                arrayObjectAdapter.addAll(0, rowsValue)
                                return true
                            }
                        }
                        else {
                            // A page without xtKey has no client history to refill from, so the
                            // emptied row is kept.
                            if (!contentRows.mContents.has("xtKey")) {
                                return true
                            }
                            var xtKey: String = ""
                            try {
                                // isNull is true for both a missing and a null value, so either
                                // case keeps the default key.
                                if (!channel.isNull("xtKey")) {
                                    xtKey = channel.getString("xtKey")
                                }
                            } catch (e: Exception) {
                            }
                            // If no client is stored under the key, the cast throws and the outer
                            // catch ends the action with the row left empty.
                            val xtreamClient: RecentContents = ContentsManager.getInstance().clients[xtKey] as RecentContents
                            if (!xtreamClient.history.isEmpty()) {
                                arrayObjectAdapter.addAll(0, xtreamClient.history)
                                return true
                            }
                        }
                    }
                    else {
                        // Any title other than delete or delete all is ignored.
                        if (!title.equals(activity.getResources().getString(R.string.delete_all))) {
                            return true
                        }
                        // Copies the channel through its JSON text so the rmAll flag is not
                        // written into the listener's own channel object.
                        val jSONObject: JSONObject = JSONObject(channel.toString())
                        jSONObject.put("rmAll", true)
                        ContentsManager.getInstance().removeRecentContent(jSONObject)
                        (contentRows.historyRow!!.adapter!! as ArrayObjectAdapter).clear()
                    }
                    // The emptied history row is removed from the page
                    contentRows.rowsAdapter.remove(contentRows.historyRow)
                    // Clearing the reference leaves the fragment with no history row after the
                    // removal above.
                    contentRows.historyRow = null
                } catch (e: Exception) {
                }
                // Exceptions anywhere in the branch, such as a missing type field, are swallowed
                // and the click still counts as handled.
                return true
            }
            else -> {
                val obj: MainActivity = context as MainActivity
                val obj2: JSONObject = channel
                val obj3: SearchFragment = target as SearchFragment
                val `title`: CharSequence = item.title!!
                if (`title`.equals(obj.getResources().getString(R.string.rm_keyword))) {
                    val contentsManager: ContentsManager = ContentsManager.getInstance()
                    // Keywords are stored in recentKeywords.dat under the app files directory,
                    // rewritten whole as JSON array text.
                    val file = File(SboxApplication.appContext.filesDir.absolutePath + "/recentKeywords.dat")
                    val string: String = obj2.getString("name")
                    val jSONArray: JSONArray = contentsManager.recentKeywords
                    val length = jSONArray.length()
                    var `contains`: Boolean = false
                    var `indexOfFirst`: Int = -1
                    // Finds the first keyword whose name equals the selected item's name; only
                    // that entry is removed, so later duplicates stay.
                    for (i in 0 until length) {
                        if (jSONArray.getJSONObject(i).getString("name")!!.equals(string)) {
                            `indexOfFirst` = i;
                            `contains` = `i` != -1
                            break
                        }
                    }
                    if (`contains`) {
                        // JSONArray.remove shifts later entries down; the file is rewritten only
                        // when a match was found.
                        contentsManager.recentKeywords.remove(`indexOfFirst`)
                        file.writeText(contentsManager.recentKeywords.toString())
                    }

                    // The keyword rows are rebuilt from the in-memory array even when nothing was
                    // removed.
                    obj3.recentKeywordsAdapter!!.clear()
                    obj3.addKeywordRows(obj3.recentKeywordsAdapter!!,
                                        ContentsManager.getInstance().recentKeywords)
                }
                else if (`title`.equals(obj.getResources().getString(R.string.rm_all_keyword))) {
                    val contentsManager2: ContentsManager = ContentsManager.getInstance()
                    val file2 = File(SboxApplication.appContext.filesDir.absolutePath + "/recentKeywords.dat")
                    // Removing all replaces the array with a new empty one and writes that empty
                    // JSON array to the file.
                    contentsManager2.recentKeywords = JSONArray()
                    file2.writeText(contentsManager2.recentKeywords.toString())
                    obj3.recentKeywordsAdapter!!.clear()
                    obj3.addKeywordRows(obj3.recentKeywordsAdapter!!, ContentsManager.getInstance().recentKeywords)
                }

                // Titles matching neither choice still return true, consuming the click.
                return true
            }
        }
    }
}
