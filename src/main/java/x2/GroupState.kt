package x2

import app.channels2.GroupAdapter

/**
 * Collects the measured text width of each group label. Once every label is measured, the spans
 * (columns of columnWidth each row item takes) are known and the adapter lays out its grid.
 */
class GroupState(private val adapter: GroupAdapter, count: Int) {
    @JvmField
    var columnWidth = 0
    private val widths = IntArray(count) { -1 }
    private var measured = 0

    fun isMeasuring(): Boolean = measured < widths.size

    fun getSpans(): IntArray {
        return IntArray(widths.size) { i ->
            if (columnWidth <= 0) 52 else Math.min(52, Math.max(1, (widths[i] + columnWidth - 1) / columnWidth))
        }
    }

    fun setWidth(position: Int, width: Int) {
        if (position < 0 || position >= widths.size || !isMeasuring()) return
        if (widths[position] < 0) measured++
        widths[position] = width
        if (!isMeasuring()) {
            adapter.setupLayoutManager()
            adapter.notifyDataSetChanged()
        }
    }
}
