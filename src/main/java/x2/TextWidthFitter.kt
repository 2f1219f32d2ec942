package x2

import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView

/**
 * Records the laid-out width of a group label (with its side margins) into the GroupState, once.
 */
class TextWidthFitter(private val view: TextView, private val state: GroupState, private val position: Int) :
    ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        val lp = view.layoutParams as? ViewGroup.MarginLayoutParams
        val margins = if (lp != null) lp.leftMargin + lp.rightMargin else 0
        state.setWidth(position, view.width + margins)
    }
}
