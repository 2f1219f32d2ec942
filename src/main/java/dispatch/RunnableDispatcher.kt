package dispatch

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View

import androidx.constraintlayout.helper.widget.Carousel
import androidx.core.widget.ContentLoadingProgressBar
import androidx.emoji2.text.j_2

import analytics.EventCall
import analytics.EventReporter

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

import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.StyledPlayerControlView
import com.google.android.exoplayer2.video.spherical.SphericalGLSurfaceView
import com.synedor.leanback.exoplayer.ui.SboxPlayerControlView

import java.util.Arrays

import media.StreamPeriod

import org.chromium.base.task.ChainedTasks
import org.chromium.base.task.TaskRunnerImpl

import playback.PlaybackCore

import epg.ProgramGuide
import programguide.ScheduleList

import signal.SignalHandler

import tracking.ChangeTracker
import tracking.DeferredCall

/**
 * Posted action; [tag] selects which step runs against [target].
 */
class RunnableDispatcher : Runnable {
    /**
     * Fixed at construction; each constructor pairs one target type with one tag, and run() casts
     * target by tag alone, so a mismatched pair would throw ClassCastException.
     */
    val tag: Int
    val target: Any

    constructor(carousel: Carousel) {
        tag = 0
        target = carousel
    }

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

    constructor(session: com.google.android.exoplayer2.drm.a_2) {
        tag = 18
        target = session
    }

    constructor(source: DashMediaSource) {
        tag = 20
        target = source
    }

    constructor(view: PlayerControlView) {
        tag = 22
        target = view
    }

    constructor(view: StyledPlayerControlView) {
        tag = 23
        target = view
    }

    constructor(view: SphericalGLSurfaceView) {
        tag = 24
        target = view
    }

    constructor(view: SboxPlayerControlView) {
        tag = 25
        target = view
    }

    constructor(handler: SignalHandler) {
        tag = 21
        target = handler
    }

    constructor(tasks: ChainedTasks) {
        tag = 26
        target = tasks
    }

    constructor(runner: TaskRunnerImpl) {
        tag = 27
        target = runner
    }

    constructor(guide: ProgramGuide) {
        tag = 6
        target = guide
    }

    constructor(page: ScheduleList.Page) {
        tag = 8
        target = page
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

    constructor(core: PlaybackCore) {
        tag = 16
        target = core
    }

    constructor(reporter: EventReporter) {
        tag = 17
        target = reporter
    }

    constructor(period: StreamPeriod) {
        tag = 19
        target = period
    }

    override fun run() {
        when (tag) {
            0 -> {
                val c = target as Carousel
                // The duration is applied before J() starts the transition, so the jump uses c.I
                // whichever branch is taken.
                c.v_3.setTransitionDuration(c.I)
                if (c.H < c.u) {
                    c.v_3.J(c.A, c.I)
                } else {
                    c.v_3.J(c.B, c.I)
                }
            }
            1 -> {
                val v = target as ContentLoadingProgressBar
                v.visibility = View.GONE
            }
            2 -> {
                target as j_2.b_2
                target.c()
            }
            3 -> {
                val m = target as ChangeTracker
                // Locks the tracker first, then its observedStates; other code holding both locks
                // must take them in the same order to avoid deadlock.
                synchronized(m) {
                    m.refreshPending = false
                    val states = m.observedStates
                    synchronized(states) {
                        // Clears every flag and marks the states for update while still inside
                        // both locks, so no reader sees cleared flags without needsUpdate set.
                        Arrays.fill(states.flags, false)
                        states.needsUpdate = true
                    }
                }
            }
            4 -> {
                val m = target as DeferredCall
                m.handler.handle(m.source, m.payload)
            }
            5 -> {
                val a = target as PlayerActivity
                // Resets the flag and hides the exit view together, so the view is never left
                // hidden while the flag is still set.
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
            8 -> {
                val h = target as ScheduleList.Page
                // The list must already be set; the scroll to selectedPosition happens before the
                // optional reveal animation starts.
                val v = h.list!!
                v.i0(h.selectedPosition)
                h.revealAnimator?.start()
            }
            9 -> {
                val l = target as LiveChannelFragment
                l.searchEdit.requestFocusFromTouch()
                // A synthetic tap: ACTION_DOWN then ACTION_UP, both at the view's far corner in
                // its own coordinates, e.g. (300f, 48f) for a 300x48 field. The down must be
                // dispatched before the up for the view to see a complete tap.
                l.searchEdit.dispatchTouchEvent(MotionEvent.obtain(
                    SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_DOWN,
                    l.searchEdit.width.toFloat(),
                    l.searchEdit.height.toFloat(),
                    0
                ))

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
                // Any exception, including a cast failure when the adapter is another type, is
                // swallowed and the refresh is skipped.
                try {
                    (m.mainList.adapter as MainMenuListAdapter).notifyDataSetChanged()
                } catch (t: Exception) {
                }
            }
            11 -> {
                val r = target as ProfileFragment
                try {
                    r.gridFragment!!.viewHolder!!.h.requestFocus()
                } catch (t: Exception) {
                }

            }
            12 -> {
                val g = target as RowBrowseFragment.ContentGridFragment
                // A null view holder throws before hideContent(), so content stays shown; a null
                // mainActivity or stepFragment leaves focus moved but content not hidden.
                try {
                    g.viewHolder!!.h.requestFocus()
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
                // Unlike tags 12 and 15, not guarded: an exception here propagates out of run().
                c.g.requestFocus()
            }
            15 -> {
                val c = target as TvArchiveFragment.ContentRowsFragment
                try {
                    c.g.requestFocus()
                    val main = SboxApplication.mainActivity!!.stepFragment!!
                    main.hideContent()
                } catch (t: Exception) {
                }
            }
            16 -> {
                target as PlaybackCore
                target.processPending()
            }
            17 -> {
                target as EventReporter
                val listener = target.currentEventInfo()
                val sink = target.listeners
                // The same key, 1036, indexes both the lastEvents cache and the queued call.
                val m = 1036
                target.lastEvents.put(m, listener)
                sink.enqueue(m, EventCall(listener, 1))
                // Queued calls are flushed before the listeners are released.
                sink.flush()
                target.listeners.release()
            }
            18 -> {
                target as com.google.android.exoplayer2.drm.a_2
                target.c(null)
            }
            19 -> {
                val src = target as StreamPeriod
                src.finishPreparation()
            }
            20 -> {
                val src = target as DashMediaSource
                src.G()
            }
            21 -> {
                val src = target as SignalHandler
                // The flag is set before handleSignal() runs, so the handler already sees it as
                // true.
                src.signalled = true
                src.handleSignal()
            }
            22 -> {
                val c = target as PlayerControlView
                c.m()
            }
            23 -> {
                val c = target as StyledPlayerControlView
                c.q()
            }
            24 -> {
                val c = target as SphericalGLSurfaceView
                val surface = c.m
                if (surface != null) {
                    // Listeners are told about the surface before it is released below.
                    for (l in c.f) {
                        l.b(surface)
                    }
                }
                val tester = c.l
                tester?.release()
                surface?.release()
                // Clearing both fields makes a repeated run skip the notification and both
                // releases.
                c.l = null
                c.m = null
            }
            25 -> {
                val c = target as SboxPlayerControlView
                c.refreshControls()
            }
            26 -> {
                ChainedTasks.a(target as ChainedTasks)
            }
            else -> {
                // Every tag not matched above lands here, but only the TaskRunnerImpl constructor
                // sets such a tag (27).
                target as TaskRunnerImpl
                target.runPreNativeTask()
            }

        }
    }
}
