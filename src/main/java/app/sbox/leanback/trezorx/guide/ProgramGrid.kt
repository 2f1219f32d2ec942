package app.sbox.leanback.trezorx.guide

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import androidx.leanback.widget.VerticalGridView
import app.sbox.leanback.trezorx.R
import epg.GenreRepository

/**
 * The channel rows of the guide. Moving up or down keeps focus on the programme that overlaps the
 * horizontal range of the cells focused so far, and focus re-entering the grid goes back to the
 * cell that had it last.
 */
class ProgramGrid @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    VerticalGridView(context, attrs, defStyle) {

    interface ChildFocusListener {
        /** Called before focus moves from the row [oldFocus] to the row [newFocus]. */
        fun onChildSelectionChanged(oldFocus: View?, newFocus: View?)
    }

    private var childFocusListener: ChildFocusListener? = null
    var lastFocusedView: View? = null
    private var nextFocusByUpDown: View? = null
    private var focusRangeLeft = 0
    private var focusRangeRight = Int.MAX_VALUE
    private val tempRect = Rect()

    private val globalFocusListener = ViewTreeObserver.OnGlobalFocusChangeListener { _, newFocus ->
        // Focus moved by anything but UP/DOWN starts a new range.
        if (newFocus !== nextFocusByUpDown) updateFocusTarget(newFocus)
        nextFocusByUpDown = null
        if (newFocus != null && isDescendant(newFocus)) lastFocusedView = newFocus
    }

    /**
     * Runs once before the next draw after the rows were rebuilt: focus goes to the programme on the
     * air in the selected row, unless it is elsewhere in the guide (the side panel).
     */
    val preDrawListener: ViewTreeObserver.OnPreDrawListener = object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            viewTreeObserver.removeOnPreDrawListener(this)
            focusCurrentProgram()
            return true
        }
    }

    private fun focusCurrentProgram() {
        // A closed (or closing) guide takes no focus.
        if (!GenreRepository.getInstance().isActive()) return
        val focused = rootView.findFocus()
        if (focused != null && !isDescendant(focused) && isInGuide(focused)) return
        val rowView = findViewHolderForAdapterPosition(selectedPosition)?.itemView ?: return
        val row = rowView.findViewById<ProgramRow>(R.id.row) ?: return
        var target: View? = null
        for (i in 0 until row.childCount) {
            val cell = row.getChildAt(i) as? ProgramItemView ?: continue
            if (target == null) target = cell
            if (cell.entry?.isCurrent() == true) {
                target = cell
                break
            }
        }
        if (target != null && target.requestFocus()) updateFocusTarget(target)
    }

    private fun isInGuide(view: View): Boolean {
        var p: Any? = view
        while (p is View) {
            if (p.id == R.id.program_guide) return true
            p = p.parent
        }
        return false
    }

    fun setChildFocusListener(listener: ChildFocusListener?) {
        childFocusListener = listener
    }

    /** Starts the up/down focus range at [focus], or at the whole width when it is null. */
    fun updateFocusTarget(focus: View?) {
        nextFocusByUpDown = null
        focusRangeLeft = 0
        focusRangeRight = Int.MAX_VALUE
        if (focus != null && isDescendant(focus) && focus.getGlobalVisibleRect(tempRect)) {
            focusRangeLeft = tempRect.left
            focusRangeRight = tempRect.right
        }
    }

    private fun isDescendant(view: View): Boolean {
        var p: Any? = view
        while (p is View) {
            if (p === this) return true
            p = p.parent
        }
        return false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnGlobalFocusChangeListener(globalFocusListener)
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnGlobalFocusChangeListener(globalFocusListener)
        super.onDetachedFromWindow()
    }

    override fun requestChildFocus(child: View?, focused: View?) {
        childFocusListener?.onChildSelectionChanged(focusedChild, child)
        super.requestChildFocus(child, focused)
    }

    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        val last = lastFocusedView
        if (last != null && last.isShown && last.requestFocus()) return true
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
    }

    override fun focusSearch(focused: View?, direction: Int): View? {
        nextFocusByUpDown = null
        if (focused == null || !isDescendant(focused) || (direction != View.FOCUS_UP && direction != View.FOCUS_DOWN)) {
            return super.focusSearch(focused, direction)
        }
        // Narrow the range to the part shared with the focused cell.
        if (focused.getGlobalVisibleRect(tempRect)) {
            if (tempRect.left > focusRangeRight || tempRect.right < focusRangeLeft) {
                focusRangeLeft = tempRect.left
                focusRangeRight = tempRect.right
            } else {
                focusRangeLeft = Math.max(focusRangeLeft, tempRect.left)
                focusRangeRight = Math.min(focusRangeRight, tempRect.right)
            }
        }
        val row = findContainingRow(focused) ?: return super.focusSearch(focused, direction)
        val index = indexOfChild(row)
        val next = if (direction == View.FOCUS_UP) index - 1 else index + 1
        if (next < 0 || next >= childCount) return super.focusSearch(focused, direction)
        val target = findProgramIn(getChildAt(next)) ?: return super.focusSearch(focused, direction)
        nextFocusByUpDown = target
        return target
    }

    private fun findContainingRow(view: View): View? {
        var v: View = view
        while (true) {
            val parent = v.parent as? View ?: return null
            if (parent === this) return v
            v = parent
        }
    }

    /** The cell of [rowView] that overlaps the focus range most, else the one nearest to it. */
    private fun findProgramIn(rowView: View): View? {
        val row = rowView.findViewById<ProgramRow>(R.id.row) ?: return null
        var best: View? = null
        var bestOverlap = Int.MIN_VALUE
        for (i in 0 until row.childCount) {
            val cell = row.getChildAt(i)
            if (!cell.isFocusable || !cell.getGlobalVisibleRect(tempRect)) continue
            val overlap = Math.min(tempRect.right, focusRangeRight) - Math.max(tempRect.left, focusRangeLeft)
            if (overlap > bestOverlap) {
                bestOverlap = overlap
                best = cell
            }
        }
        return best
    }
}
