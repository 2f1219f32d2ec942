/*
 * Wraps one UI step for one of twelve screen objects in a Runnable that can be run later. Each
 * constructor stores its argument in target and sets tag to a distinct number. run switches on
 * tag, casts target back to that type and performs the step, such as hiding a view, moving focus
 * or refreshing controls. Both fields are fixed at construction, so an instance repeats the same
 * step every time it runs.
 */
package dispatch

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View

import androidx.core.widget.ContentLoadingProgressBar

import app.sbox.leanback.trezorx.PlayerActivity
import app.sbox.leanback.trezorx.SboxApplication
import app.sbox.leanback.trezorx.guide.ProgramRow
import app.sbox.leanback.trezorx.model.MainMenuListAdapter
import app.sbox.leanback.trezorx.ui.ProfileFragment
import app.sbox.leanback.trezorx.ui.RowBrowseFragment
import app.sbox.leanback.trezorx.ui.SubRowBrowseFragment
import app.sbox.leanback.trezorx.ui.TvArchiveFragment

import app.splash.LiveChannelFragment
import app.splash.LiveControlFragment
import app.splash.MainFragment

import com.synedor.leanback.exoplayer.ui.SboxPlayerControlView

import epg.ProgramGuide

/**
 * Posted action; [tag] selects which step runs against [target].
 */
class RunnableDispatcher : Runnable {
    /**
     * Set only by the constructors, and every value they set has a branch in run, so the cast in
     * that branch matches the stored object.
     */
    val tag: Int
    /**
     * Typed as Any so one field serves every constructor; run recovers the concrete type from tag.
     */
    val target: Any

    constructor(progressBar: ContentLoadingProgressBar) {
        tag = 1
        target = progressBar
    }

    constructor(activity: PlayerActivity) {
        tag = 5
        target = activity
    }

    constructor(row: ProgramRow) {
        tag = 7
        target = row
    }

    constructor(fragment: ProfileFragment) {
        tag = 11
        target = fragment
    }

    constructor(fragment: RowBrowseFragment.ContentGridFragment) {
        tag = 12
        target = fragment
    }

    constructor(fragment: SubRowBrowseFragment.ContentRowsFragment) {
        tag = 14
        target = fragment
    }

    constructor(fragment: TvArchiveFragment.ContentRowsFragment) {
        tag = 15
        target = fragment
    }

    constructor(view: SboxPlayerControlView) {
        tag = 25
        target = view
    }

    constructor(guide: ProgramGuide) {
        tag = 6
        target = guide
    }

    constructor(fragment: LiveChannelFragment) {
        tag = 9
        target = fragment
    }

    constructor(fragment: LiveControlFragment) {
        tag = 13
        target = fragment
    }

    constructor(fragment: MainFragment) {
        tag = 10
        target = fragment
    }

    /**
     * Branches 10, 11, 12 and 15 catch and ignore any exception, so a missing list, holder or
     * activity makes the step do nothing. All other branches let exceptions reach the caller.
     */
    override fun run() {
        when (tag) {
            1 -> {
                val v = target as ContentLoadingProgressBar
                v.visibility = View.GONE
            }
            5 -> {
                val a = target as PlayerActivity
                // Clears the flag and hides the exit view in the same step, so the two change
                // together.
                a.backPressedOnce = false
                a.mBackExitView.visibility = View.GONE
            }
            6 -> {
                val g = target as ProgramGuide
                g.hide()
            }
            7 -> {
                val p = target as ProgramRow
                p.requestFocus()
            }
            9 -> {
                val l = target as LiveChannelFragment
                l.searchEdit.requestFocusFromTouch()
                // Focuses the field, then sends a synthetic press at (width, height), which is the
                // field's bottom-right corner in its own coordinates. For example, a 300x48 field
                // is pressed at (300, 48).
                l.searchEdit.dispatchTouchEvent(MotionEvent.obtain(
                    SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_DOWN,
                    l.searchEdit.width.toFloat(),
                    l.searchEdit.height.toFloat(),
                    0
                ))

                // The matching ACTION_UP at the same point completes the tap begun by the
                // ACTION_DOWN above.
                l.searchEdit.dispatchTouchEvent(MotionEvent.obtain(
                    SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_UP,
                    l.searchEdit.width.toFloat(),
                    l.searchEdit.height.toFloat(),
                    0
                ))
            }
            10 -> {
                val m = target as MainFragment
                // A null adapter, or one that is not a MainMenuListAdapter, throws on the cast.
                // The catch leaves the list unrefreshed.
                try {
                    (m.mainList.adapter as MainMenuListAdapter).notifyDataSetChanged()
                } catch (t: Exception) {
                }
            }
            11 -> {
                val r = target as ProfileFragment
                try {
                    // Either !! throws when the grid fragment or its view holder is not set yet,
                    // and the catch turns that into no focus change.
                    r.gridFragment!!.viewHolder!!.gridView.requestFocus()
                } catch (t: Exception) {
                }

            }
            12 -> {
                val g = target as RowBrowseFragment.ContentGridFragment
                try {
                    g.viewHolder!!.gridView.requestFocus()
                    // Reached only if focusing the grid did not throw. A null main activity or
                    // step fragment skips hideContent without error.
                    val main = SboxApplication.mainActivity!!.stepFragment!!
                    main.hideContent()
                } catch (t: Exception) {
                }
            }
            13 -> {
                val l = target as LiveControlFragment
                l.hide()
            }
            14 -> {
                val c = target as SubRowBrowseFragment.ContentRowsFragment
                c.verticalGridView.requestFocus()
            }
            15 -> {
                val c = target as TvArchiveFragment.ContentRowsFragment
                try {
                    c.verticalGridView.requestFocus()
                    // Same order as branch 12: focus first, then hide the main step fragment's
                    // content only if nothing before it threw.
                    val main = SboxApplication.mainActivity!!.stepFragment!!
                    main.hideContent()
                } catch (t: Exception) {
                }
            }
            25 -> {
                val c = target as SboxPlayerControlView
                c.refreshControls()
            }

        }
    }
}
