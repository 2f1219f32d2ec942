/*
 * Turns a click on a leanback card into an action chosen by the fragment that owns the listener
 * and by fields of the clicked JSON item. The action is one of: select or add a profile, start
 * PlayerActivity, open a detail or sub-row fragment, show a URL menu, or toggle an alarm for a
 * future event. Each public constructor fixes a numeric kind and a target fragment, and
 * onItemClicked switches on kind and casts target back to that fragment type. Playback always goes
 * through the shared PlaylistController singleton, which is reset and given one copy of the item
 * before PlayerActivity starts with "usePlayList". Before navigating, the listener stores the
 * focused view, and in kind 2 the layout manager state, as savedState on the owning fragment.
 */
package app.splash

import android.content.Intent
import android.os.Parcelable
import androidx.leanback.widget.BaseCardView
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import app.addons.BaseAddon
import app.channels.ContentsManager
import app.channels.PlaylistController
import app.dialog.MessageDialogFragment
import app.sbox.leanback.trezorx.PlayerActivity
import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.SboxApplication
import app.sbox.leanback.trezorx.manager.AlarmManager
import app.sbox.leanback.trezorx.ui.ContentsDetailFragment
import app.sbox.leanback.trezorx.ui.ProfileFragment
import app.sbox.leanback.trezorx.ui.RowBrowseFragment
import app.sbox.leanback.trezorx.ui.SubRowBrowseFragment
import app.resources.AppResources
import com.synedor.leanback.cards.presenters.SboxEventBCardPresenter
import com.synedor.leanback.cards.presenters.SboxEventBSubCardPresenter
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Handles item clicks in the profile, row and sub-row content fragments.
 */
class ContentClickListener private constructor(
    val kind: Int,
    val target: Any,
) : OnItemViewClickedListener {

    /**
     * Kind 0: profile grid, where a click either opens the add-profile input or makes the clicked
     * profile current.
     */
    constructor(fragment: ProfileFragment.ContentGridFragment) : this(0, fragment)

    /**
     * Kind 1: content grid of RowBrowseFragment; its detail screens get a null savedState.
     */
    constructor(fragment: RowBrowseFragment.ContentGridFragment) : this(1, fragment)

    /**
     * Kind 2: rows fragment of RowBrowseFragment; it also saves layout manager state and handles
     * several folder types.
     */
    constructor(fragment: RowBrowseFragment.ContentRowsFragment) : this(2, fragment)

    /**
     * Kind 3: grid inside SubRowBrowseFragment. The constructor is private, so kind is only ever 0
     * to 3, and this kind is the one that lands in the else branch.
     */
    constructor(fragment: SubRowBrowseFragment.ContentGridFragment) : this(3, fragment)

    /**
     * Each branch is a run block. A plain return leaves onItemClicked without starting anything,
     * and return@run null leaves only the branch and also skips startActivity. Kind 0 swallows
     * every exception in its body. Kinds 1 to 3 guard only individual lookups, so a failed cast of
     * item or target propagates to the caller.
     */
    override fun onItemClicked(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {

        when (kind) {
            // Profile selection writes to the shared ContentsManager config, so every later screen
            // reads the profile chosen here.
            0 -> run {
                val fragment = target as ProfileFragment.ContentGridFragment

                // Any failure in this body, such as a non-JSONObject item or a missing second_key,
                // ends the click silently.
                try {
                    val cItem = item as JSONObject
                    // isAdd marks the add-profile card. If the key is absent or not a boolean, it
                    // counts as false.
                    val isAdd = try {
                        cItem.getBoolean("isAdd")
                    } catch (e: Exception) {
                        false
                    }

                    if (isAdd) {
                        // Only the input view is opened. The config is not touched.
                        fragment.mFragment.showInputView()

                    } else {
                        // expire_date is in seconds and is scaled to milliseconds to compare with
                        // Date().time, so 1700000000 becomes 1700000000000. If the key is missing,
                        // getLong throws and the empty catch skips the check, so the profile is
                        // selected as if it had not expired.
                        try {
                            val expire_date = cItem.getLong("expire_date") * 1000
                            val currentTimeStamp = Date().time
                            if (expire_date < currentTimeStamp) {

                                // The dialog uses the app name as title, expire_msg as text (empty
                                // if the key is null or missing), and the app icon.
                                val dialogFragment = MessageDialogFragment(
                                    SboxApplication.appContext, SboxApplication.appContext.getString(
                                        AppResources.getAppNameResId()
                                    ), try {
                                        if (cItem.isNull("expire_msg")) "" else cItem.getString("expire_msg")
                                    } catch (e: Exception) {
                                        ""
                                    },
                                    SboxApplication.appContext.getDrawable(
                                        AppResources.getAppIconResId()
                                    )
                                )
                                // OK does nothing. The second button hands the owning fragment to
                                // ProfileActionClickListener.
                                dialogFragment.addButton(R.string.ok, NoOpDialogClickListener.INSTANCE)
                                dialogFragment.addButton(R.string.add_profile, ProfileActionClickListener(fragment))
                                // The dialog is shown only if a main activity exists. Either way,
                                // return keeps the expired profile from being selected.
                                SboxApplication.mainActivity?.supportFragmentManager?.let { dialogFragment.show(it, null) }
                                return
                            }
                        } catch (e: Exception) {
                        }

                        // second_key holds the profile id. get throws if it is absent, and the
                        // outer catch then drops the click before any config change.
                        val profile_id = cItem["second_key"].toString()

                        val contentsManager = ContentsManager.getInstance()

                        // lastStyle is reset to an empty object first, so a profile without a
                        // style does not inherit the previous profile's style.
                        contentsManager.appConfig.put("lastStyle", JSONObject());
                        try {
                            val style = cItem.getJSONObject("style")
                            contentsManager.appConfig.put("lastStyle", style);
                        } catch (e: Exception) {
                        }

                        // Both keys are put before saveConfig so the persisted config holds them.
                        // preloadImages then reads the style back through getLastStyle.
                        contentsManager.appConfig.put("lastProfileId", profile_id);
                        contentsManager.saveConfig();
                        contentsManager.preloadImages(contentsManager.getLastStyle())

                        // If mainActivity is null, the !! throws into the outer catch, after the
                        // config has already been saved.
                        SboxApplication.mainActivity!!.showMainFragment()
                    }
                } catch (e: Exception) {

                }
            }

            // Kind 1 builds an intent in an if-chain. Branches that navigate in-app or change an
            // alarm return before startActivity.
            1 -> run {

                val fragment = target as RowBrowseFragment.ContentGridFragment

                val cItem = item as JSONObject

                // The focused view is recorded before any branch runs, so even clicks that end
                // early overwrite the owner's savedState.
                val savedState = JSONObject()
                savedState.put("view", fragment.activity!!.currentFocus)
                fragment.mFragment.savedState = savedState
                // type is lowercased and falls back to "" when missing or null. The equals checks
                // below therefore compare against lowercase literals.
                val type = (try {
                    if (!cItem.isNull("type")) cItem.getString("type") else ""
                } catch (e: Exception) {
                    ""
                }).lowercase(Locale.getDefault())
                val isSeries = try {
                    cItem.getBoolean("isSeries")
                } catch (e: Exception) {
                    false
                }

                // For itv, the player opens in live mode with chId set to the item's id, or ""
                // when there is no id.
                val intent = if (type.equals("itv")) {
                    Intent(SboxApplication.appContext, PlayerActivity::class.java).run {
                        putExtra("isLive", true)
                        putExtra(
                            "chId", try {
                                if (!cItem.isNull("id")) cItem.getString("id") else ""
                            } catch (e: Exception) {
                                ""
                            }
                        )
                        this
                    }
                } else if (type.contains("xtlive", true)) {
                    Intent(SboxApplication.appContext, PlayerActivity::class.java).run {
                        putExtra("contents", cItem.toString())
                        this
                    }
                } else if (type.equals("event")) {
                    // doPlay is false only when the event is in the future and no alarm exists;
                    // any other event reaches the URL and playback steps.
                    var doPlay = true

                    try {
                        val currentTimeStamp = System.currentTimeMillis()
                        val startUtcMs = try {
                            cItem.getLong("startUtcMs")
                        } catch (e: Exception) {
                            0L
                        }

                        // A startUtcMs of 0, or a missing one, means the event has no start time
                        // and plays at once. A start 60000 ms after now counts as future.
                        if (startUtcMs != 0L && currentTimeStamp < startUtcMs) {
                            // A click on a future event toggles its reminder. With no alarm,
                            // doPlay becomes false and one is scheduled below. With an alarm, it
                            // is cancelled. In both cases the card is redrawn with
                            // SboxEventBCardPresenter, then with SboxEventBSubCardPresenter if
                            // that throws, and nothing plays.
                            if (!AlarmManager.Companion.instance.isScheduled(cItem)) {
                                doPlay = false
                            } else {
                                AlarmManager.Companion.instance.cancelAlarm(cItem)

                                try {
                                    SboxEventBCardPresenter.populateCard(SboxApplication.appContext, cItem, itemViewHolder!!.view as BaseCardView)
                                    return
                                } catch (e: Exception) {
                                    try {
                                        SboxEventBSubCardPresenter.bind(SboxApplication.appContext, cItem, itemViewHolder!!.view as BaseCardView)
                                    } catch (e: Exception) {
                                    }
                                }

                                return
                            }
                        }
                    } catch (e: Exception) {

                    }

                    // A missing or non-array urls value becomes an empty array. Zero entries keep
                    // the item's own url.
                    val urls = try {
                        cItem.getJSONArray("urls")
                    } catch (e: Exception) {
                        JSONArray()
                    }

                    // With two or more URLs the user picks one from a menu and no activity starts
                    // here. This check comes before doPlay, so a future event with several URLs
                    // and no alarm shows the menu instead of scheduling. With exactly one URL,
                    // that entry's url is copied onto the item.
                    if (urls.length() > 1) {
                        fragment.mFragment.showUrlMenu(cItem, SboxApplication.mainActivity!!.currentFocus!!)
                        return@run null
                    } else if (urls.length() == 1) {
                        cItem.put("url", urls.getJSONObject(0).getString("url"))
                    }

                    if (doPlay) {

                        // The playlist is emptied, and its index listener cleared, so the player
                        // sees only this item.
                        val playlistController = PlaylistController.getInstance()
                        playlistController.reset()
                        playlistController.indexListener = null

                        // The copy comes from a string round-trip, which keeps later edits to
                        // cItem out of the playlist. org.json writes a non-JSON value such as an
                        // addon object as a string, so the addon object is put back into the copy.
                        val copy = JSONObject(cItem.toString())
                        try {
                            if (cItem.has("addon"))
                                copy.put("addon", cItem["addon"])
                        } catch (e: Exception) {
                        }
                        playlistController.addItem(copy)

                        Intent(SboxApplication.appContext, PlayerActivity::class.java).run {
                            putExtra("usePlayList", true)
                            this
                        }
                    } else {
                        // The alarm is scheduled, then the card is redrawn the same way as on
                        // cancel, and the method returns without playing.
                        AlarmManager.Companion.instance.scheduleAlarm(cItem)

                        try {
                            SboxEventBCardPresenter.populateCard(SboxApplication.appContext, cItem, itemViewHolder!!.view as BaseCardView)
                            return
                        } catch (e: Exception) {
                            try {
                                SboxEventBSubCardPresenter.bind(SboxApplication.appContext, cItem, itemViewHolder!!.view as BaseCardView)
                            } catch (e: Exception) {
                            }
                        }

                        return
                    }
                } else {
                    // Items without an addon open a detail screen. Items with one are played
                    // directly.
                    if (!cItem.has("addon")) {
                        val copy = JSONObject(cItem.toString())

                        // The detail fragment gets a copy, the focused view and no savedState. It
                        // is added over main_frame, sliding in from the right.
                        val contentsDetailFragment = ContentsDetailFragment(copy, fragment.activity!!.currentFocus, null)

                        val transaction = SboxApplication.mainActivity!!.supportFragmentManager.beginTransaction()
                        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
                        transaction.add(R.id.main_frame, contentsDetailFragment)
                        transaction.commit()

                        return

                    } else {
                        // If overlayStyle is missing, null or unreadable, it stays null and the
                        // item plays.
                        var overlayStyle: String? = null
                        try {
                            overlayStyle = if (!cItem.isNull("overlayStyle")) cItem.getString("overlayStyle") else null
                        } catch (e: Exception) {
                        }

                        // An addon item marked "upcoming" ignores the click.
                        if (overlayStyle == "upcoming") {
                            return

                        } else {
                            val copy = JSONObject(cItem.toString())
                            try {
                                // The unconditional put is fine here because this branch only runs
                                // when cItem has "addon".
                                copy.put("addon", cItem["addon"])
                            } catch (e: Exception) {
                            }

                            val playlistController = PlaylistController.getInstance()
                            playlistController.reset()
                            playlistController.indexListener = null
                            playlistController.addItem(copy)

                            Intent(SboxApplication.appContext, PlayerActivity::class.java).run {
                                putExtra("usePlayList", true)
                                this
                            }
                        }
                    }
                }

                // This line is reached only for itv, xtlive, playable events and addon items that
                // are not upcoming.
                fragment.startActivity(intent)
            }

            // Kind 2 follows the kind 1 flow, but adds folder types, addon direct items, and a
            // full savedState passed to detail screens.
            2 -> run {

                val fragment = target as RowBrowseFragment.ContentRowsFragment

                val cItem = item as JSONObject

                // If the grid or its layout manager is missing, lmState stays null and savedState
                // stays empty, not even holding the focused view.
                var lmState: Parcelable? = null
                try {
                    (fragment.verticalGridView.layoutManager!!.onSaveInstanceState()).also { lmState = it }
                } catch (e: Exception) {
                }

                val savedState = JSONObject()
                if (lmState != null) {
                    // The layout manager, its saved Parcelable and the focused view are stored
                    // together for the detail screen and the parent.
                    savedState.put("layMgr", fragment.verticalGridView.layoutManager)
                    savedState.put("parcelable", lmState!!)
                    savedState.put("view", fragment.activity!!.currentFocus)
                }

                // savedState is assigned even when empty, replacing whatever the parent held
                // before.
                fragment.mParents.savedState = savedState

                // As in kind 1, type is lowercased with "" as the fallback.
                val type = (try {
                    if (!cItem.isNull("type")) cItem.getString("type") else ""
                } catch (e: Exception) {
                    ""
                }).lowercase(Locale.getDefault())
                val isSeries = try {
                    cItem.getBoolean("isSeries")
                } catch (e: Exception) {
                    false
                }

                val intent = if (type.equals("itv")) {
                    Intent(SboxApplication.appContext, PlayerActivity::class.java).run {
                        putExtra("isLive", true)
                        putExtra(
                            "chId", try {
                                if (!cItem.isNull("id")) cItem.getString("id") else ""
                            } catch (e: Exception) {
                                ""
                            }
                        )
                        this
                    }
                } else if (type.equals("webcast") || type.contains("xtlive", true)) {
                    Intent(SboxApplication.appContext, PlayerActivity::class.java).run {
                        putExtra("contents", cItem.toString())
                        this
                    }
                } else if (type.equals("folder")) {
                    // The copy keeps the addon object for the same string round-trip reason as in
                    // playback.
                    val copy = JSONObject(cItem.toString())
                    try {
                        copy.put("addon", cItem["addon"])
                    } catch (e: Exception) {
                    }

                    val contentsDetailFragment = SubRowBrowseFragment(copy, fragment.activity!!.currentFocus)
                    SboxApplication.mainActivity!!.supportFragmentManager.beginTransaction().apply {
                        setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
                        add(R.id.main_frame, contentsDetailFragment)
                        commit()
                    }

                    return

                } else if (type.contains("xtfolder", true) || type.contains("favfolder", true)) {
                    // For these folder types, the original item, not a copy, is marked as not
                    // loading and handed to the sub-row fragment.
                    cItem.put("isLoading", false);
                    val contentsDetailFragment = SubRowBrowseFragment(cItem, fragment.activity!!.currentFocus)

                    SboxApplication.mainActivity!!.supportFragmentManager.beginTransaction().apply {
                        setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
                        add(R.id.main_frame, contentsDetailFragment)
                        commit()
                    }

                    return
                } else if (type.contains("gpFolder", true)) {
                    // Any failure while opening this sub-row screen is ignored, and the click
                    // ends.
                    try {
                        cItem.put("isLoading", false);
                        val contentsDetailFragment = SubRowBrowseFragment(cItem, fragment.activity!!.currentFocus)

                        SboxApplication.mainActivity!!.supportFragmentManager.beginTransaction().apply {
                            setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
                            add(R.id.main_frame, contentsDetailFragment)
                            commit()
                        }
                    } catch (e: Exception) {

                    }

                    return
                } else if (type.equals("event")) {
                    var doPlay = true

                    try {
                        val currentTimeStamp = System.currentTimeMillis()
                        val startUtcMs = try {
                            cItem.getLong("startUtcMs")
                        } catch (e: Exception) {
                            0L
                        }

                        if (startUtcMs != 0L && currentTimeStamp < startUtcMs) {
                            if (!AlarmManager.Companion.instance.isScheduled(cItem)) {
                                doPlay = false
                            } else {
                                AlarmManager.Companion.instance.cancelAlarm(cItem)

                                try {
                                    SboxEventBCardPresenter.populateCard(SboxApplication.appContext, cItem, itemViewHolder!!.view as BaseCardView)
                                    return
                                } catch (e: Exception) {
                                    try {
                                        SboxEventBSubCardPresenter.bind(SboxApplication.appContext, cItem, itemViewHolder!!.view as BaseCardView)
                                    } catch (e: Exception) {
                                    }
                                }

                                return
                            }
                        }
                    } catch (e: Exception) {

                    }

                    val urls = try {
                        cItem.getJSONArray("urls")
                    } catch (e: Exception) {
                        JSONArray()
                    }

                    if (urls.length() > 1) {
                        fragment.mParents.showUrlMenu(cItem, SboxApplication.mainActivity!!.currentFocus!!)
                        return@run null
                    } else if (urls.length() == 1) {
                        cItem.put("url", urls.getJSONObject(0).getString("url"))
                    }

                    if (doPlay) {

                        val playlistController = PlaylistController.getInstance()
                        playlistController.reset()
                        playlistController.indexListener = null

                        val copy = JSONObject(cItem.toString())
                        try {
                            if (cItem.has("addon"))
                                copy.put("addon", cItem["addon"])
                        } catch (e: Exception) {
                        }
                        playlistController.addItem(copy)

                        Intent(SboxApplication.appContext, PlayerActivity::class.java).run {
                            putExtra("usePlayList", true)
                            this
                        }
                    } else {
                        AlarmManager.Companion.instance.scheduleAlarm(cItem)

                        try {
                            SboxEventBCardPresenter.populateCard(SboxApplication.appContext, cItem, itemViewHolder!!.view as BaseCardView)
                            return
                        } catch (e: Exception) {
                            try {
                                SboxEventBSubCardPresenter.bind(SboxApplication.appContext, cItem, itemViewHolder!!.view as BaseCardView)
                            } catch (e: Exception) {
                            }
                        }

                        return
                    }
                } else {

                    // Items without an addon open a detail screen that receives this fragment's
                    // savedState.
                    if (!cItem.has("addon")) {
                        val copy = JSONObject(cItem.toString())

                        val contentsDetailFragment = ContentsDetailFragment(copy, fragment.activity!!.currentFocus, savedState)

                        SboxApplication.mainActivity!!.supportFragmentManager.apply {
                            beginTransaction().apply {
                                setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
                                add(R.id.main_frame, contentsDetailFragment)
                                commit()
                            }
                        }
                        return

                    } else {
                        // If the addon says the item is direct, a detail screen opens. A failed
                        // cast or an exception from isDirect falls through to the overlay check.
                        try {
                            val addon = cItem["addon"] as BaseAddon
                            if (addon.isDirect(cItem)) {
                                val copy = JSONObject(cItem.toString())
                                try {
                                    if (cItem.has("addon"))
                                        copy.put("addon", cItem["addon"])
                                } catch (e: Exception) {
                                }

                                val contentsDetailFragment = ContentsDetailFragment(copy, fragment.activity!!.currentFocus, savedState)

                                SboxApplication.mainActivity!!.supportFragmentManager.apply {
                                    beginTransaction().apply {
                                        setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
                                        add(R.id.main_frame, contentsDetailFragment)
                                        commit()
                                    }
                                }
                                return
                            }
                        } catch (e: Exception) {
                        }

                        // Addon items that are not direct play at once unless marked "upcoming".
                        var overlayStyle: String? = null
                        try {
                            overlayStyle = if (!cItem.isNull("overlayStyle")) cItem.getString("overlayStyle") else null
                        } catch (e: Exception) {
                        }

                        if (overlayStyle == "upcoming") {
                            return

                        } else {
                            val copy = JSONObject(cItem.toString())
                            try {
                                if (cItem.has("addon"))
                                    copy.put("addon", cItem["addon"])
                            } catch (e: Exception) {
                            }

                            val playlistController = PlaylistController.getInstance()
                            playlistController.reset()
                            playlistController.indexListener = null
                            playlistController.addItem(copy)

                            Intent(SboxApplication.appContext, PlayerActivity::class.java).run {
                                putExtra("usePlayList", true)
                                this
                            }
                        }
                    }
                }

                // This line is reached only by branches that produced an intent. Every folder and
                // detail branch returns first.
                fragment.startActivity(intent)
            }

            else -> run {

                // Kind 3 keeps type in its original case, so most checks below are case sensitive.
                val fragment = target as SubRowBrowseFragment.ContentGridFragment

                val cItem = item as JSONObject

                // As in kind 1, only the focused view is stored, and it is stored on parents
                // before any branch runs.
                val savedState = JSONObject()
                savedState.put("view", fragment.activity!!.currentFocus)
                fragment.parents.savedState = savedState

                // type is not lowercased here. A type of "Folder" does not match
                // contains("folder", false) below.
                val type = try {
                    if (!cItem.isNull("type")) cItem.getString("type") else ""
                } catch (e: Exception) {
                    ""
                }

                val isSeries = try {
                    cItem.getBoolean("isSeries")
                } catch (e: Exception) {
                    false
                }

                // Non-series folders open inside the same screen. The grid's selected position is
                // written into the current history entry before the item is pushed as a new one.
                // No intent is built.
                if (!isSeries && type.contains("folder", false)) {

                    fragment.history.put("selIndex", fragment.viewHolder!!.gridView.getSelectedPosition())
                    fragment.parents.pushHistory(cItem)

                } else {
                    // Any type containing lowercase "live" opens the live player. So "xtlive"
                    // lands here, and only a mixed-case value such as "XTLive" reaches the xtlive
                    // check below.
                    val intent = if (type.contains("live", false)) {
                        Intent(SboxApplication.appContext, PlayerActivity::class.java).run {
                            putExtra("isLive", true)
                            putExtra(
                                "chId", try {
                                    if (!cItem.isNull("id")) cItem.getString("id") else ""
                                } catch (e: Exception) {
                                    ""
                                }
                            )
                            this
                        }
                    } else if (type.contains("webcast", true) || type.contains("xtlive", true)) {
                        Intent(SboxApplication.appContext, PlayerActivity::class.java).run {
                            putExtra("contents", cItem.toString())
                            this
                        }
                    } else if (type.contains("event", false)) {
                        var doPlay = true

                        try {
                            val currentTimeStamp = System.currentTimeMillis()
                            val startUtcMs = try {
                                cItem.getLong("startUtcMs")
                            } catch (e: Exception) {
                                0L
                            }

                            if (startUtcMs != 0L && currentTimeStamp < startUtcMs) {
                                if (!AlarmManager.Companion.instance.isScheduled(cItem)) {
                                    doPlay = false
                                } else {
                                    AlarmManager.Companion.instance.cancelAlarm(cItem)

                                    // The populated flag replaces the early return used in other
                                    // kinds, so the list refresh below always runs after the card
                                    // redraw.
                                    var populated = true
                                    try {
                                        SboxEventBCardPresenter.populateCard(SboxApplication.appContext, cItem, itemViewHolder!!.view as BaseCardView)
                                    } catch (e: Exception) {
                                        populated = false
                                    }

                                    if (!populated) {
                                        try {
                                            SboxEventBSubCardPresenter.bind(SboxApplication.appContext, cItem, itemViewHolder!!.view as BaseCardView)
                                        } catch (e: Exception) {
                                        }
                                    }

                                    // The current rows fragment of RowBrowseFragment is told its
                                    // data changed, so its cards also reflect the new alarm state.
                                    // A null anywhere in the !! chain skips the refresh.
                                    try {
                                        val historyFragment = SboxApplication.mainActivity!!.stepFragment!!.rowBrowseFragment!!.currentFragment
                                        if (historyFragment is RowBrowseFragment.ContentRowsFragment) {
                                            try {
                                                historyFragment.verticalGridView.adapter!!.notifyDataSetChanged()
                                            } catch (e: Exception) {
                                            }
                                        }
                                    } catch (e: Exception) {
                                    }

                                    // Cancelling an alarm never leads to playback.
                                    return
                                }
                            }
                        } catch (e: Exception) {

                        }

                        val urls = try {
                            cItem.getJSONArray("urls")
                        } catch (e: Exception) {
                            JSONArray()
                        }

                        // The URL menu is shown through parents. With exactly one URL, it is
                        // copied onto the item, as in the other kinds.
                        if (urls.length() > 1) {
                            fragment.parents.showUrlMenu(cItem, SboxApplication.mainActivity!!.currentFocus!!)
                            return@run null
                        } else if (urls.length() == 1) {
                            cItem.put("url", urls.getJSONObject(0).getString("url"))
                        }

                        if (doPlay) {

                            // The playlist is reset to hold only this copy, with its addon object
                            // restored.
                            val playlistController = PlaylistController.getInstance()
                            playlistController.reset()
                            playlistController.indexListener = null

                            val copy = JSONObject(cItem.toString())
                            try {
                                if (cItem.has("addon"))
                                    copy.put("addon", cItem["addon"])
                            } catch (e: Exception) {
                            }
                            playlistController.addItem(copy)

                            Intent(SboxApplication.appContext, PlayerActivity::class.java).run {
                                putExtra("usePlayList", true)
                                this
                            }
                        } else {
                            // Scheduling redraws the card and refreshes the rows fragment the same
                            // way as cancelling, then returns.
                            AlarmManager.Companion.instance.scheduleAlarm(cItem)

                            var populated = true
                            try {
                                SboxEventBCardPresenter.populateCard(SboxApplication.appContext, cItem, itemViewHolder!!.view as BaseCardView)
                            } catch (e: Exception) {
                                populated = false
                            }

                            if (!populated) {
                                try {
                                    SboxEventBSubCardPresenter.bind(SboxApplication.appContext, cItem, itemViewHolder!!.view as BaseCardView)
                                } catch (e: Exception) {
                                }
                            }

                            try {
                                val historyFragment = SboxApplication.mainActivity!!.stepFragment!!.rowBrowseFragment!!.currentFragment
                                if (historyFragment is RowBrowseFragment.ContentRowsFragment) {
                                    try {
                                        historyFragment.verticalGridView.adapter!!.notifyDataSetChanged()
                                    } catch (e: Exception) {
                                    }
                                }
                            } catch (e: Exception) {
                            }

                            return
                        }

                    } else {
                        // A non-addon item opens a detail screen with a null savedState. That
                        // fragment is also stored in detailFragment on the grid.
                        if (!cItem.has("addon")) {

                            val copy = JSONObject(cItem.toString())

                            val contentsDetailFragment = ContentsDetailFragment(copy, fragment.activity!!.currentFocus, null)
                            fragment.detailFragment = contentsDetailFragment
                            SboxApplication.mainActivity!!.supportFragmentManager.beginTransaction().apply {
                                setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
                                add(R.id.main_frame, contentsDetailFragment)
                                commit()
                            }
                            return

                        } else {
                            // The direct addon path passes savedState but does not set
                            // detailFragment.
                            try {
                                val addon = cItem["addon"] as BaseAddon
                                if (addon.isDirect(cItem)) {
                                    val copy = JSONObject(cItem.toString())
                                    try {
                                        if (cItem.has("addon"))
                                            copy.put("addon", cItem["addon"])
                                    } catch (e: Exception) {
                                    }

                                    SboxApplication.mainActivity!!.supportFragmentManager.apply {
                                        beginTransaction().apply {
                                            setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
                                            add(R.id.main_frame, ContentsDetailFragment(copy, fragment.activity!!.currentFocus, savedState))
                                            commit()
                                        }
                                    }
                                    return
                                }
                            } catch (e: Exception) {
                            }

                            // Other addon items are skipped when "upcoming" and otherwise played.
                            var overlayStyle: String? = null
                            try {
                                overlayStyle = if (!cItem.isNull("overlayStyle")) cItem.getString("overlayStyle") else null
                            } catch (e: Exception) {
                            }

                            if (overlayStyle == "upcoming") {
                                return

                            } else {
                                val copy = JSONObject(cItem.toString())
                                try {
                                    // This branch always has an addon, so the addon object is
                                    // restored onto the copy before it is queued.
                                    copy.put("addon", cItem["addon"])
                                } catch (e: Exception) {
                                }

                                val playlistController = PlaylistController.getInstance()
                                playlistController.reset()
                                playlistController.indexListener = null
                                playlistController.addItem(copy)

                                Intent(SboxApplication.appContext, PlayerActivity::class.java).run {
                                    putExtra("usePlayList", true)
                                    this
                                }
                            }
                        }
                    }

                    // This startActivity lies inside the non-folder else, so pushing a folder
                    // never starts an activity.
                    fragment.startActivity(intent)
                }
            }
        }
    }
}
