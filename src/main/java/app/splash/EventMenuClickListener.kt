/*
 * Handles a click in an event's popup menu. The clicked item's id picks an entry in items, and
 * that entry's "url" is written into the event. If the event's "startUtcMs" is still in the
 * future, the click toggles a reminder through AlarmManager and redraws the card. Otherwise a copy
 * of the event becomes the only PlaylistController entry and PlayerActivity is started from the
 * target fragment. The constructor sets mode, and mode 1 also refreshes the row browse grid after
 * a toggle.
 */
package app.splash

import android.content.Intent
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.leanback.widget.BaseCardView
import app.channels.PlaylistController
import app.sbox.leanback.trezorx.PlayerActivity
import app.sbox.leanback.trezorx.SboxApplication
import app.sbox.leanback.trezorx.manager.AlarmManager
import app.sbox.leanback.trezorx.ui.RowBrowseFragment
import app.sbox.leanback.trezorx.ui.SubRowBrowseFragment
import com.synedor.leanback.cards.presenters.SboxEventBCardPresenter
import com.synedor.leanback.cards.presenters.SboxEventBSubCardPresenter
import org.json.JSONArray
import org.json.JSONObject

class EventMenuClickListener : PopupMenu.OnMenuItemClickListener {
    /**
     * The card the menu belongs to. It is cast to BaseCardView for redrawing, so a null or
     * non-card view makes the redraw throw into a surrounding catch.
     */
    private val anchorView: View?
    private val event: JSONObject
    /**
     * Menu entries, looked up with MenuItem.itemId as the index, so item ids must be 0-based
     * positions in this array.
     */
    private val items: JSONArray
    /**
     * Always one of the two browse fragments, going by the constructors; it is cast to Fragment
     * only to start the player.
     */
    private val target: Any
    /**
     * Set to 0 by the RowBrowseFragment constructor and 1 by the SubRowBrowseFragment constructor,
     * and switched on in onMenuItemClick.
     */
    private val mode: Int

    constructor(
        items: JSONArray,
        event: JSONObject,
        anchorView: View?,
        target: RowBrowseFragment
    ) {
        mode = 0
        this.items = items
        this.event = event
        this.anchorView = anchorView
        this.target = target
    }

    constructor(
        items: JSONArray,
        event: JSONObject,
        anchorView: View?,
        target: SubRowBrowseFragment
    ) {
        mode = 1
        this.items = items
        this.event = event
        this.anchorView = anchorView
        this.target = target
    }

    /**
     * Returns true on every path, including when a step throws an Exception, since every such
     * failure is caught and ignored.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (mode) {
            0 -> {
                try {
                    // An itemId outside items makes getJSONObject throw, and the outer catch then
                    // drops the click.
                    val itemObject = items.getJSONObject(item.itemId)
                    // Upcoming events toggle their reminder instead of starting playback
                    var isUpcoming = false
                    try {
                        // The shared event object is changed in place, so each click overwrites
                        // the url left by the previous one.
                        event.put("url", itemObject.getString("url"))
                        val now = System.currentTimeMillis()
                        var startTime: Long = 0
                        try {
                            // A missing or non-numeric start time leaves 0, which is treated as
                            // not upcoming, so the event plays.
                            startTime = event.getLong("startUtcMs")
                        } catch (ignored2: Exception) {
                        }
                        // With now at 1000 and startTime at 5000 the click toggles a reminder.
                        // With startTime at 500 the event has started and falls through to
                        // playback.
                        if (startTime != 0L && now < startTime) {
                            if (AlarmManager.instance.isScheduled(event)) {
                                AlarmManager.instance.cancelAlarm(event)
                            } else {
                                AlarmManager.instance.scheduleAlarm(event)
                            }
                            isUpcoming = true
                        }
                    } catch (ignored: Exception) {
                    }
                    if (isUpcoming) {
                        try {
                            // Tries the event card presenter first and falls back to the sub-card
                            // binder if populating throws.
                            SboxEventBCardPresenter.populateCard(
                                SboxApplication.appContext,
                                event,
                                anchorView as BaseCardView
                            )
                        } catch (e: Exception) {
                            SboxEventBSubCardPresenter.bind(
                                SboxApplication.appContext,
                                event,
                                anchorView as BaseCardView
                            )
                        }
                        return true
                    }

                    // Copies the event by serialising and reparsing it, so the playlist entry is
                    // separate from the event object.
                    val playlistItem = JSONObject(event.toString())
                    try {
                        if (event.has("addon")) {
                            // Puts the event's own addon value on the copy, so the copy holds that
                            // object rather than its reparsed form.
                            playlistItem.put("addon", event["addon"])
                        }
                    } catch (ignored: Exception) {
                    }
                    // The reset and the cleared listener leave this event as the only playlist
                    // entry, with no listener from an earlier session.
                    PlaylistController.getInstance().reset()
                    PlaylistController.getInstance().indexListener = null
                    PlaylistController.getInstance().addItem(playlistItem)

                    val i = Intent(SboxApplication.appContext, PlayerActivity::class.java)
                    // Tells the player to take its content from PlaylistController.
                    i.putExtra("usePlayList", true)
                    (target as Fragment).startActivity(i)
                } catch (ignored: Exception) {
                }
                return true
            }
            else -> {
                try {
                    // Follows the same steps as mode 0, but the fallback bind has its own try and
                    // a reminder toggle also refreshes the grid.
                    val itemObject = items.getJSONObject(item.itemId)
                    // Upcoming events toggle their reminder instead of starting playback
                    var isUpcoming = false
                    try {
                        event.put("url", itemObject.getString("url"))
                        val now = System.currentTimeMillis()
                        var startTime: Long = 0
                        try {
                            startTime = event.getLong("startUtcMs")
                        } catch (ignored: Exception) {
                        }
                        if (startTime != 0L && now < startTime) {
                            if (AlarmManager.instance.isScheduled(event)) {
                                AlarmManager.instance.cancelAlarm(event)
                            } else {
                                AlarmManager.instance.scheduleAlarm(event)
                            }
                            isUpcoming = true
                        }
                    } catch (ignored: Exception) {
                    }
                    if (isUpcoming) {
                        try {
                            SboxEventBCardPresenter.populateCard(
                                SboxApplication.appContext,
                                event,
                                anchorView as BaseCardView
                            )
                        } catch (ignored: Exception) {
                            try {
                                SboxEventBSubCardPresenter.bind(
                                    SboxApplication.appContext,
                                    event,
                                    anchorView as BaseCardView
                                )
                            } catch (ignored2: Exception) {
                            }
                        }

                        // A null anywhere in this chain throws and is caught by the outer catch,
                        // so the grid refresh is skipped.
                        val mainActivity = SboxApplication.mainActivity
                        val rowBrowseFragment =
                            mainActivity!!.stepFragment!!.rowBrowseFragment
                        val fragment = rowBrowseFragment!!.currentFragment

                        // The adapter is only notified when the current fragment is a
                        // ContentRowsFragment, so other fragments are not redrawn.
                        if (fragment is RowBrowseFragment.ContentRowsFragment) {
                            val adapter = fragment.verticalGridView.adapter
                            adapter!!.notifyDataSetChanged()
                        }
                        return true
                    }
                    val playlistItem = JSONObject(event.toString())
                    try {
                        if (event.has("addon")) {
                            playlistItem.put("addon", event["addon"])
                        }
                    } catch (ignored: Exception) {
                    }
                    PlaylistController.getInstance().reset()
                    PlaylistController.getInstance().indexListener = null
                    PlaylistController.getInstance().addItem(playlistItem)

                    val i = Intent(SboxApplication.appContext, PlayerActivity::class.java)
                    i.putExtra("usePlayList", true)
                    (target as Fragment).startActivity(i)
                } catch (ignored: Exception) {
                }
                return true
            }
        }
    }
}
