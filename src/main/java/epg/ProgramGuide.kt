/*
 * Shows a program guide made of a side panel of channel groups next to a table of channel rows,
 * with each row's programs laid out along a horizontal timeline. show() aligns a start time to a
 * half hour, loads program data into GenreRepository and pads it, and selects the group of the
 * playing channel. It then waits for one layout pass before it starts the slide-in and the
 * once-a-second time-indicator updates; hide() removes those listeners and timers again and plays
 * an exit animation. Selecting a row collapses the detail area under the old row and opens one
 * under the new row. Moving focus between panel and table hides or reveals the panel, and a change
 * of group runs through a table fade-out whose end applies the filter.
 */
package epg

import android.animation.Animator
import android.animation.AnimatorInflater
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Point
import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.accessibility.AccessibilityManager
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.OnChildSelectedListener
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView
import anim.ViewResetListener
import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.SboxApplication
import app.sbox.leanback.trezorx.guide.ProgramGrid
import app.sbox.leanback.trezorx.guide.ProgramRow
import app.sbox.leanback.trezorx.guide.TimelineRow
import app.channels.ChannelCatalog
import app.channels.EpgRepository
import dispatch.RunnableDispatcher
import org.json.JSONObject
import util.Clock
import util.ViewUtils
import java.util.ArrayList
import java.util.concurrent.TimeUnit

/**
 * Takes row focus changes from ProgramGrid through onChildSelectionChanged. Every pixel position
 * on the timeline is measured from baseTime, so show() must set baseTime before the indicator or
 * the timeline is used.
 */
class ProgramGuide : ProgramGrid.ChildFocusListener {
    /**
     * The table row whose detail area is open. The data observer clears it, so the next selection
     * after a rebuild takes the instant path with no animation.
     */
    var selectedRow: View? = null
    /**
     * Holds the collapse set for the previously selected row, while hideAnimator holds the expand
     * set for the new row. Both are ended or cancelled before another selection starts its own
     * animations.
     */
    internal var showAnimator: Animator? = null
    internal var hideAnimator: Animator? = null
    /**
     * Epoch millis at the left edge of the grid, set by show(). updateTimeIndicator and the scroll
     * reset at the end of the fade-out both measure from it.
     */
    var baseTime: Long = 0
    /**
     * Zero means the indicator has not been measured yet. It is measured once and then reused.
     */
    var cachedIndicatorWidth: Int = 0
    /**
     * Empty until saveSelectedGroup stores a group key. show() reads it to decide whether the
     * saved group still contains the playing channel.
     */
    var selectedGroupId: String = ""
    private val clock = Clock()
    private var onHideCallback: Runnable?
    private var onShowRunnable: Runnable?
    private var genreId = "*"
    private lateinit var accessibilityManager: AccessibilityManager
    private lateinit var preferences: SharedPreferences
    private val context: Context
    private lateinit var guideView: View
    private lateinit var sidePanel: View
    private lateinit var sideGrid: VerticalGridView
    private lateinit var tableView: View
    private lateinit var timelineRow: TimelineRow
    private lateinit var timelineAdapter: TimelineHeaderAdapter
    private lateinit var programGrid: ProgramGrid
    private lateinit var timeIndicator: View

    private lateinit var sidePanelEnterFull: Animator
    private lateinit var sidePanelEnterPartial: Animator
    private lateinit var fullHideAnimator: Animator
    private lateinit var partialHideAnimator: Animator
    private lateinit var sidePanelHideAnimator: Animator
    private lateinit var sidePanelRevealAnimator: Animator
    private lateinit var tableFadeOutAnimator: Animator
    internal lateinit var tableFadeInAnimator: Animator

    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * True when the side panel is shown beside the table. It starts from whether accessibility is
     * enabled, and FocusWatcher flips it when focus crosses between panel and table.
     */
    private var partialGuideShown: Boolean = false
    /**
     * Set only for the duration of the adapter's onChanged. A selection callback that arrives
     * during that window is dropped once and clears the flag.
     */
    private var suppressSelection: Boolean = false
    /**
     * False until the first global layout after show() and false again after hide().
     * TimelineScroller passes it as the second argument of scrollToOffset.
     */
    private var layoutPending: Boolean = false

    // Layout constants read from XML resources.
    private var hourWidth: Int = 0
    /**
     * The span of time, in millis, that fits in the table area to the right of the channel header
     * column. show() adds it to baseTime to get the end of the initial range.
     */
    private var timeOffsetMillisValue: Long = 0
    private var rowHeight: Int = 0
    private var detailHeight: Int = 0
    /**
     * Row slot where the focused row is aligned. The grid's window offset is selectionRow times
     * rowHeight pixels.
     */
    private var selectionRow: Int = 0
    private var detailFadeDuration: Int = 0
    private var detailToggleDuration: Int = 0
    private var detailPadding: Int = 0

    /**
     * Message code 1000 is posted to and removed from this handler by selectGenre, hide() and the
     * end of the fade-out. The time-indicator runnable also runs on it.
     */
    private val handler = GuideHandler(this)
    private val hideRunnable = RunnableDispatcher(this)
    /**
     * Registered with GenreRepository in show() and removed in hide(), so the timeline follows the
     * repository only while the guide is open.
     */
    private val timelineScroller = TimelineScroller()

    // Refreshes the time indicator on every full second while the guide is shown.
    private val timeIndicatorUpdater: Runnable = object : Runnable {
        override fun run() {
            updateTimeIndicator()
            val uptimeMillis = SystemClock.uptimeMillis()
            // Schedules the next run on the next whole second of uptime. For example, at uptime
            // 12,345 ms the next run is at 12,345 + 1,000 − 345 = 13,000 ms.
            handler.postAtTime(this, uptimeMillis + ONE_SECOND_MILLIS - uptimeMillis % ONE_SECOND_MILLIS)
        }
    }

    @SuppressLint("RestrictedApi")
    constructor(activity: Activity, onShow: Runnable?, onHide: Runnable?) {
        onShowRunnable = null
        onHideCallback = onHide
        this.context = activity

        // Resolve layout constants from XML resources.
        val res = activity.resources
        hourWidth = res.getDimensionPixelSize(R.dimen.program_guide_table_width_per_hour)
        // Shared with updateTimeIndicator, which converts clock time to pixels with the same
        // scale.
        TimelineScale.pixelsPerHour = hourWidth
        val point = Point()
        activity.windowManager.defaultDisplay.getSize(point)
        // Screen width minus the table margin and the header column, converted from pixels to
        // millis. For example, with 1920 − 48 − 240 = 1632 px and 544 px per hour, the result is
        // 1632 × 3,600,000 / 544 = 10,800,000 ms, which is three hours. The Long constant makes
        // the product Long before the division.
        timeOffsetMillisValue = ((point.x
                - res.getDimensionPixelOffset(R.dimen.program_guide_table_margin_start)
                - res.getDimensionPixelSize(R.dimen.program_guide_table_header_column_width)) * ONE_HOUR_MILLIS
                / hourWidth)
        rowHeight = res.getDimensionPixelSize(R.dimen.program_guide_table_item_row_height)
        detailHeight = res.getDimensionPixelSize(R.dimen.program_guide_table_detail_height)
        selectionRow = res.getInteger(R.integer.program_guide_selection_row)
        detailFadeDuration = res.getInteger(R.integer.program_guide_table_detail_fade_anim_duration)
        res.getInteger(R.integer.program_guide_show_duration)
        detailToggleDuration = res.getInteger(R.integer.program_guide_table_detail_toggle_anim_duration)
        detailPadding = res.getDimensionPixelOffset(R.dimen.program_guide_table_detail_padding)

        guideView = activity.findViewById<View>(R.id.program_guide)
        // Watches focus across the whole guide so that FocusWatcher can tell moves between the
        // side panel and the table.
        guideView.viewTreeObserver.addOnGlobalFocusChangeListener(FocusWatcher())

        val sidePanelAdapter = SidePanelAdapter(activity, this)
        this.sidePanel = guideView.findViewById<View>(R.id.program_guide_side_panel)
        sideGrid = guideView.findViewById<View>(R.id.program_guide_side_panel_grid_view) as VerticalGridView
        sideGrid.recycledViewPool.setMaxRecycledViews(R.layout.program_guide_side_panel_row, res.getInteger(R.integer.max_recycled_view_pool_epg_side_panel_row))
        sideGrid.setAdapter(sidePanelAdapter)
        sideGrid.setWindowAlignment(0)
        sideGrid.setWindowAlignmentOffset(res.getDimensionPixelOffset(R.dimen.program_guide_side_panel_alignment_y))
        sideGrid.setWindowAlignmentOffsetPercent(-1.0f)
        tableView = guideView.findViewById<View>(R.id.program_guide_table)

        timelineRow = tableView.findViewById<View>(R.id.time_row) as TimelineRow
        timelineAdapter = TimelineHeaderAdapter(res)
        timelineRow.recycledViewPool.setMaxRecycledViews(R.layout.program_guide_table_header_row_item, res.getInteger(R.integer.max_recycled_view_pool_epg_header_row_item))
        timelineRow.adapter = timelineAdapter
        val table = ProgramTableAdapter(activity, this)
        // Runs on every full data change of the table adapter, for example through refresh(). It
        // resets the detail state and reselects the row of the playing channel.
        val tableDataObserver = object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                // Stop detail animations and forget the selected row before rebuilding.
                showAnimator?.end()
                hideAnimator?.cancel()
                selectedRow = null
                suppressSelection = true
                val guide = this@ProgramGuide
                // Find the row matching the currently playing channel and select it.
                val channel = ChannelCatalog.getInstance().serverInfo
                val keys = GenreRepository.getInstance().visibleChannels
                // indexOf gives −1 when the playing channel is not in the visible list, and
                // coerceAtLeast turns that into the first row.
                val targetIndex = keys.indexOf(channel).coerceAtLeast(0)
                guide.programGrid.setSelectedPosition(targetIndex)
                guide.programGrid.lastFocusedView = null
                guide.programGrid.updateFocusTarget(null)
                // Reposition once the grid is about to draw.
                val grid = guide.programGrid
                // Registers the grid's own pre-draw listener so that it runs before the rebuilt
                // rows are next drawn.
                grid.viewTreeObserver.addOnPreDrawListener(grid.preDrawListener)
                suppressSelection = false
                // The number of rows may have changed, so the table height is worked out again.
                resizeTable(guide)
            }
        }
        table.registerAdapterDataObserver(tableDataObserver)
        programGrid = tableView.findViewById<View>(R.id.grid) as ProgramGrid
        programGrid.recycledViewPool.setMaxRecycledViews(R.layout.program_guide_table_row, res.getInteger(R.integer.max_recycled_view_pool_epg_table_row))
        programGrid.adapter = table
        programGrid.setChildFocusListener(this)
        // Handle channel row selection changes.
        programGrid.setOnChildSelectedListener(object : OnChildSelectedListener {
            override fun onChildSelected(parent: ViewGroup?, view: View?, position: Int, id: Long) {
                if (suppressSelection) {
                    suppressSelection = false
                    return
                }
                // A null view, or the row that is already selected, changes nothing.
                if (view == null || view === selectedRow) {
                    return
                }
                val prev = selectedRow
                // The animated path is taken only when the previous row is still bound to an
                // adapter position. Otherwise the detail areas are switched at once in the else
                // branch.
                if (prev != null && programGrid.getChildAdapterPosition(prev) != RecyclerView.NO_POSITION) {
                    showAnimator?.end()
                    hideAnimator?.cancel()
                    // Direction is 1 when the new row is at or above the old one. For example,
                    // with detailPadding 20 and a move upward, the old content slides to +20 while
                    // the new content comes in from −20.
                    val direction = if (prev.top >= view.top) 1 else -1
                    val oldDetail = prev.findViewById<View>(R.id.detail)
                    if (oldDetail != null && oldDetail.isShown) {
                        val content = oldDetail.findViewById<View>(R.id.detail_content_full)
                        val fadeOut = ObjectAnimator.ofPropertyValuesHolder(content, PropertyValuesHolder.ofFloat(View.ALPHA, oldDetail.alpha, 0f), PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, content.translationY, (detailPadding * direction).toFloat()))
                        fadeOut.startDelay = 0
                        fadeOut.duration = detailToggleDuration.toLong()
                        fadeOut.addListener(ViewResetListener(content))
                        // The collapse waits for the fade-out to finish, so the content is gone
                        // before the height starts shrinking to zero.
                        val collapse = ViewUtils.createHeightAnimator(oldDetail, oldDetail.layoutParams.height, 0)
                        collapse.startDelay = detailToggleDuration.toLong()
                        collapse.duration = detailFadeDuration.toLong()
                        collapse.addListener(ViewHideListener(content))
                        val set = AnimatorSet()
                        set.playTogether(fadeOut, collapse)
                        set.addListener(ShowDetailEndListener(this@ProgramGuide))
                        showAnimator = set
                        set.start()
                    }
                    val newDetail = view.findViewById<View>(R.id.detail)
                    if (newDetail != null) {
                        val content = newDetail.findViewById<View>(R.id.detail_content_full)
                        // The expand also waits one toggle duration, so in the sequence the new
                        // area opens only after the old content has faded. The new content then
                        // fades in.
                        val expand = ViewUtils.createHeightAnimator(newDetail, 0, detailHeight)
                        expand.startDelay = detailToggleDuration.toLong()
                        expand.duration = detailFadeDuration.toLong()
                        expand.addListener(ViewRevealListener(content))
                        val fadeIn = ObjectAnimator.ofPropertyValuesHolder(content, PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f), PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, (direction * -detailPadding).toFloat(), 0f))
                        fadeIn.duration = detailToggleDuration.toLong()
                        fadeIn.addListener(ViewResetListener(content))
                        val set = AnimatorSet()
                        set.playSequentially(expand, fadeIn)
                        set.addListener(HideDetailEndListener(this@ProgramGuide))
                        hideAnimator = set
                        set.start()
                    }
                } else {
                    // The instant path: the old detail area is hidden, and the new one is forced
                    // to full opacity, no offset and full height.
                    if (prev != null) {
                        prev.findViewById<View>(R.id.detail).visibility = View.GONE
                    }
                    val detail = view.findViewById<View>(R.id.detail)
                    detail.findViewById<View>(R.id.detail_content_full).alpha = 1f
                    detail.findViewById<View>(R.id.detail_content_full).translationY = 0f
                    val height = detailHeight
                    val layoutParams = detail.layoutParams
                    // Layout params are reassigned only when the height differs, because setting
                    // them requests a new layout.
                    if (height != layoutParams.height) {
                        layoutParams.height = height
                        detail.layoutParams = layoutParams
                    }
                    detail.visibility = View.VISIBLE
                    val row = view.findViewById<View>(R.id.row) as ProgramRow
                    // Posted rather than run now, so that it runs after the current selection pass
                    // has finished.
                    row.post(RowSnapRunnable(row, 0))
                }
                selectedRow = view
            }
        })
        programGrid.setFocusScrollStrategy(BaseGridView.FOCUS_SCROLL_ALIGNED)
        // Places the focused row selectionRow rows down from the top, with the item aligned by its
        // top edge. onChildSelectionChanged later changes both values depending on the direction
        // of travel.
        programGrid.setWindowAlignmentOffset(selectionRow * rowHeight)
        programGrid.setWindowAlignmentOffsetPercent(-1.0f)
        programGrid.setItemAlignmentOffset(0)
        programGrid.setItemAlignmentOffsetPercent(-1.0f)
        val scroller = object : RecyclerView.OnScrollListener() {
            // Every horizontal scroll of the timeline header is copied to each program row that is
            // currently attached, by the same dx, so the rows stay in line with the header. The
            // time indicator is moved as well.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                updateTimeIndicator()
                for (i in 0 until programGrid.childCount) {
                    val row = programGrid.getChildAt(i).findViewById<View>(R.id.row)
                    val programLane = row as ProgramRow
                    programLane.scrollBy(dx, 0)
                }
            }
        }
        timelineRow.addOnScrollListener(scroller)
        timeIndicator = tableView.findViewById<View>(R.id.current_time_indicator)

        // Build animator sets for show/hide transitions.
        sidePanelEnterFull = loadAnimatorSet(R.animator.program_guide_side_panel_enter_full, 0, R.animator.program_guide_table_enter_full)
        // After the full slide-in ends, the side panel accepts focus for its children again.
        // show() blocks that focus in full mode.
        sidePanelEnterFull.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                (sidePanel as ViewGroup).descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            }
        })
        sidePanelEnterPartial = loadAnimatorSet(R.animator.program_guide_side_panel_enter_partial, 0, R.animator.program_guide_table_enter_partial)
        sidePanelEnterPartial.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                // The grid is made visible and opaque before the partial entrance plays.
                sideGrid.visibility = View.VISIBLE
                sideGrid.alpha = 1.0f
            }
        })
        fullHideAnimator = loadAnimatorSet(R.animator.program_guide_side_panel_exit, 0, R.animator.program_guide_table_exit)
        fullHideAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Visibility goes to GONE only when the exit animation ends. isShowing() already
                // reports false as soon as the exit has started.
                guideView.visibility = View.GONE
            }
        })
        partialHideAnimator = loadAnimatorSet(R.animator.program_guide_side_panel_exit, 0, R.animator.program_guide_table_exit)
        partialHideAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                guideView.visibility = View.GONE
            }
        })
        // Used by FocusWatcher: hiding fades out the panel grid and moves the table from the
        // partial layout to the full one, and revealing does the reverse.
        sidePanelHideAnimator = loadAnimatorSet(R.animator.program_guide_side_panel_hide, R.animator.program_guide_side_panel_grid_fade_out, R.animator.program_guide_table_partial_to_full)
        sidePanelRevealAnimator = loadAnimatorSet(R.animator.program_guide_side_panel_reveal, R.animator.program_guide_side_panel_grid_fade_in, R.animator.program_guide_table_full_to_partial)
        tableFadeOutAnimator = AnimatorInflater.loadAnimator(activity, R.animator.program_guide_table_fade_out)
        tableFadeOutAnimator.setTarget(tableView)
        // When the table has faded out, the pending genre is applied and message 1000 is queued.
        tableFadeOutAnimator.addListener(object : ViewResetListener(tableView) {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                // If the guide was hidden while the fade was running, the filter is not applied.
                if (!isShowing()) {
                    return
                }
                val repo = GenreRepository.getInstance()
                repo.filterByGenre(genreId)
                // Scroll back to the base time without animating the timeline.
                if (GenreRepository.getInstance().visibleStartTime != baseTime) {
                    // layoutPending is saved, cleared and then restored around scrollTime. Any
                    // scrollToOffset that TimelineScroller issues during the call therefore gets
                    // false.
                    val lp = layoutPending
                    layoutPending = false
                    repo.scrollTime(baseTime - GenreRepository.getInstance().visibleStartTime)
                    layoutPending = lp
                }
                // Only one message 1000 is kept in the queue at a time.
                if (!handler.hasMessages(1000)) {
                    handler.sendEmptyMessage(1000)
                }
            }
        })
        tableFadeInAnimator = AnimatorInflater.loadAnimator(activity, R.animator.program_guide_table_fade_in)
        tableFadeInAnimator.setTarget(tableView)
        tableFadeInAnimator.addListener(ViewResetListener(tableView))
        preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        accessibilityManager = activity.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        // With accessibility enabled the guide opens in partial mode, and FocusWatcher never hides
        // the panel.
        partialGuideShown = accessibilityManager.isEnabled
    }

    /**
     * The exit animator is started before the fades are cancelled. A cancelled fade-out still runs
     * its end listener, which then sees isShowing() false and skips the filter.
     */
    fun hide() {
        if (!isShowing()) {
            return
        }
        // A show() that has not reached its first layout has its listener removed here, so its
        // slide-in and timer never start.
        if (layoutListener != null) {
            guideView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
            layoutListener = null
        }
        handler.removeCallbacks(hideRunnable)
        val repo = GenreRepository.getInstance()
        repo.setActive(false)
        repo.listeners.remove(timelineScroller)
        (if (isSidePanelHidden()) fullHideAnimator else partialHideAnimator).start()
        if (tableFadeOutAnimator.isRunning) {
            tableFadeOutAnimator.cancel()
        }
        if (tableFadeInAnimator.isRunning) {
            tableFadeInAnimator.cancel()
        }
        handler.removeMessages(1000)
        // A fade cut off midway could leave the table partly transparent, so its alpha is reset.
        tableView.alpha = 1.0f
        layoutPending = false
        handler.removeCallbacks(timeIndicatorUpdater)
        // Runs only when the guide was showing, because of the early return above.
        onHideCallback?.run()
    }

    private fun updateTimeIndicator() {
        val time = baseTime
        // Pixel distance from baseTime to the current time, with each term converted to an Int
        // separately. For example, at 544 px per hour and 45 minutes after baseTime, this gives
        // 408 px.
        val eventTime = (System.currentTimeMillis() * TimelineScale.pixelsPerHour / TimeUnit.HOURS.toMillis(1)).toInt() - (time * TimelineScale.pixelsPerHour / TimeUnit.HOURS.toMillis(1)).toInt()
        val indicatorX = eventTime - timelineRow.scrollOffset
        // The indicator is hidden when the scroll has moved the current time past the left edge.
        timeIndicator.visibility = if (indicatorX < 0) View.GONE else View.VISIBLE
        if (indicatorX < 0) {
            return
        }
        if (cachedIndicatorWidth == 0) {
            // The indicator is measured once with zero specs, and its width is kept for centring.
            timeIndicator.measure(0, 0)
            cachedIndicatorWidth = timeIndicator.measuredWidth
        }
        // Start padding centres the indicator on the current time. For example, x 408 with width
        // 20 gives padding 398.
        timeIndicator.setPaddingRelative(indicatorX - cachedIndicatorWidth / 2, 0, 0, 0)
    }

    fun show(onShown: Runnable) {
        // Also returns while an exit animation is running, because visibility only becomes GONE
        // when that animation ends.
        if (guideView.visibility == View.VISIBLE) {
            return
        }
        onShowRunnable?.run()
        SystemClock.elapsedRealtime()

        val epgRepo = GenreRepository.getInstance()
        epgRepo.setActive(true)

        // Align the start of the grid to a half hour.
        val origTime = System.currentTimeMillis()
        // The start is rounded down to a half hour after subtracting BASE_TIME_OFFSET. For
        // example, if now minus the offset is 10:47:30, startTime is 10:30:00.
        var origTimeMod = BASE_TIME_OFFSET
        val nowTime = origTime - origTimeMod
        origTimeMod = nowTime % HALF_HOUR_MILLIS
        val startTime = nowTime - origTimeMod
        baseTime = startTime
        // With the three-hour span from the example above, a 10:30 start gives an endTime of
        // 13:30.
        val endTime = baseTime + timeOffsetMillisValue
        epgRepo.startTime = startTime

        // Ensure endTime covers the full range before loading EPG data.
        if (endTime > epgRepo.endTime) {
            epgRepo.endTime = endTime
        }

        // Load EPG data and ensure each channel covers the full data range.
        EpgRepository.refresh()
        val channels = ChannelCatalog.getInstance().channels
        epgRepo.channels = channels
        epgRepo.genreId = "*"
        epgRepo.visibleChannels = channels
        epgRepo.programsByChannel.clear()
        for (channel in epgRepo.channels) {
            // A channel with a missing or null id, or one whose id cannot be read, gets null here
            // and is skipped.
            val channelId = try {
                if (!channel.isNull("id")) channel.getString("id") else null
            } catch (e: Exception) { null }
            if (channelId != null && !channelId.isEmpty()) {
                val entries = epgRepo.loadPrograms(channelId)
                epgRepo.programsByChannel.put(channelId, entries)
                if (entries.size != 0) {
                    // Track the latest known program end time.
                    val tail = entries[entries.size - 1]
                    // A last program ending at Long.MAX_VALUE counts as open-ended and does not
                    // extend the range.
                    if (epgRepo.endTime < tail.endTime && tail.endTime != Long.MAX_VALUE) {
                        epgRepo.endTime = tail.endTime
                    }
                }
            }
        }

        // Pad every channel so that its programs reach the end time.
        if (epgRepo.endTime > epgRepo.startTime) {
            for (channel in epgRepo.channels) {
                val channelId = try {
                    if (!channel.isNull("id")) channel.getString("id") else null
                } catch (e: Exception) { null }
                if (channelId != null && !channelId.isEmpty()) {
                    // The id was put into the map by the first loop, using the same channel list
                    // and the same way of reading the id, so the lookup finds it.
                    val entries = epgRepo.programsByChannel[channelId]!!
                    if (entries.isEmpty()) {
                        // No data for this channel; create a blank placeholder.
                        entries.add(GenreRepository.GuideProgram(channelId, epgRepo.startTime, epgRepo.endTime))
                    } else {
                        val tail = entries[entries.size - 1]
                        if (epgRepo.endTime <= tail.endTime) {
                            // The open-ended last program is replaced by a copy that ends at
                            // endTime. A last program that ends at or after endTime is otherwise
                            // left unchanged.
                            if (tail.endTime == Long.MAX_VALUE) {
                                // Cut an open-ended last program at the end time.
                                entries.removeAt(entries.size - 1)
                                entries.add(GenreRepository.GuideProgram(tail.channelId, tail.title, tail.startTime, epgRepo.endTime, tail.details))
                            }
                        } else {
                            // Add a blank program to cover beyond the last entry.
                            entries.add(GenreRepository.GuideProgram(channelId, tail.endTime, epgRepo.endTime))
                        }
                    }
                }
            }
        }

        epgRepo.updatePrograms()

        // Notify all listeners that data is ready.
        for (listener in epgRepo.programListeners) {
            listener.refresh()
        }
        epgRepo.finishUpdate()
        epgRepo.setTimeRange(startTime, endTime)

        // Keep the timeline scrolled with the repository.
        GenreRepository.getInstance().addListener(timelineScroller)

        // Select the group matching the current channel.
        genreId = "*"
        try {
            val catalog = ChannelCatalog.getInstance()
            val channelId = catalog.serverInfo.getString("id")
            val channel = catalog.channelsById.getJSONObject(channelId)
            // selectAll stays true when no group is saved or the saved group lacks the playing
            // channel. The selection then falls back to the channel's own group.
            var selectAll = true
            if (!selectedGroupId.isEmpty()) {
                val groups = catalog.groupMap[selectedGroupId] as ArrayList<JSONObject>
                // The "*hist" group is searched by id string. The other groups are checked with
                // contains on the channel object.
                if (selectedGroupId == "*hist") {
                    for (group in groups) {
                        if (group.getString("id") == channelId) {
                            selectAll = false
                            break
                        }
                    }
                } else if (groups.contains(channel)) {
                    selectAll = false
                }
            }
            if (selectAll) {
                selectedGroupId = channel.getString("groupId")
            }
            // A key that is not in groupKeys selects the first panel position.
            val genrePosition = catalog.groupKeys.indexOf(selectedGroupId).coerceAtLeast(0)
            sideGrid.setSelectedPosition(genrePosition)
            selectGenre(selectedGroupId)
        } catch (e: Exception) {
        }
        timelineAdapter.startTime = baseTime
        timelineAdapter.notifyDataSetChanged()
        // Scroll timeline to the start.
        val scrollerView = timelineRow.layoutManager!!
        scrollerView.scrollToPosition(0)

        // In full mode the side panel takes no focus while the guide opens.
        if (!partialGuideShown) {
            val container = sidePanel as ViewGroup
            container.descendantFocusability = 393216
        }
        guideView.visibility = View.VISIBLE
        updateTimeIndicator()
        // A one-shot listener: it removes itself on the first layout, because the guide height and
        // layout are needed by the animations and by resizeTable.
        layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                guideView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // HW layers for slide animations.
                tableView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                sideGrid.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                tableView.buildLayer()
                sideGrid.buildLayer()
                layoutListener = null
                // From here on, TimelineScroller passes true to scrollToOffset until hide() clears
                // the flag.
                layoutPending = true
                // Start the once-a-second time indicator updates.
                handler.postDelayed(timeIndicatorUpdater, ONE_SECOND_MILLIS)
                onShown.run()
                // Slide the guide in.
                (if (partialGuideShown) sidePanelEnterPartial else sidePanelEnterFull).start()
                resizeTable(this@ProgramGuide)
            }
        }
        guideView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    /** Redraws the rows, e.g. after a channel was played from the guide; the playing channel's row is selected again. */
    fun refresh() {
        programGrid.adapter?.notifyDataSetChanged()
    }

    fun saveSelectedGroup() {
        try {
            // An index outside groupKeys, such as an unset selection, throws. The exception is
            // caught and the previously saved group is kept.
            selectedGroupId = ChannelCatalog.getInstance().groupKeys[sideGrid.selectedPosition]
        } catch (e: Exception) {
        }
    }

    /**
     * Moving down aligns the new row by its bottom edge below the slot, allowing for the open
     * detail area; moving up aligns it by its top edge. For example, with selectionRow 2,
     * rowHeight 100 and detailHeight 150, moving down gives 450 px at 100 percent and moving up
     * gives 200 px at 0 percent. Equal tops change nothing.
     */
    override fun onChildSelectionChanged(oldFocus: View?, newFocus: View?) {
        if (oldFocus == null || newFocus == null) {
            return
        }
        if (oldFocus.top < newFocus.top) {
            programGrid.setWindowAlignmentOffset(selectionRow * rowHeight + rowHeight + detailHeight)
            programGrid.setItemAlignmentOffsetPercent(100f)
            return
        } else {
            if (oldFocus.top <= newFocus.top) {
                return
            }
            programGrid.setWindowAlignmentOffset(selectionRow * rowHeight)
            programGrid.setItemAlignmentOffsetPercent(0f)
            return
        }
    }

    /**
     * Passing 0 for sideGridAnimRes leaves out the grid animator. The animators in the returned
     * set all play together.
     */
    private fun loadAnimatorSet(sidePanelAnimRes: Int, sideGridAnimRes: Int, tableAnimRes: Int): Animator {
        val list = ArrayList<Animator>()
        val sidePanelAnim = AnimatorInflater.loadAnimator(context, sidePanelAnimRes)
        sidePanelAnim.setTarget(sidePanel)
        list.add(sidePanelAnim)
        if (sideGridAnimRes != 0) {
            val sideGridAnim = AnimatorInflater.loadAnimator(context, sideGridAnimRes)
            sideGridAnim.setTarget(sideGrid)
            sideGridAnim.addListener(ViewResetListener(sideGrid))
            list.add(sideGridAnim)
        }
        val tableAnim = AnimatorInflater.loadAnimator(context, tableAnimRes)
        tableAnim.setTarget(tableView)
        tableAnim.addListener(ViewResetListener(tableView))
        list.add(tableAnim)
        val set = AnimatorSet()
        set.playTogether(list)
        return set
    }

    fun isShowing(): Boolean {
        // Reports false as soon as an exit set has started, even though the view is still visible
        // during the exit.
        return guideView.visibility == View.VISIBLE && !fullHideAnimator.isStarted && !partialHideAnimator.isStarted
    }

    private fun isSidePanelHidden(): Boolean {
        // The panel counts as hidden while its hide animation runs, or whenever the table sits at
        // translation 0.
        return sidePanelHideAnimator.isStarted || tableView.translationX == 0.0f
    }

    /**
     * Three cases depend on timing. If the fade-out is still running, its end listener will apply
     * this.genreId, so only the delay of message 1000 is restarted. If message 1000 is still
     * pending after the fade, the filter is applied now and the message is delayed again.
     * Otherwise a new fade-out is started, after cancelling any fade-in that is running.
     */
    fun selectGenre(genreId: String) {
        if (this.genreId == genreId) {
            return
        }

        // Switch to the selected genre.
        this.genreId = genreId
        if (tableFadeOutAnimator.isStarted) {
            handler.removeMessages(1000)
            handler.sendEmptyMessageDelayed(1000, detailFadeDuration.toLong())
        } else if (handler.hasMessages(1000)) {
            GenreRepository.getInstance().filterByGenre(this.genreId)
            handler.removeMessages(1000)
            handler.sendEmptyMessageDelayed(1000, detailFadeDuration.toLong())
        } else {
            if (tableFadeInAnimator.isStarted) {
                tableFadeInAnimator.cancel()
            }
            tableFadeOutAnimator.start()
        }
    }

    private inner class FocusWatcher : ViewTreeObserver.OnGlobalFocusChangeListener {
        private val sidePanelRegion = 1
        private val tableRegion = 2

        /**
         * Walks up the parents of the view until it reaches the side panel or the program grid. It
         * returns 0 for null, for views outside both, or when the walk throws.
         */
        fun getRegion(v: View?): Int {
            if (v == null) {
                return 0
            }
            try {
                var parent: Any? = v
                while (parent is View) {
                    if (parent === sidePanel) {
                        return sidePanelRegion
                    }
                    if (parent === programGrid) {
                        return tableRegion
                    }
                    parent = parent.parent
                }
            } catch (e: Exception) {
            }
            return 0
        }

        override fun onGlobalFocusChanged(oldFocus: View?, newFocus: View?) {
            if (!isShowing()) {
                return
            }
            val oldRegion = getRegion(oldFocus)
            val newRegion = getRegion(newFocus)
            // Moving from the panel into the table hides the panel and stores partial mode as
            // false. This does not happen when accessibility is enabled.
            if (oldRegion == sidePanelRegion && newRegion == tableRegion) {
                if (!isSidePanelHidden() && !accessibilityManager.isEnabled) {
                    partialGuideShown = false
                    preferences.edit().putBoolean("show_guide_partial", partialGuideShown).apply()
                    sidePanelHideAnimator.start()
                }
            } else if (oldRegion == tableRegion && newRegion == sidePanelRegion && isSidePanelHidden()) {
                partialGuideShown = true
                preferences.edit().putBoolean("show_guide_partial", partialGuideShown).apply()
                sidePanelRevealAnimator.start()
            }
        }
    }

    private inner class TimelineScroller : GenreRepository.Listener() {
        override fun onUpdate() {
            val width = hourWidth.toLong()
            val repo = GenreRepository.getInstance()
            // Converts the repository's visible start into a pixel offset. For example, at 544 px
            // per hour, a visible start 30 minutes after startTime gives 272 px.
            val offset = width * (repo.visibleStartTime - repo.startTime) / ONE_HOUR_MILLIS
            timelineRow.scrollToOffset(offset.toInt(), layoutPending)
        }
    }

    companion object {
        private val ZERO = 0
        private val ONE_SECOND_MILLIS = TimeUnit.SECONDS.toMillis(1)
        private val ONE_HOUR_MILLIS = TimeUnit.HOURS.toMillis(1)
        private val HALF_HOUR_MILLIS = ONE_HOUR_MILLIS / 2
        private val BASE_TIME_OFFSET = GenreRepository.TIME_OFFSET

        // Lets the table wrap its content when all rows do not fit, else sizes it to the rows.
        private fun resizeTable(guide: ProgramGuide) {
            val resources = guide.context.resources
            val height = guide.guideView.height
            // Before the first layout the height is zero and nothing changes. This is why
            // onGlobalLayout calls this again after show().
            if (height > 0) {
                val marginStart = resources.getDimensionPixelOffset(R.dimen.program_guide_table_margin_start)
                val marginTop = resources.getDimensionPixelOffset(R.dimen.program_guide_table_margin_top)
                val marginBottom = resources.getDimensionPixelOffset(R.dimen.program_guide_table_margin_bottom)
                val headerAndDetail = resources.getDimensionPixelOffset(R.dimen.program_guide_table_header_row_height) + guide.detailHeight
                val rowHeight = guide.rowHeight
                // For example, 5 rows of 100 px plus a 50 px header, 150 px detail and 30 px
                // margins top and bottom give 760 px, which fits in a 1080 px guide. With 20 rows
                // the total is 2260 px, so the table wraps its content with no bottom padding.
                val tableHeight = guide.programGrid.adapter!!.itemCount * rowHeight + headerAndDetail + marginTop + marginBottom
                val layoutParams: ViewGroup.LayoutParams
                if (tableHeight > height) {
                    guide.tableView.setPaddingRelative(marginStart, marginTop, 0, 0)
                    layoutParams = guide.tableView.layoutParams
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                } else {
                    guide.tableView.setPaddingRelative(marginStart, marginTop, 0, marginBottom)
                    layoutParams = guide.tableView.layoutParams
                    layoutParams.height = tableHeight
                }
                guide.tableView.layoutParams = layoutParams
            }
        }
    }
}
