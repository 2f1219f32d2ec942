/*
 * Handles input for one channel row. Focus recolours the name and tells the fragment to select the
 * channel, a click plays the channel and closes the panel, and a long click or the MENU key opens
 * a popup of actions. ChannelListAdapter sets channel on each bind, and it must be set before any
 * listener fires, since the handlers dereference it. The D-pad handlers use
 * ChannelListAdapter.selectedPosition as shared memory of the last row reached, so that a second
 * press at either end of the list wraps to the other end. Actions chosen in the popup go to
 * PopupMenuItemListener along with this holder.
 */
package app.channels2

import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import epg.PopupMenuItemListener
import app.sbox.leanback.trezorx.PlayerActivity
import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.SboxApplication
import app.splash.LiveChannelFragment
import app.channels.ContentsManager
import java.lang.reflect.Method
import org.json.JSONObject

class ChannelViewHolder(view: View, listFragment: LiveChannelFragment?, groupId: String)
    : RecyclerView.ViewHolder(view), View.OnFocusChangeListener, View.OnClickListener, View.OnLongClickListener, View.OnKeyListener {
    var channel: JSONObject? = null
    var listFragment: LiveChannelFragment? = null
    /**
     * True when the holder was built for a group id starting with "*"; the adapter then shows each
     * channel's own group name.
     */
    var isGroupMatch: Boolean = false

    init {
        this.listFragment = listFragment
        this.isGroupMatch = groupId.startsWith("*")
    }

    companion object {
        val DEFAULT_FLAGS = 0;
    }

    /**
     * The menu items depend on the channel's current state: a DVR entry appears only when
     * hasArchive is true, then watch now, then favourite and lock entries that each offer the
     * opposite of the present state.
     */
    fun showPopupMenu(item: JSONObject, view: View) {
        val context = SboxApplication.playerActivity!!
        val wrapper = ContextThemeWrapper(
                context,
                R.style.SboxPopupMenu)
        val popup =  PopupMenu(wrapper, view, Gravity.END,0,R.style.SboxPopupMenu)
        val menu = popup.menu
        var hasArchive = false
        try {
            hasArchive = item!!.getBoolean("hasArchive");
        } catch (e: Exception) {}
        if (hasArchive) {
            menu.add(R.string.show_dvr).setIcon(R.drawable.baseline_catchup_w)
        }
        menu.add(R.string.watch_now).setIcon(R.drawable.ic_baseline_play_arrow_w)
        if (ContentsManager.getInstance().isFavorite(item)) {
            menu.add(R.string.rm_fav).setIcon(R.drawable.ic_baseline_favorite_border_w)
        } else {
            menu.add(R.string.add_fav).setIcon(R.drawable.ic_baseline_favorite_w)
        }
        if (ContentsManager.getInstance().isLocked(item)) {
            menu.add(R.string.unlock).setIcon(R.drawable.ic_baseline_lock_open_w)
        } else {
            menu.add(R.string.lock).setIcon(R.drawable.ic_baseline_lock_w)
        }
        // Force the popup to show item icons via the private "mPopup" helper
        try{
            // PopupMenu hides item icons by default, so the private mPopup helper is found by
            // reflection and its setForceShowIcon is called with true; any failure is ignored and
            // the menu shows without icons.
            val fields = popup.javaClass.declaredFields
            for (field in fields) {
                if ("mPopup" == field.name) {
                    field.isAccessible = true
                    val menuPopupHelper = field.get(popup)
                    val classPopupHelper: Class<*>? = Class.forName(menuPopupHelper!!.javaClass.name)
                    val setForceIcons: Method = classPopupHelper!!.getMethod(
                            "setForceShowIcon", Boolean::class.javaPrimitiveType)
                    setForceIcons.invoke(menuPopupHelper, true)
                    break
                }
            }
        }catch (e: java.lang.Exception){
        }
        popup.show()
        // The listeners are attached after show; the item listener gets the player activity, the
        // channel and this holder.
        popup.setOnMenuItemClickListener(PopupMenuItemListener(context, item!!, this))
        popup.setOnDismissListener(DismissFocusListener(view))
    }

    /**
     * Plays the bound channel through the player activity, refreshes the fragment's
     * current-channel view, rebinds every row so per-row state such as the playing marker is drawn
     * again, then hides the panel. Any exception, including a null channel or fragment, is
     * swallowed and the click does nothing further.
     */
    override fun onClick(v: View) {
        try {
            val context = SboxApplication.playerActivity!!
            val item = channel
            context.loadContents(item!!, true)
            listFragment!!.loadCurrentChannel()
            var adapter = listFragment!!.chGridView.adapter as ChannelListAdapter
            adapter.notifyDataSetChanged()
            listFragment!!.hideChannelPanel()
        }catch (e: Exception){
        }

    }


    override fun onFocusChange(view: View, hasFocus: Boolean) {
        val channelName = itemView.findViewById(R.id.chName) as TextView
        if (hasFocus) {
            channelName.setTextColor(
                    SboxApplication.appContext.getResources().getColor(
                            R.color.program_guide_table_header_column_channel_name_text_color))
            listFragment?.apply {
                // If the fragment is still animating, the search bar is hidden, the reveal
                // animation jumps to its end and the hide animation starts.
                if (listFragment!!.animating) {
                    mSearchBar!!.visibility = View.GONE;
                    revealAnimator!!.end();
                    hideAnimator!!.start();
                }
                val item = this@ChannelViewHolder.channel!!
                // Channels without an id are selected with an empty string.
                var epgChannelId = ""
                try {
                    if (!item.isNull("id")) {
                        epgChannelId = item.getString("id");
                    }
                } catch (e: Exception) {}
                listFragment!!.selectChannel(epgChannelId, true, true)
            }
        } else {
            channelName.setTextColor(
                    SboxApplication.appContext.getResources().getColor(
                            R.color.program_guide_side_panel_text_color_unfocused)
            )
        }
    }

    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        // Only key releases are handled; focus has already moved on the press, so the holder
        // receiving the release is the row the focus landed on.
        if (event.action == KeyEvent.ACTION_UP) {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    try {
                        val index = bindingAdapterPosition
                        var adapter = listFragment!!.chGridView.adapter!!
                        // Wrap-around needs two releases on the last row: the first only records
                        // its position, and a second one while it is still recorded moves
                        // selection to 0. With 5 rows, reaching row 4 stores 4, and the next DOWN
                        // on row 4 jumps to row 0.
                        if (index == (adapter.itemCount - 1) && ChannelListAdapter.selectedPosition == bindingAdapterPosition) {
                            ChannelListAdapter.selectedPosition = 0
                            listFragment!!.chGridView.setSelectedPosition(
                                    ChannelListAdapter.selectedPosition
                            );
                            return true;
                        }
                        ChannelListAdapter.selectedPosition = bindingAdapterPosition
                    } catch (e: Exception) {}

                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    try {
                        // Mirror of the DOWN case: a second UP on row 0 jumps to the last row,
                        // which is itemCount minus one.
                        if (bindingAdapterPosition == 0 && ChannelListAdapter.selectedPosition == bindingAdapterPosition) {
                            var adapter = listFragment!!.chGridView.adapter!!
                            ChannelListAdapter.selectedPosition = adapter.itemCount - 1
                            listFragment!!.chGridView.setSelectedPosition(
                                    ChannelListAdapter.selectedPosition)
                            return true
                        }
                    } catch (e: Exception) {}
                    // This runs outside the try, so a failure above still records the current row.
                    ChannelListAdapter.selectedPosition = bindingAdapterPosition
                }
                KeyEvent.KEYCODE_MENU -> {
                    // Returns true to consume MENU; every other key returns false so normal focus
                    // handling goes on.
                    showPopupMenu(channel!!, view)
                    return true
                }
            }
        }
        return false;
    }

    override fun onLongClick(v: View?): Boolean {
        // Returning true consumes the long press, so no click follows it.
        showPopupMenu(channel!!, v!!)
        return true
    }

}
