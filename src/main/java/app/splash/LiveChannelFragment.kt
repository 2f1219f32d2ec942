/*
 * A live-TV side panel fragment that links three vertical grids: channel groups, the channels of
 * the selected group, and programme-guide rows for the selected channel. onCreateView looks up the
 * views, attaches adapters and builds reveal and hide animators for the side panel.
 * openChannelPanel picks a group and channel position from the catalog's serverInfo "id" and
 * currentGroupId, then reveals the panel. selectGroup and selectChannel replace the adapters, and
 * selectChannel delays guide loading while scrolling fast. The shared animating flag blocks panel
 * reveals and guide refreshes during animations, and the fragment listens to EpgRepository only
 * between openChannelPanel and hideChannelPanel.
 */
package app.splash

import android.animation.Animator
import android.animation.AnimatorInflater
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.leanback.widget.SearchEditText
import androidx.leanback.widget.VerticalGridView
import app.channels2.ChannelListAdapter
import app.channels2.EpgAdapter
import app.channels2.GenreAdapter
import epg.GenreRepository
import dispatch2.DispatchRunnable
import app.sbox.leanback.trezorx.R
import app.channels.ChannelCatalog
import app.channels.EpgRepository
import org.json.JSONObject

/**
 * As an EpgRepository.EpgListener, the fragment receives onEpgUpdated calls while it is in the
 * repository's listeners, from openChannelPanel until hideChannelPanel.
 */
class LiveChannelFragment : Fragment(), EpgRepository.EpgListener {

    companion object {
        const val defaultIndex = 0
    }

    /**
     * Every lateinit view is assigned in onCreateView, so calling any other method first throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mRootView:ViewGroup
    lateinit var mSidePanel:ViewGroup
    lateinit var mSearchBar:ViewGroup
    lateinit var mEpgView:ViewGroup
    lateinit var mArrowView:ViewGroup
    lateinit var groupGridView:VerticalGridView
    lateinit var chGridView:VerticalGridView
    lateinit var epgGridView:VerticalGridView

    lateinit var showDvrView: View
    lateinit var searchEdit: SearchEditText
    lateinit var mChPosInfoLbl:TextView
    /**
     * Both animators are nullable but are set in onCreateView and then dereferenced with !!
     * everywhere.
     */
    var revealAnimator: Animator? = null
    var hideAnimator: Animator? = null
    lateinit var inputMethodManager: InputMethodManager
    /**
     * Set by openChannelPanel and by the reveal animation's start, and cleared by the hide
     * animation's start and by the 300 ms delayed block; while true, revealSidePanel, onEpgUpdated
     * and the same-channel path of selectChannel do nothing.
     */
    var animating:Boolean = false
    /**
     * Each handler is used as a debounce: pending work is removed with
     * removeCallbacksAndMessages(null) before the next task is posted.
     */
    var epgHandler:Handler = Handler()
    var idleHandler:Handler = Handler()
    var searchHandler:Handler = Handler()
    /**
     * Holds the latest channel passed to selectChannel, and onEpgUpdated compares against it; it
     * is empty until the first selection.
     */
    var currentChannelId:String = ""
    /**
     * Empty means no group has been chosen yet, so openChannelPanel falls back to the channel's
     * own group.
     */
    var currentGroupId:String = ""

    /**
     * Replaces the channel adapter only when groupId differs from the adapter's group. Without
     * forceScroll it selects position 0, ignores failures and returns. With forceScroll it selects
     * the serverInfo channel's position in the new group and refreshes the position label. If the
     * group is unchanged, only the alpha is reset.
     */
    fun selectGroup(groupId:String, forceScroll:Boolean) {
        val adapter = chGridView.adapter as ChannelListAdapter
        if (adapter.groupId != groupId) {
            if (!forceScroll) {
                try {
                    chGridView.adapter = ChannelListAdapter(requireContext(), groupId, this@LiveChannelFragment)
                    (chGridView.adapter as ChannelListAdapter).notifyDataSetChanged()
                    chGridView.setSelectedPosition(0)
                    chGridView.alpha = 1.0f
                } catch (ex:Exception) {
                }
                return
            } else {
                chGridView.alpha = 0.01f
                chGridView.adapter = ChannelListAdapter(requireContext(), groupId, this@LiveChannelFragment)
                (chGridView.adapter as ChannelListAdapter).notifyDataSetChanged()

                var index = 0
                var ch:JSONObject? = null

                try {
                    val favId = ChannelCatalog.getInstance().serverInfo.getString("id")
                    ch = ChannelCatalog.getInstance().channelLookup.getJSONObject(favId)
                    // If the channel sits at index 5 of the group, position 5 is selected; if it
                    // is absent, indexOf gives -1 and max turns that into 0.
                    index = java.lang.Math.max((ChannelCatalog.getInstance().groupMap.get(groupId) as ArrayList<JSONObject>).indexOf(ch), 0)
                } catch (ex:Exception) {
                }

                chGridView.setSelectedPosition(index)
                updatePosInfo()
            }
        }
        chGridView.alpha = 1.0f
    }

    fun selectChannel(chId:String, fastScroll:Boolean, showProgress:Boolean) {
        // Recorded before any early return, so onEpgUpdated follows the newest selection even
        // while its load is still delayed.
        currentChannelId = chId
        if ((epgGridView.adapter as EpgAdapter).itemCount > 0) {
            // When the guide already shows rows for this channel, nothing is reloaded; the view is
            // only made visible, unless an animation is running.
            if ((epgGridView.adapter as EpgAdapter).channelId.equals(chId)) {
                if (animating) return
                mEpgView.visibility = View.VISIBLE
                return
            }
        }
        if (!fastScroll) {
            try {
                epgGridView.adapter = EpgAdapter(requireContext(), chId, this@LiveChannelFragment)
                (epgGridView.adapter as EpgAdapter).notifyDataSetChanged()
                epgGridView.setSelectedPosition(0)
                // A channel with no guide rows hides the guide view; a later onEpgUpdated for it
                // calls back here with fastScroll false to rebuild.
                if ((epgGridView.adapter as EpgAdapter).itemCount > 0) {
                    if (showProgress) {
                        val channel = ChannelCatalog.getInstance().channelLookup.getJSONObject(chId)
                        var epgId = ""
                        try {
                            if (!channel.isNull("epgId"))
                                epgId = channel.getString("epgId")
                        } catch (ex:Exception) {
                        }
                        // A channel with a non-null epgId whose guide is missing from epgCache is
                        // queued in priorityChannelIds; the queue is only used when showProgress
                        // is true.
                        if (epgId.isNotEmpty()) {
                            var repo = EpgRepository.getInstance()
                            if (!repo.epgCache.has(chId)) {
                                repo.viewModel.priorityChannelIds.offer(chId)
                            }
                        }
                    }
                    mEpgView.visibility = View.VISIBLE
                } else mEpgView.visibility = View.GONE
            } catch (ex:Exception) {
            }
            return
        }
        // while scrolling fast, load the EPG only once the selection settles
        mEpgView.visibility = View.GONE
        // Dropping the pending load means only a selection that stays unchanged for 500 ms loads
        // its guide.
        epgHandler.removeCallbacksAndMessages(null)
        epgHandler.postDelayed(EpgLoadRunnable(this, chId, showProgress), 500)
    }

    fun openChannelPanel(animated: Boolean, preferFavorite:Boolean) {
        // Registration pairs with the removal in hideChannelPanel.
        EpgRepository.getInstance().listeners.add(this)

        mSearchBar.visibility = View.GONE
        mEpgView.visibility = View.GONE
        mRootView.visibility = View.VISIBLE
        animating = true
        // Ending a running hide fires its end listener, which sets group alpha to 0; the animated
        // branch below sets it back to 1.
        hideAnimator!!.end()
        var index = 0
        try {
            val favId = ChannelCatalog.getInstance().serverInfo.getString("id")
            val ch = ChannelCatalog.getInstance().channelLookup.getJSONObject(favId)
            var forceGroup = true
            // keep the current group if it still holds the channel
            if (currentGroupId.isNotEmpty()) {
                val cands = ChannelCatalog.getInstance().groupMap.get(currentGroupId) as ArrayList<JSONObject>
                // For "*hist" with serverInfo id "42", the group is kept if any entry has id "42",
                // even a different JSONObject instance.
                if ((currentGroupId == "*hist") && (cands.firstOrNull { c -> c.getString("id") == favId } != null)) {
                    // history entries are matched by id, not by instance
                    forceGroup = false
                } else if (cands.contains(ch)) {
                    forceGroup = false
                }
            }
            var gid = currentGroupId
            // otherwise fall back to the channel's own group
            if (forceGroup) {
                gid = ch.getString("groupId")
            }
            //if has favorite so far use favorite as base group
            if (preferFavorite) {
                val cands4fav =
                    ChannelCatalog.getInstance().groupMap.get("*fav") as ArrayList<JSONObject>
                // "*fav" replaces the chosen group only when it holds at least one channel.
                if (cands4fav.size > 0) {
                    gid = "*fav"
                }
            }
            // A group key missing from groupKeys gives indexOf -1, so the first group is selected.
            val groupIndex = Math.max(ChannelCatalog.getInstance().groupKeys.indexOf(gid), 0)
            groupGridView.setSelectedPosition(groupIndex)
            selectGroup(gid, false)
            currentGroupId = gid


            val cands2chId =
                ChannelCatalog.getInstance().groupMap.get(gid) as ArrayList<JSONObject>
            // When "*fav" was chosen but the channel is not in it, index falls back to 0; any
            // exception in this block also leaves it at 0.
            index = Math.max(cands2chId.indexOf(ch), 0)
        } catch (ex:Exception) {}

        chGridView.setSelectedPosition(index)
        // The adapter's shared selectedPosition is kept in step with the grid's selection.
        ChannelListAdapter.selectedPosition = index
        updatePosInfo()

        if (animated) {
            revealAnimator!!.end()
            groupGridView.alpha = 1f
            animating = true
            groupGridView.requestFocus()
            // animating has to be cleared before revealSidePanel is called, because that method
            // returns at once while the flag is set.
            Handler().postDelayed({
                animating = false
                revealSidePanel()
            }, 300)
        } else {
            animating = false
            revealSidePanel()
            groupGridView.requestFocus()
        }
    }

    /**
     * Stores the group key at the group grid's selected position; an out-of-range position or a
     * failed cast leaves currentGroupId unchanged.
     */
    fun loadCurrentChannel() {
        try {
            val id = ChannelCatalog.getInstance().groupKeys.get(groupGridView.selectedPosition)
            currentGroupId = id as String
        } catch (ex:Exception) {
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.live_ch_framgment, container,false)
        mRootView = view.findViewById<ViewGroup>(R.id.liveChRootView)
        // The panel starts hidden, and openChannelPanel shows it.
        mRootView.visibility = View.GONE
        mArrowView = view.findViewById<ViewGroup>(R.id.liveChArrowView)
        mArrowView.visibility = View.GONE
        mSidePanel = view.findViewById<ViewGroup>(R.id.liveChSideView)
        groupGridView = view.findViewById<VerticalGridView>(R.id.liveChGroupListView)
        var list = groupGridView
        val res = resources
        list.recycledViewPool.setMaxRecycledViews(
                R.layout.program_guide_side_panel_row,
                res.getInteger(R.integer.max_recycled_view_pool_epg_side_panel_row))
        mSearchBar = view.findViewById<ViewGroup>(R.id.searchBarView)
        mSearchBar.alpha = 0.4f
        mChPosInfoLbl = view.findViewById(R.id.liveChListPosInfoLbl)
        inputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        searchEdit = view.findViewById<SearchEditText>(R.id.searchEdit)
        searchEdit.onFocusChangeListener = FocusChangeHandler(this)
        searchEdit.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    searchHandler.removeCallbacksAndMessages(null)
                    // Every edit cancels the pending dispatch, so DispatchRunnable only runs with
                    // the latest text after 100 ms without typing.
                    searchHandler.postDelayed(DispatchRunnable(s, this@LiveChannelFragment), 100)
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                }

            })
        showDvrView = view.findViewById<View>(R.id.goDvrListView)
        showDvrView.setOnClickListener(ClickDispatcher(this))
        // The genre repository is built before GenreAdapter is constructed over it.
        GenreRepository.getInstance().build()
        var adapter = GenreAdapter(requireContext(), this@LiveChannelFragment)

        groupGridView.adapter = adapter
        groupGridView.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_NO_EDGE)
        groupGridView.setWindowAlignmentOffset(
                resources.getDimensionPixelOffset(R.dimen.program_guide_side_panel_alignment_y))
        // -1f is leanback's value for disabling percent alignment, so only the pixel offset above
        // positions the selected row.
        groupGridView.setWindowAlignmentOffsetPercent(-1f)
        groupGridView.setOnChildSelectedListener(SearchBarVisibilityListener(this@LiveChannelFragment))

        chGridView = view.findViewById<VerticalGridView>(R.id.liveChListView)
        list = chGridView
        list.recycledViewPool.setMaxRecycledViews(
                R.layout.channel_gird_row,
                resources.getInteger(R.integer.max_recycled_view_pool_epg_side_panel_row))
        // The channel grid starts on group "*".
        chGridView.adapter = ChannelListAdapter(requireContext(), "*", this@LiveChannelFragment)
        chGridView.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_NO_EDGE)
        chGridView.setWindowAlignmentOffset(
                resources.getDimensionPixelOffset(R.dimen.program_guide_side_panel_alignment_y))
        chGridView.setWindowAlignmentOffsetPercent(-1f)
        chGridView.setOnChildSelectedListener(ChannelArchiveVisibilityListener(this@LiveChannelFragment))

        mEpgView = view.findViewById<ViewGroup>(R.id.liveEpgView)
        epgGridView = view.findViewById<VerticalGridView>(R.id.liveEpgListView)
        list = epgGridView
        list.recycledViewPool.setMaxRecycledViews(
                R.layout.epg_gird_row,
                resources.getInteger(R.integer.max_recycled_view_pool_epg_side_panel_row))
        // favId stays empty when serverInfo has no "id" or it is null, and the guide adapter is
        // then built for that empty id.
        var favId = ""
        val favChannel = ChannelCatalog.getInstance().serverInfo
        try {
            if (!favChannel.isNull("id"))
                favId = favChannel.getString("id")} catch (ex:Exception){}

        epgGridView.adapter = EpgAdapter(requireContext(), favId, this@LiveChannelFragment)
        epgGridView.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_NO_EDGE)
        epgGridView.setWindowAlignmentOffset(
                resources.getDimensionPixelOffset(R.dimen.program_guide_side_panel_alignment_y))
        epgGridView.setWindowAlignmentOffsetPercent(-1f)
        revealAnimator = createPanelAnimator(R.animator.program_guide_side_panel_reveal)
        revealAnimator!!.addListener(object : AnimatorListenerAdapter() {

            override fun onAnimationStart(animation: Animator) {
                groupGridView.alpha = 1f
                animating = true
                mArrowView.visibility = View.GONE
            }
        })
        hideAnimator = createPanelAnimator(R.animator.program_guide_side_panel_hide)
        hideAnimator!!.addListener(object : AnimatorListenerAdapter() {

            override fun onAnimationStart(animation: Animator) {
                // The hide listener clears animating when the hide starts; when it ends, the group
                // grid is made transparent and the arrow is shown.
                animating = false
            }

            override fun onAnimationEnd(animation: Animator) {
                groupGridView.alpha = 0f
                mArrowView.visibility = View.VISIBLE
            }
        })
        // The reveal animation starts here even though mRootView is still GONE.
        revealAnimator!!.start()
        return view
    }

    fun hideChannelPanel() {
        EpgRepository.getInstance().listeners.remove(this)
        mRootView.visibility = View.GONE
        // Clearing the text fires the TextWatcher, which schedules a dispatch 100 ms later.
        searchEdit.setText("")
        hideAnimator!!.end()
        mSearchBar.visibility = View.GONE
    }

    fun isRootVisible() : Boolean {
        return mRootView.visibility == View.VISIBLE
    }

    /**
     * Does nothing while animating. The search bar is shown only when the first group is selected;
     * otherwise its visibility is left unchanged.
     */
    fun revealSidePanel() {
        if (animating) return
        if (groupGridView.selectedPosition == 0)
            mSearchBar.visibility = View.VISIBLE
        hideAnimator!!.end()
        mEpgView.visibility = View.GONE
        revealAnimator!!.start()
    }

    fun updatePosInfo() {
        // For selected position 4 in a 20-item adapter, the label shows "5 / 20".
        mChPosInfoLbl.text = ((chGridView.selectedPosition + 1).toString() + " / " + (chGridView.adapter as ChannelListAdapter).itemCount)
        mChPosInfoLbl.requestLayout()
    }

    /**
     * Loads the animator resource, targets it at mSidePanel, and wraps that single animator in an
     * AnimatorSet.
     */
    private fun createPanelAnimator(animRes: Int): Animator {
        val animators:MutableList<Animator> = ArrayList()
        val sidePanelAnimator = AnimatorInflater.loadAnimator(requireContext(), animRes)
        sidePanelAnimator.setTarget(mSidePanel)
        animators.add(sidePanelAnimator)
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(animators)
        return animatorSet
    }

    /**
     * Ignored while animating; otherwise an update for the current channel rebuilds its guide
     * through the non-fast path of selectChannel, without re-queueing a priority load.
     */
    override fun onEpgUpdated(channelId: String) {
        if (animating) return
        if (currentChannelId.equals(channelId)) {
            selectChannel (channelId, false, false)
        }
    }
}
