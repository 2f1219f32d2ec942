// The branches of RunnableDispatcher that R8 merged in from other libraries (constraintlayout, emoji2,
// ExoPlayer, Chromium and others): they reach those libraries' private members, can't compile, and no
// caller reaches them. Kept out of the build (build/excluded.txt); the app's branches stand in
// RunnableDispatcher.kt.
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


    constructor(page: ScheduleList.Page) {
        tag = 8
        target = page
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
            8 -> {
                val h = target as ScheduleList.Page
                // The list must already be set; the scroll to selectedPosition happens before the
                // optional reveal animation starts.
                val v = h.list!!
                v.i0(h.selectedPosition)
                h.revealAnimator?.start()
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
