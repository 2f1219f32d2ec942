package app.sbox.leanback.trezorx.guide

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.sbox.leanback.trezorx.R
import epg.GenreRepository
import epg.TimeFormatter
import epg.TimelineScale
import epg.ViewInflater
import java.util.concurrent.TimeUnit

/**
 * The programmes of one channel in the guide, laid out on the time scale. Focus moving left or
 * right past the visible window shifts the repository's time range, which scrolls the timeline and
 * through it every row.
 */
class ProgramRow @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    TimelineGridView(context, attrs, defStyle) {

    var channelId: String = ""
        private set

    /** The detail area of this row's channel, filled with the focused programme. */
    var detailView: View? = null

    private val programs = ProgramListAdapter()

    init {
        adapter = programs
    }

    /** Shows the programmes of [channelId], scrolled to [scrollOffset] pixels of the timeline. */
    fun setChannel(channelId: String, scrollOffset: Int) {
        this.channelId = channelId
        programs.entries = GenreRepository.getInstance().getEntries(channelId)
        programs.notifyDataSetChanged()
        resetScroll(scrollOffset)
    }

    private fun resetScroll(scrollOffset: Int) {
        val repo = GenreRepository.getInstance()
        val time = repo.startTime + TimelineScale.toMillis(scrollOffset)
        val entries = programs.entries
        var position = entries.indexOfFirst { time < it.endMillis }
        if (position < 0) position = 0
        val entryStart = if (entries.isEmpty()) repo.startTime else entries[position].startMillis
        val offset = TimelineScale.toPixels(entryStart) - TimelineScale.toPixels(repo.startTime) - scrollOffset
        (layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, offset)
    }

    /** Fills the detail with the programme of [view]. */
    fun showDetail(view: ProgramItemView) {
        val detail = detailView ?: return
        val entry = view.entry ?: return
        val program = entry.program
        val title = detail.findViewById<TextView>(R.id.program_guide_detail_title)
        val time = detail.findViewById<TextView>(R.id.program_guide_detail_time)
        val description = detail.findViewById<TextView>(R.id.program_guide_detail_description)
        if (program == null) {
            title.setText(R.string.program_title_for_no_information)
            time.text = ""
            description.text = ""
            return
        }
        title.text = if (program.isNull("title")) "" else program.optString("title")
        time.text = TimeFormatter.format(program.optLong("startUtcMs", entry.startMillis)) + " - " +
                TimeFormatter.format(program.optLong("endUtcMs", entry.endMillis))
        description.text = if (program.isNull("desc")) "" else program.optString("desc")
    }

    /** Shows the programme on the air (else the first one) in the detail. */
    fun focusCurrentProgram() {
        var current: ProgramItemView? = null
        for (i in 0 until childCount) {
            val child = getChildAt(i) as? ProgramItemView ?: continue
            if (current == null || child.entry?.isCurrent() == true) current = child
            if (child.entry?.isCurrent() == true) break
        }
        if (current != null) showDetail(current)
    }

    override fun focusSearch(focused: View, direction: Int): View? {
        val entry = (focused as? ProgramItemView)?.entry ?: return super.focusSearch(focused, direction)
        val repo = GenreRepository.getInstance()
        val from = repo.visibleStartTime
        val to = repo.visibleEndTime
        if (direction == View.FOCUS_LEFT && entry.startMillis < from) {
            // The focused programme starts left of the window: show more of it first.
            repo.scrollTime(Math.max(-ONE_HOUR_MILLIS, entry.startMillis - from))
            return focused
        }
        if (direction == View.FOCUS_RIGHT && entry.endMillis > to + ONE_HOUR_MILLIS) {
            repo.scrollTime(ONE_HOUR_MILLIS)
            return focused
        }
        val target = super.focusSearch(focused, direction)
        val targetEntry = (target as? ProgramItemView)?.entry
        if (targetEntry == null || target.parent !== this) {
            if (direction == View.FOCUS_RIGHT && entry.endMillis != to && entry.endMillis > to) {
                // The last programme of the row: align its end with the window's end.
                repo.scrollTime(entry.endMillis - to)
                return focused
            }
            return target
        }
        if (direction == View.FOCUS_LEFT && targetEntry.startMillis < from && targetEntry.endMillis < from + HALF_HOUR_MILLIS) {
            repo.scrollTime(Math.max(-ONE_HOUR_MILLIS, targetEntry.startMillis - from))
        } else if (direction == View.FOCUS_RIGHT && targetEntry.startMillis > from + ONE_HOUR_MILLIS + HALF_HOUR_MILLIS) {
            repo.scrollTime(Math.min(ONE_HOUR_MILLIS, targetEntry.startMillis - from - ONE_HOUR_MILLIS))
        }
        return target
    }

    /** One cell per programme of the row's channel. */
    private class ProgramListAdapter : RecyclerView.Adapter<ProgramListAdapter.Holder>() {
        var entries: List<GenreRepository.Program> = emptyList()

        class Holder(view: View) : RecyclerView.ViewHolder(view)

        override fun getItemViewType(position: Int): Int = R.layout.program_guide_table_item

        override fun getItemCount(): Int = entries.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(ViewInflater.inflate(parent, "parent", viewType, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val repo = GenreRepository.getInstance()
            (holder.itemView as ProgramItemView).setValues(entries[position], repo.visibleStartTime, repo.visibleEndTime, repo.timelineWidth, "")
        }
    }

    companion object {
        private val ONE_HOUR_MILLIS = TimeUnit.HOURS.toMillis(1)
        private val HALF_HOUR_MILLIS = ONE_HOUR_MILLIS / 2
    }
}
