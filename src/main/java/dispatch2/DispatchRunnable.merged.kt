// The branches of DispatchRunnable that R8 merged in from other libraries (constraintlayout, emoji2,
// ExoPlayer, Chromium and others): they reach those libraries' private members, can't compile, and no
// caller reaches them. Kept out of the build (build/excluded.txt); the app's branches stand in
// DispatchRunnable.kt.
package dispatch2

import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.media.MediaCodec
import android.net.Uri
import android.os.Looper
import android.text.Editable
import android.view.KeyEvent
import android.view.Surface
import android.view.View
import app.channels2.ChannelListAdapter
import app.dialog.SelectionDialog
import app.sbox.leanback.trezorx.PlayerActivity
import app.splash.LiveChannelFragment
import audio.AudioListener
import blocks.BlockRunner
import checks.Checks
import codec.CodecCallback
import com.google.android.exoplayer2.video.spherical.SphericalGLSurfaceView
import extract.SeekIndex
import fonts.FontResources
import java.util.Arrays
import kotlin.jvm.internal.Ref
import mediautil.NetworkWatcher
import mediautil.PlayerLog
import org.chromium.base.Callback
import org.chromium.base.UnownedUserData
import org.chromium.base.UnownedUserDataHost
import org.chromium.base.task.AsyncTask
import overlay.OverlaySource
import player.MediaTimeline
import player.MultiTimeline
import player.PlayerCore
import player.PlayerException
import player.PlayerWorker
import player.QueuedMessage
import player.TrackFormat
import playlist.PlaylistMonitor
import source.SourceListener
import source.StreamPeriod
import source.StreamSource
import video.FrameSize
import video.VideoListener

/** Runs one of several deferred tasks; [opcode] selects the task, [target] and [payload] hold its arguments. */
class DispatchRunnable : Runnable {
    val opcode: Int
    val target: Any?
    val payload: Any?

    override fun run() {
        when (opcode) {
            0 -> {
                // A tag key of -1 is skipped; otherwise every view gets the current nanoTime under
                // one key and has the other key cleared.
                val g = target as androidx.constraintlayout.motion.widget.c_2
                val h = payload as Array<View>
                if (g.p_3 != -1)
                {
                    for (view in h) view.setTag(g.p_3, System.nanoTime())
                }
                if (g.q != -1)
                {
                    for (i in h.indices) {
                        h[i].setTag(g.q, null)
                    }
                }
            }
            1 -> {
                val g = target as FontResources.TypefaceCallback
                val h = payload as Typeface
                g.onTypefaceReady(h)
            }
            4 -> {
                val g = target as PlayerCore
                val h = payload as PlayerWorker.PlaybackUpdate
                // The update is applied only once pendingAcks reaches zero; until then only the
                // discontinuity and play-when-ready reasons are kept.
                g.pendingAcks -= h.acks
                if (h.hasDiscontinuity) {
                    g.pendingDiscontinuityReason = h.discontinuityReason
                    g.pendingDiscontinuity = true
                }
                if (h.hasPlayWhenReadyReason) {
                    g.pendingPlayWhenReadyReason = h.playWhenReadyReason
                }
                val trackGroupArrayChanged: Boolean
                if (g.pendingAcks == 0) {
                    val timeline = h.state.timeline
                    // Going from a non-empty timeline to an empty one resets the masking index to
                    // -1 and its position to 0.
                    if (!g.playbackState.timeline.isEmpty() && timeline.isEmpty()) {
                        g.maskingWindowIndex = -1
                        g.maskingWindowPositionMs = 0
                    }
                    if (!timeline.isEmpty()) {
                        val resultTimelines = (timeline as MultiTimeline).parts
                        val resultTimelineList: List<MediaTimeline> = Arrays.asList(
                            *resultTimelines as Array<MediaTimeline>
                        )
                        // Needs exactly one timeline part per source holder, matched by index.
                        Checks.checkState(resultTimelineList.size == g.sourceHolders.size)
                        for (i in resultTimelineList.indices) {
                            g.sourceHolders[i].timeline = resultTimelineList[i]
                        }
                    }

                    // Work out the discontinuity position, if one is pending.
                    val positionDiscontinuityPositionMs: Long
                    if (g.pendingDiscontinuity) {
                        // Same period and same requested position means no reported discontinuity;
                        // this sentinel position then passes through.
                        if (h.state.periodId == g.playbackState.periodId && h.state.positionUs == g.playbackState.requestedPositionUs) {
                            positionDiscontinuityPositionMs = -9223372036854775807L
                            trackGroupArrayChanged = false
                        } else if (timeline.isEmpty() || h.state.periodId.isAd()) {
                            positionDiscontinuityPositionMs = h.state.positionUs
                            trackGroupArrayChanged = true
                        } else {
                            val periodInfo = h.state
                            positionDiscontinuityPositionMs =
                                g.periodToWindowPositionMs(timeline, periodInfo.periodId, periodInfo.positionUs)
                            trackGroupArrayChanged = true
                        }
                    } else {
                        positionDiscontinuityPositionMs = -9223372036854775807L
                        trackGroupArrayChanged = false
                    }
                    // Cleared before updatePlaybackState, so the next batch starts without a
                    // pending discontinuity.
                    g.pendingDiscontinuity = false
                    g.updatePlaybackState(h.state, 1, g.pendingPlayWhenReadyReason, false, trackGroupArrayChanged, g.pendingDiscontinuityReason, positionDiscontinuityPositionMs, -1)
                }
            }
            5 -> {
                val g = target as PlayerWorker
                val h = payload as QueuedMessage
                try {
                    g.deliverMessage(h)
                } catch (e: PlayerException) {
                    // The checked error is logged, then rethrown unchecked so it reaches the
                    // running thread.
                    PlayerLog.error("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", e)
                    throw RuntimeException(e)
                }
            }
            6 -> {
                val g = target as AudioListener.Dispatcher
                val h = payload as String
                g.listener.onDecoderReleased(h)
            }
            7 -> {
                val g = target as com.google.android.exoplayer2.drm.b_2.e_2
                val h = payload as TrackFormat
                if (g.`this$0`.p != 0 && !g.d) {
                    val playbackLooper: Looper = g.`this$0`.t
                    g.c = g.`this$0`.b(playbackLooper, g.b, h, false)
                    g.`this$0`.n.add(g)
                }
            }
            8 -> {
                val g = target as CodecCallback
                val h = payload as MediaCodec?
                synchronized(g.lock) {
                    if (!g.shutDown) {
                        // Every flush request decrements the count; only the last one to arrive
                        // flushes and restarts the codec, and going below zero is recorded as an
                        // error.
                        g.pendingFlushCount--
                        if (g.pendingFlushCount > 0) {
                            // Do nothing.
                        } else if (g.pendingFlushCount < 0) {
                            g.setInternalException(IllegalStateException())
                        } else {
                            g.flushInternal()
                            try {
                                // A null codec is flushed but not restarted.
                                h?.start()
                            } catch (e: IllegalStateException) {
                                g.setInternalException(e)
                            } catch (e: Exception) {
                                 g.setInternalException(IllegalStateException(e))
                            }
                        }
                    }
                }
            }
            10 -> {
                val g = target as StreamPeriod
                val h = payload as SeekIndex
                // With stream headers present an unseekable index is stored, but duration and
                // seekability below still come from h.
                g.seekIndex = if (g.streamHeaders == null) h else SeekIndex.Unseekable(-9223372036854775807L, 0)
                g.durationUs = h.durationUs()
                val contentLength = g.contentLength
                val durationUs = h.durationUs()
                // Live only when both the content length and the duration are unknown; this also
                // selects data type 7 rather than 1.
                g.isLive = contentLength == -1L && durationUs == -9223372036854775807L
                g.dataType = if (g.isLive) 7 else 1
                (g.listener as StreamSource).onSourceInfoRefreshed(
                    g.durationUs, h.isSeekable(),
                    g.isLive
                )
                // Loading starts only on the first refresh.
                if (!g.prepared) {
                    g.startLoading()
                }
            }
            11 -> {
                val g = target as OverlaySource.Handle
                val h = payload as SourceListener.Dispatcher
                throw NullPointerException()
            }
            12 -> {
                val self = target as PlaylistMonitor.Entry
                val soundUri = payload as Uri
                // Cleared first, so it is already false while loadPlaylist runs.
                self.loadPending = false
                self.loadPlaylist(soundUri)
            }
            13 -> {
                val g = target as NetworkWatcher
                val h = payload as NetworkWatcher.Listener
                // The type is read under the lock, but the listener is called outside it.
                val networkType = synchronized(g.lock) {
                    g.networkType
                }
                h.onNetworkTypeChanged(networkType)
            }
            14 -> {
                val g = target as VideoListener.Dispatcher
                val h = payload as FrameSize
                g.listener.onVideoSizeChanged(h)
            }
            15 -> {
                val g = target as VideoListener.Dispatcher
                val h = payload as String
                g.listener.onDecoderReleased(h)
            }
            16 -> {
                val g = target as VideoListener.Dispatcher
                val h = payload as Exception
                g.listener.onCodecError(h)
            }
            17 -> {
                val g = target as SphericalGLSurfaceView
                val h = payload as SurfaceTexture
                val oldSurfaceTexture = g.l
                val oldSurface = g.m
                // The new surface is stored and sent to every listener before the old pair is
                // released.
                val newSurface = Surface(h)
                g.l = h
                g.m = newSurface

                // Notify all listeners of the updated Surface.
                for (listener in g.f) {
                    listener.v(newSurface)
                }

                // Dispose of the old Surface and SurfaceTexture.
                if (oldSurfaceTexture != null) {
                    oldSurfaceTexture.release()
                }
                if (oldSurface != null) {
                    oldSurface.release()
                }
            }
            18 -> {
                val g = target as SelectionDialog
                val h = payload as Ref.IntRef
                g.selectItem(h.element)
            }
            19 -> {
                val g = target as BlockRunner
                val h = payload as Function0<*>
                g.running = true
                h.invoke()
                g.running = false
            }
            // Opcode 20 runs a callback with payload as its result.
            20 -> runCallback()
            21 -> UnownedUserDataHost.a(
                target as UnownedUserDataHost,
                payload as UnownedUserData
            )
            else -> {
                // Every opcode without its own case ends here, so target must then be an
                // AsyncTask.
                @Suppress("UNCHECKED_CAST")
                AsyncTask.b(target as AsyncTask<Any?>, payload)
            }
        }
    }


    constructor(transition: androidx.constraintlayout.motion.widget.c_2?, views: Array<View>?) {
        opcode = 0
        target = transition
        payload = views
    }


    constructor(callback: FontResources.TypefaceCallback?, typeface: Typeface?) {
        opcode = 1
        target = callback
        payload = typeface
    }

    constructor(reference: com.google.android.exoplayer2.drm.b_2.e_2?, format: TrackFormat?) {
        opcode = 7
        target = reference
        payload = format
    }

    constructor(view: SphericalGLSurfaceView?, surfaceTexture: SurfaceTexture?) {
        opcode = 17
        target = view
        payload = surfaceTexture
    }

    constructor(entry: PlaylistMonitor.Entry?, uri: Uri?) {
        opcode = 12
        target = entry
        payload = uri
    }

    constructor(dialog: SelectionDialog?, index: Ref.IntRef?) {
        opcode = 18
        target = dialog
        payload = index
    }

    constructor(runner: BlockRunner?, block: Function0<*>?) {
        opcode = 19
        target = runner
        payload = block
    }

    constructor(callback: Callback<*>?, result: Any?) {
        opcode = 20
        target = callback
        payload = result
    }

    constructor(host: UnownedUserDataHost?, data: UnownedUserData?) {
        opcode = 21
        target = host
        payload = data
    }

    /**
     * Opcode 22 has no case of its own and reaches the else branch.
     */
    constructor(task: AsyncTask<*>?, result: Any?) {
        opcode = 22
        target = task
        payload = result
    }

    constructor(callback: CodecCallback?, codec: MediaCodec?) {
        opcode = 8
        target = callback
        payload = codec
    }

    constructor(watcher: NetworkWatcher?, listener: NetworkWatcher.Listener?) {
        opcode = 13
        target = watcher
        payload = listener
    }

    /**
     * Three constructors share this target type and the payload's static type picks the opcode, so
     * a bare null payload needs a cast to compile.
     */
    constructor(dispatcher: VideoListener.Dispatcher?, error: Exception?) {
        opcode = 16
        target = dispatcher
        payload = error
    }

    constructor(dispatcher: VideoListener.Dispatcher?, decoderName: String?) {
        opcode = 15
        target = dispatcher
        payload = decoderName
    }

    constructor(dispatcher: VideoListener.Dispatcher?, size: FrameSize?) {
        opcode = 14
        target = dispatcher
        payload = size
    }

    /**
     * update is applied to player in run(); see opcode 4.
     */
    constructor(player: PlayerCore?, update: PlayerWorker.PlaybackUpdate?) {
        opcode = 4
        target = player
        payload = update
    }

    constructor(worker: PlayerWorker?, message: QueuedMessage?) {
        opcode = 5
        target = worker
        payload = message
    }

    constructor(dispatcher: AudioListener.Dispatcher?, decoderName: String?) {
        opcode = 6
        target = dispatcher
        payload = decoderName
    }

    constructor(period: StreamPeriod?, seekIndex: SeekIndex?) {
        opcode = 10
        target = period
        payload = seekIndex
    }

    private fun runCallback() {
        @Suppress("UNCHECKED_CAST")
        org.chromium.base.b_2.c(target as Callback<Any?>, payload)
    }

}
