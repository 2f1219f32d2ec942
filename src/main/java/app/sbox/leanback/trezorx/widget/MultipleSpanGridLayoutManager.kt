package app.sbox.leanback.trezorx.widget

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

/**
 * Grid whose item at position i takes spans[i] columns.
 */
class MultipleSpanGridLayoutManager(context: Context, spanCount: Int, private val spans: IntArray) :
    GridLayoutManager(context, spanCount) {
    init {
        spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (position in spans.indices) Math.min(spans[position], spanCount) else 1
            }
        }
    }
}
