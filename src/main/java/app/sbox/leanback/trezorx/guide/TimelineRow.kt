package app.sbox.leanback.trezorx.guide

import android.content.Context
import android.util.AttributeSet
import epg.TimelineHeaderAdapter
import epg.TimelineScale

/** The half-hour header of the guide; it reports how far it is scrolled and scrolls to an offset. */
class TimelineRow @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    TimelineGridView(context, attrs, defStyle) {

    /** Pixels of the timeline left of the view, read from the first laid-out cell. */
    val scrollOffset: Int
        get() {
            val child = getChildAt(0) ?: return 0
            val header = adapter as? TimelineHeaderAdapter ?: return 0
            val position = getChildAdapterPosition(child)
            if (position < 0) return 0
            val cellStart = header.startTime + position * TimelineHeaderAdapter.HALF_HOUR_MILLIS
            return TimelineScale.toPixels(cellStart) - TimelineScale.toPixels(header.startTime) - (child.left - paddingLeft)
        }

    /** Scrolls so that [offset] pixels of the timeline lie left of the view, smoothly if [smooth]. */
    fun scrollToOffset(offset: Int, smooth: Boolean) {
        val dx = offset - scrollOffset
        if (dx == 0) return
        if (smooth) smoothScrollBy(dx, 0) else scrollBy(dx, 0)
    }
}
