/*
 * Plays a single video, a playlist or live TV channels with ExoPlayer on a leanback screen. It
 * picks the network stack from the URL scheme and recovers from errors by reloading or moving
 * through the playlist. Every load goes through loadContents, which checks playability, files a
 * play event, stores playContents and launches a job that ends in restartPlayback; restartPlayback
 * rebuilds the player, calls createSource for a scheme-specific MediaSource and seeks to saved
 * progress. Player callbacks then drive isReady, rebuffer counts, error text and what happens when
 * a stream ends. The flags isLive, isTvMode and usePlaylist, set in onCreate, switchContents and
 * startLiveTv, decide how keys, back presses, errors and stream ends are handled, while a
 * main-thread StatsUpdater repaints the debug overlay each second as long as the activity is
 * resumed.
 */
package app.sbox.leanback.trezorx

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.leanback.widget.BaseCardView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.addons.BaseAddon
import app.vod.xtream.RecentContents
import app.sbox.leanback.trezorx.ui.TvArchiveFragment
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.ext.cronet.CronetDataSource
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.CaptionStyleCompat
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultAllocator
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.TransferListener
import com.google.android.exoplayer2.util.DebugTextViewHelper
import com.synedor.app.goblin.GoblinDataSource
import com.synedor.app.goblin.LoopbackDataSource
import com.synedor.app.goblin.RnetDataSource
import com.synedor.goblin.Goblin
import com.synedor.leanback.cards.presenters.SboxPosterCardPresenter
import com.synedor.leanback.exoplayer.ui.SboxPlayerView
import com.synedor.leanback.utils.SboxNative
import app.channels.ContentsManager
import app.channels.ChannelCatalog
import app.channels.GoblinManager
import app.channels.PlayDataManager
import app.channels.PlaybackSession
import app.channels.PlaylistController
import app.dialog.MessageDialogFragment
import app.dialog.PinCodeDialogFragment
import epg.ProgramGuide
import java.io.IOException
import java.net.URL
import java.net.URLDecoder
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.regex.Pattern
import handlers.ClickHandler
import handlers.DismissHandler
import handlers.NoOpRunnable
import handlers.PeerStateUpdater
import handlers.PlaybackStarter
import handlers.JsonObjectsKt.jsonOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.splash.LiveControlFragment
import app.splash.LiveChannelFragment
import app.splash.NumInputFragment
import network.NetworkClient
import org.chromium.net.ExperimentalCronetEngine
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import peer.PeerServer
import speed.SpeedTracker
import app.resources.AppResources

/**
 * Serves as the ExoPlayer Player.Listener for state and error callbacks and as the
 * PlaylistController listener through showItem, showEmpty and hideItem, so the shared playlist
 * starts loads and triggers progress saving by calling back into this activity.
 */
class PlayerActivity : FragmentActivity(), Player.Listener, PlaylistController.PlaylistListener {

    /**
     * Holds the viewModelScope and the current load job. It is constructed directly rather than
     * through a ViewModelProvider, and nothing in this class clears its scope, so a job ends when
     * it completes or when cancelJob or loadContents cancels it.
     */
    inner class JobHolder : ViewModel() {
        var mJob: Job? = null

        /**
         * Cancels the running load job if one exists; onBackPressed and releasePlayer call it so a
         * pending load cannot reach restartPlayback once the player is gone.
         */
        fun cancelJob() {
            mJob?.cancel()
        }
    }

    /**
     * The single instance, goblinListener, is attached to each loopback or rnet data source. State
     * events are handed to PeerStateUpdater through runOnUiThread, so the update runs on the main
     * thread whichever thread reports it. createSource blanks peerName and peerLocation before
     * attaching it to a new rnet source.
     */
    inner class PeerListener : GoblinDataSource.Listener {
        @JvmField var peerName = ""
        @JvmField var peerLocation = ""

        override fun onStateChanged(state: Goblin.EventId, message: String) {
            runOnUiThread(PeerStateUpdater(state, message, this@PlayerActivity, this))
        }
    }

    @JvmField val TAG = "PlayerActivity"

    /**
     * Used as a stack: dispatchKeyEvent offers each key only to the last element, so the most
     * recently added overlay, such as the number input pushed on a digit press, sees keys first.
     * hideTvArchive shows how a fragment takes itself off again.
     */
    @JvmField val keyListeners = ArrayList<View.OnKeyListener>()
    val jobHolder = JobHolder()

    lateinit var playerView: SboxPlayerView
    /**
     * Null before the first restartPlayback and after every release; most uses dereference it with
     * !! inside a try, so with no player those steps silently do nothing.
     */
    @JvmField var player: ExoPlayer? = null
    /**
     * The contents now playing. loadContents assigns it, and createSource, both error handlers,
     * buildScreenInfo and reportPlayProgress read fields such as type, name, id and url from it.
     */
    var playContents: JSONObject? = null
    lateinit var mBusyView: FrameLayout
    var playerFragment: LiveChannelFragment? = null
    var liveControlFragment: LiveControlFragment? = null
    var tvArchiveFragment: TvArchiveFragment? = null
    var numInputFragment: NumInputFragment? = null

    lateinit var mBackExitView: View
    lateinit var mNotiView: View
    lateinit var notiLabel: TextView
    var notiJob: Job? = null
    lateinit var debugRootView: View
    lateinit var debugTextView: TextView
    lateinit var debugTextView2: TextView
    lateinit var debugTextView3: TextView
    lateinit var debugTextView4: TextView
    lateinit var serverTextView: TextView
    lateinit var errCodeView: TextView
    var statsHelper: DebugTextViewHelper? = null
    /**
     * Captured from debugTextView3 in onCreate, so the loopback and rnet branches of createSource
     * can put the label colour back after StatsUpdater recolours it.
     */
    var defaultTextColor: Int? = 0
    @JvmField var epgHelper: ProgramGuide? = null
    /**
     * Startup timing for peer playback: createSource puts startMs, the first ready state reports
     * the elapsed time through statLog together with the chId, dsn and hpt entries, and the object
     * is then emptied. A matching peer load error before ready also empties it, so no startup time
     * is reported for that attempt.
     */
    var playReportLogInfo = JSONObject()
    /**
     * Set when items come from PlaylistController; errors and stream ends then move through the
     * playlist instead of closing the activity.
     */
    var usePlaylist = false
    /**
     * Live channel mode: keys open the channel panel, EPG, control panel and number input, errors
     * reload the same contents, and loadContents stores each channel as the catalog's serverInfo.
     */
    @JvmField var isLive = false
    /**
     * TV mode loops the stream with repeat-all, starts playback on a shorter buffer, ignores media
     * transport keys and wraps an exhausted playlist back to its first item.
     */
    @JvmField var isTvMode = false
    /**
     * False from each load until the first ready state; it gates the rebuffer count, the startup
     * report, progress saving and several end-of-stream branches.
     */
    var isReady = false
    /**
     * The first back press only shows a hint for three seconds; a second press inside that window
     * leaves the player.
     */
    var backPressedOnce = false
    /**
     * Only the loopback and rnet branches of createSource set it; while it is set, StatsUpdater
     * and the buffering and ready handlers read rates from its stats instead of from the transfer
     * listener.
     */
    var goblinSource: GoblinDataSource? = null
    /**
     * Passed to every ProgramGuide constructor and show call here.
     */
    val epgRunnable: Runnable = NoOpRunnable.INSTANCE
    @JvmField var bufferRetries = 0
    /**
     * Digits typed on key up, gathered in dispatchKeyEvent and compared with the hidden sequences;
     * any other key up empties it.
     */
    var keyBuffer = ""
    var rnet3Enabled = false
    /**
     * bytesReceived and avgBytes are written by the SpeedTracker callback in bytes per second and
     * reset on every load; bufferingCount counts rebuffers after the first ready state.
     */
    var bytesReceived = 0L
    var avgBytes = 0.0
    var bufferingCount = 0L
    /**
     * Engine and executor of the most recent peer or http3 source; releaseCronet shuts both down
     * before the next source is built and in onDestroy.
     */
    private var activeCronetEngine: ExperimentalCronetEngine? = null
    private var activeCronetExecutor: ExecutorService? = null

    /**
     * Passed to the OkHttp and Cronet data source factories, so every transferred chunk goes
     * through onBytesTransferred, which turns byte counts into the rates StatsUpdater prints.
     */
    val bandwidthMeter: TransferListener = object : TransferListener {
        // The callback keeps only the latest window rate and the running average; StatsUpdater
        // reads them on its next tick.
        val speedTracker = SpeedTracker(object : SpeedTracker.Callback {
            override fun onSpeed(bytesPerSecond: Long, averageBytesPerSecond: Double) {
                bytesReceived = bytesPerSecond
                avgBytes = averageBytesPerSecond
            }
        })

        // The first non-empty chunk starts both the window clock and the overall clock, so
        // zero-length reads before any data add no time, and a length of -1 is skipped entirely.
        override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
            val tracker = speedTracker
            val bytes = bytesTransferred.toLong()
            if (bytes != -1L) {
                if (tracker.totalBytes == 0L) {
                    if (bytes == 0L) {
                        return
                    }
                    tracker.windowStartMs = System.currentTimeMillis()
                    tracker.startMs = System.currentTimeMillis()
                }
                tracker.totalBytes += bytes
                tracker.windowBytes += bytes
                val now = System.currentTimeMillis()
                val elapsed = now - tracker.windowStartMs
                // Report once per second: current window rate and average since the first byte
                if (elapsed >= 1000L) {
                    // For example 300,000 bytes in a 1,500 ms window gives 300000 / 1.5 = 200,000
                    // bytes per second, while 900,000 bytes over 3 s since the first byte gives an
                    // average of 300,000.
                    val speed = tracker.windowBytes / (elapsed / 1000.0)
                    val average = tracker.totalBytes / ((now - tracker.startMs) / 1000.0)
                    tracker.callback.onSpeed(speed.toLong(), average)
                    tracker.windowBytes = 0L
                    tracker.windowStartMs = now
                }
            }
        }

        override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}

        override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}

        override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
    }

    /**
     * Status text printed above the rate line in the debug overlay; the rnet branch of
     * createSource sets it while the URL is resolved.
     */
    @JvmField var resolvingMessage = ""
    /**
     * The last player or load error, shown by StatsUpdater in debugTextView4; cleared at each load
     * and at the ready state.
     */
    var errorMessage = ""
    /**
     * Code pulled from the last load error by extractErrorCode; PlayerListener also writes it to
     * errCodeView when it is not empty.
     */
    var loadErrorMessage = ""
    /**
     * Runs statsUpdater on the main thread, which is why StatsUpdater may write the debug views
     * directly.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    @JvmField val statsUpdater = StatsUpdater()

    /**
     * run() repaints and then posts itself again 1000 ms later; onResume starts the cycle and
     * onPause removes it, so the overlay only refreshes while the activity is resumed.
     */
    inner class StatsUpdater : Runnable {
        // Uses the goblin source's own stats when there is one and otherwise the rates from
        // bandwidthMeter. Rates are divided by 1024 for KB/s, so an rxRate of 51,200 bytes per
        // second prints as "50.00"; loss, drop and bandwidth are printed as given.
        fun update() {
            val source = goblinSource
            if (source != null) {
                val stats = source.getStats()
                val rx = stats.rxRate / 1024.0
                val avg = stats.avgRate / 1024.0
                val text = "Rx: " + String.format("%.2f", rx) +
                        " (avg: " + String.format("%.2f", avg) +
                        ") KB/s, loss=" + String.format("%.2f", stats.loss) +
                        "%, totalLoss=" + String.format("%.2f", stats.totalLoss) +
                        "%, drop=" + String.format("%.2f", stats.drop) +
                        "%, totalDrop=" + String.format("%.2f", stats.totalDrop) +
                        "%, bandwidth=" + String.format("%.2f", stats.bandwidth) + " Mb/s"
                debugTextView3.text =
                    (if (resolvingMessage.isNotEmpty()) resolvingMessage + "\n(" + text + ")" else text) +
                            "\nBuffering count: " + bufferingCount
            } else {
                val avgRate = avgBytes
                // avgBytes stays zero after a load until the tracker first reports, so the line is
                // left empty rather than showing zeros.
                if (avgRate != 0.0) {
                    val rx = bytesReceived / 1024.0
                    val text = "Rx: " + String.format("%.2f", rx) +
                            " (avg: " + String.format("%.2f", avgRate / 1024.0) + ") KB/s"
                    val prefix = if (resolvingMessage.isNotEmpty()) {
                        resolvingMessage + "\n(" + text + ")\nBuffering: "
                    } else {
                        text + "\nBuffering: "
                    }
                    debugTextView3.text = prefix + player?.bufferedPercentage + "%, Buffering count: " + bufferingCount
                    debugTextView3.setTextColor(-16711936)
                    debugTextView3.visibility = View.VISIBLE
                } else {
                    debugTextView3.text = ""
                }
            }

            // The error row hides whenever errorMessage is empty, so clearing errorMessage also
            // hides it on the next tick.
            if (errorMessage.isNotEmpty()) {
                debugTextView4.text = errorMessage
                debugTextView4.visibility = View.VISIBLE
            } else {
                debugTextView4.text = ""
                debugTextView4.visibility = View.GONE
            }

            // Shows the local peer server's status only while it is serving; a channel whose name
            // cannot be read leaves a single space in the label.
            val servingInfo = PeerServer.getServingInfo().takeIf { it.isServing }
            if (servingInfo == null) {
                serverTextView.visibility = View.GONE
            } else {
                serverTextView.visibility = View.VISIBLE
                var channelName = " "
                try {
                    channelName = "[ " + servingInfo.channel.getString("name") + " ] "
                } catch (e: Exception) {}
                serverTextView.text = "Serving " + channelName + "channel> peers: " + servingInfo.peerCount +
                        '\n' + servingInfo.status
            }
        }

        // Posting again from inside run keeps exactly one pending callback per cycle, which is the
        // one onPause removes.
        override fun run() {
            update()
            mainHandler.postDelayed(this, 1000L)
        }
    }

    /**
     * One listener reused for every source; createSource detaches it from the old source before
     * closing that source.
     */
    val goblinListener = PeerListener()
    /**
     * The watchDog "watching" entry as it stood when the activity was created; onDestroy hands it
     * back to setWatching after buildScreenInfo replaced it during playback.
     */
    var watchingInfo = JSONObject()

    /**
     * Turns an error message into a short code for errCodeView, or "" when none is found. Checks
     * in order: a socket timeout gives "1001"; else the digits after "Response code:", so
     * "Response code: 403" gives "403"; else digits in parentheses before "code", so "(404) code"
     * gives "404". The message is lowercased first, which the case-insensitive checks tolerate.
     */
    fun extractErrorCode(activity: PlayerActivity, message: String): String {
        val lowerErrorMessage = message.lowercase(Locale.ROOT)
        val responseCodePattern = Pattern.compile("Response\\s*code:\\s*(\\d+)", Pattern.CASE_INSENSITIVE)
        val parenthesizedCodePattern = Pattern.compile("\\((\\d+)\\)\\s*code")

        if (lowerErrorMessage.contains("SocketTimeout", ignoreCase = true)) {
            return "1001"
        }
        val responseMatcher = responseCodePattern.matcher(lowerErrorMessage)
        if (responseMatcher.find()) {
            try {
                // Both patterns have one group, so groupCount() selects the captured digits.
                return responseMatcher.group(responseMatcher.groupCount())!!
            } catch (e: Exception) {}
        }
        val parenthesizedMatcher = parenthesizedCodePattern.matcher(lowerErrorMessage)
        if (parenthesizedMatcher.find()) {
            try {
                return parenthesizedMatcher.group(parenthesizedMatcher.groupCount())!!
            } catch (e: Exception) {}
        }
        return ""
    }

    /**
     * Starts playback of contents. With isFullReload the old player is released and initPlayer
     * builds a new one, which createSource needs because its loopback branch uses player. Without
     * it the existing player only drops its items. Live contents go to the PIN gate with a
     * PlaybackStarter and this call returns before preparing; if the gate throws, playback goes
     * ahead directly. Any failure while building or preparing the source shows the generic
     * play-failure message.
     */
    fun restartPlayback(contents: JSONObject, isFullReload: Boolean = true) {
        if (isFullReload) {
            try {
                // The listener is removed first so the old player's final callbacks cannot reach
                // the error and end-of-stream handlers; statsHelper is stopped because it was
                // bound to the released player.
                player?.let { pyr ->
                    pyr.removeListener(this)
                    pyr.stop()
                    pyr.clearMediaItems()
                    pyr.release()

                    player = null
                    statsHelper?.stop()
                    statsHelper = null
                }
            } catch (e: Exception) {}

            initPlayer()
            playerView.setCustomErrorMessage(null)
            playerView.setShutterBackgroundColor(-16777216)
        } else {
            // Without a full reload the current player is kept, so one must already exist; with
            // none, the catch skips this step.
            try { player!!.clearMediaItems() } catch (e: Exception) {}
        }

        if (isLive) {
            try {
                PinCodeDialogFragment.PinCodeGate.requestForContents(
                    supportFragmentManager,
                    PlaybackStarter(this, contents),
                    ChannelCatalog.getInstance().serverInfo
                )
                return
            } catch (e: Exception) {}
        }

        // The controller is hidden so the new item starts without the transport overlay on screen.
        if (playerView.isControllerVisible()) {
            playerView.hideController()
        }

        try {
            val source = createSource(contents)
            // Prepares with the position reset and the state kept, so the stream starts at its
            // default position unless the resume seek below moves it.
            player!!.prepare(source, true, false)

            try {
                // Resumes saved progress: p and d are seconds, and the seek only happens below 97
                // % watched. For p = 1,200 and d = 3,600 the ratio is 0.33 and playback seeks to
                // 1,200,000 ms; for p = 3,550 it is 0.986 and the stream starts over. With d = 0
                // the ratio is infinite or NaN, the test fails and there is no seek; a missing
                // record throws and is ignored.
                val playData = PlayDataManager.instance.resolvePlayData(playContents!!, false)
                if (playData.getLong("p").toDouble() / playData.getLong("d") < 0.97f) {
                    player!!.seekTo(playData.getLong("p") * 1000L)
                }
            } catch (e: Exception) {}

            // This runs after createSource, so it overrides the repeat mode the loopback branch
            // sets.
            if (isTvMode) {
                player!!.setRepeatMode(Player.REPEAT_MODE_ALL)
            } else {
                player!!.setRepeatMode(Player.REPEAT_MODE_OFF)
            }

            player!!.setPlayWhenReady(true)
        } catch (e: Exception) {
            playerView.setCustomErrorMessage(resources.getString(R.string.err_msg_play_fail))
        }
    }

    /**
     * Recovers by content kind, first match wins: type "tv_" switches to live TV, live mode
     * reloads the same contents, a TV-mode playlist replays its current item, "event" contents
     * reload without the playability check, and any other playlist moves to its next item. Only
     * that last case and plain single items reach the on-screen error message, which is
     * event-specific for "event" types. errorMessage feeds the debug overlay.
     */
    override fun onPlayerError(error: PlaybackException) {
        // The cast fails for other exception classes, and sourceException throws for errors that
        // are not source errors, so both cases fall back to the generic code name and message.
        errorMessage = try {
            val playbackError = error as ExoPlaybackException
            "( " + playbackError.errorCodeName + " - " + playbackError.sourceException.message + " )"
        } catch (e: Exception) {
            "( " + error.errorCodeName + " - " + error.message + " )"
        }
        Log.e("devuser", "@devuser - onPlayerError() = $errorMessage")

        // Read once here for the "event" check below; a null playContents or absent type yields
        // "".
        val type = try {
            val contents = playContents!!
            try { if (!contents.isNull("type")) contents.getString("type") else "" } catch (e: Exception) { "" }
        } catch (e: Exception) {
            ""
        }

        try {
            val contents = playContents!!
            val currentType = try { if (!contents.isNull("type")) contents.getString("type") else "" } catch (e: Exception) { "" }
            if (currentType == "tv_") {
                startLiveTv()
                return
            }
        } catch (e: Exception) {}

        if (isLive) {
            isReady = false
            // Cleared at once because restartPlayContents only posts the reload, and until it runs
            // the buffering and end handlers must not treat the stream as playing.
            restartPlayContents()
            return
        }
        if (isTvMode && usePlaylist) {
            isReady = false
            PlaylistController.getInstance().showCurrent()
            return
        }
        if (type == "event") {
            loadContents(playContents!!, false)
            return
        }
        if (usePlaylist) {
            // The playlist moves on while the failed item's error message below is still set on
            // the view.
            PlaylistController.getInstance().next()
        }

        var errMsg = R.string.err_msg_play_fail
        try {
            val contents = playContents!!
            var currentType = ""
            try {
                if (!contents.isNull("type")) {
                    currentType = contents.getString("type")
                }
            } catch (e: Exception) {}
            if (currentType == "event") {
                errMsg = R.string.err_msg_event_play_fail
            }
        } catch (e: Exception) {}
        playerView.setCustomErrorMessage(resources.getString(errMsg))
    }

    fun createSource(c: JSONObject): MediaSource {
        val headers = HashMap<String, String>()
        var ua = NetworkClient.getInstance().userAgent

        goblinSource?.removeListener(goblinListener)
        goblinSource?.close()
        goblinSource = null
        releaseCronet()
        try {
            System.gc()
        } catch (e: Exception) {}

        bytesReceived = 0L
        avgBytes = 0.0

        // url wins; realUrl is only used when url is absent, null or empty.
        var url = try { if (!c.isNull("url")) c.getString("url") else "" } catch (e: Exception) { "" }
        if (url.isEmpty()) {
            url = try { if (!c.isNull("realUrl")) c.getString("realUrl") else "" } catch (e: Exception) { "" }
        }

        try {
            // The rnet indicator is hidden for every source and shown again only by the rnet and
            // http3 branches.
            liveControlFragment?.getRNetImage()?.visibility = View.GONE
        } catch (e: Exception) {}

        var obj: JSONObject? = null
        try {
            if (!c.isNull("headers")) {
                obj = c.getJSONObject("headers")
            }
        } catch (e: Exception) {}

        // Header values come from the contents' "headers" object; a User-Agent key in any letter
        // case replaces ua instead of becoming a header.
        try {
            if (obj != null && obj.length() > 0) {
                val iterator = obj.keys()
                while (iterator.hasNext()) {
                    val key = iterator.next()
                    if (key.lowercase(Locale.getDefault()) == "user-agent") {
                        ua = obj.getString(key)
                        continue
                    }
                    headers[key] = obj.getString(key)
                }
            }

            // Parameters after '|' are URL-encoded header overrides: name=value&name=value
            val urlParts = url.split("|")
            if (urlParts.size > 1) {
                url = urlParts[0]
                for (param in urlParts[1].split("&")) {
                    val keyValue = param.split("=")
                    val key = keyValue[0]
                    var value = ""
                    for (i in 1 until keyValue.size) {
                        if (value.isNotEmpty()) {
                            value += "="
                        }
                        value += keyValue[i]
                    }
                    // The one-argument URLDecoder.decode uses the platform default charset and
                    // turns '+' into a space.
                    val decoded = URLDecoder.decode(value)
                    if (key.lowercase(Locale.getDefault()) == "user-agent") {
                        ua = decoded
                    } else {
                        headers[key] = decoded
                    }
                }
            }
        } catch (e: Exception) {}

        var cookies = ""
        // Only a header named exactly "Cookie" is picked up, since the map lookup is
        // case-sensitive. The cot_pc and sin values are appended with "; ", so "a=1" with both set
        // becomes "a=1; cot_pc=<notice>; sin=<sin>".
        if (headers.containsKey("Cookie")) {
            cookies = headers["Cookie"] ?: ""
        }

        // cot_pc carries ContentsManager's defaultNotice and is only added when that notice is not
        // empty.
        if (ContentsManager.getInstance().defaultNotice.isNotEmpty()) {
            if (cookies.isNotEmpty()) {
                cookies = "$cookies; "
            }
            cookies = cookies + "cot_pc=" + ContentsManager.getInstance().defaultNotice
        }

        try {
            // A dohReqInfo without "sin" throws here and leaves the cookie string as it was.
            val sin = ContentsManager.getInstance().dohReqInfo.getString("sin")
            if (sin.isNotEmpty()) {
                if (cookies.isNotEmpty()) {
                    cookies = "$cookies; "
                }

                cookies = cookies + "sin=" + sin
            }
        } catch (e: Exception) {}

        if (cookies.isNotEmpty()) {
            headers["Cookie"] = cookies
        }

        // Cookies that servers set are kept in shared preferences across loads; only the OkHttp
        // client gets this jar, and the Cronet factories are built without it.
        val myCookieJar = PersistentCookieJar(SetCookieCache(), SharedPrefsCookiePersistor(this))

        val httpClient = NetworkClient.getInstance().buildClient(c) { builder -> builder.cookieJar(myCookieJar) }
        // Used only by createServerSource, including when a peer or loopback branch fails and
        // falls through.
        val dataSourceFactory: HttpDataSource.Factory = OkHttpDataSource.Factory(httpClient).setUserAgent(ua).setTransferListener(bandwidthMeter)
        dataSourceFactory.setDefaultRequestProperties(headers)

        Date().time

        // Peer URLs need internalPort, hostName and port in c; a missing field throws and the URL
        // falls through to createServerSource. The Cronet engine gets a QUIC hint for
        // hostName:port with HTTP/2 turned off.
        if (url.startsWith("peer://")) {
            try {
                val contents = playContents!!
                val contentsName = try { if (!contents.isNull("name")) contents.getString("name") else "" } catch (e: Exception) { "" }
                val goblinManager = GoblinManager.getInstance()
                debugTextView2.text = "${goblinManager.modeName} $contentsName \n $url \n"

                val internalPort = c.getInt("internalPort")
                val hostName = c.getString("hostName")
                val port = c.getInt("port")

                // Produces experimental options such as {"QUIC":{"internal_port":N}}, with N taken
                // from internalPort.
                val advancedOpts = JSONObject()
                val quicOpts = JSONObject()
                quicOpts.put("internal_port", internalPort)
                advancedOpts.put("QUIC", quicOpts)

                val cronetEngine = ExperimentalCronetEngine.Builder(this)
                    .addQuicHint(hostName, port, port)
                    .enableHttp2(false)
                    .enableQuic(true)
                    .setExperimentalOptions(advancedOpts.toString())
                    .build()

                // trackCronet supplies a fresh executor and records the engine, so the next
                // createSource or onDestroy can shut both down.
                val cronetFactory = CronetDataSource.Factory(cronetEngine, trackCronet(cronetEngine))
                cronetFactory.setTransferListener(bandwidthMeter)
                cronetFactory.setConnectionTimeoutMs(10000)
                cronetFactory.setReadTimeoutMs(20000)
                cronetFactory.setRequestPriority(4)

                val extractorFactory = DefaultHlsExtractorFactory(1, true)

                // Retry policy for peer loads: a Cronet open failure with reason code 2002, or an
                // error the default policy rates as eligible for fallback, takes the branch below;
                // every other error keeps the default retry delay.
                val errorPolicy = object : DefaultLoadErrorHandlingPolicy() {
                    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
                        val exception: IOException = loadErrorInfo.exception
                        val isConnectionTimeout = try {
                            (exception as CronetDataSource.OpenException).reason == 2002
                        } catch (e: Exception) {
                            false
                        }
                        if (!isConnectionTimeout && !isEligibleForFallback(loadErrorInfo.exception)) {
                            return super.getRetryDelayMsFor(loadErrorInfo)
                        }
                        if (!isReady) {
                            try {
                                playReportLogInfo = JSONObject()
                                val peerUrl = c.getString("peerUrl")
                                val peerHost = peerUrl.replace("peer://", "").replace("loopback://", "").split("/")[0]
                                GoblinManager.getInstance().statLog.addChannelEvent(
                                    c.getString("id"),
                                    peerHost,
                                    2,
                                    loadErrorInfo.exception.message!!
                                )
                            } catch (e: Exception) {}
                        }
                        // Matching errors always get this fixed value in place of the default
                        // delay.
                        return -9223372036854775807L
                    }
                }

                // Start time for the startup report sent at the first ready state.
                playReportLogInfo.put("startMs", Date().time)

                val uri = Uri.parse(url.replace("peer://", "https://"))

                // A last path segment containing "m3u8" selects HLS; anything else is read as a
                // progressive stream that checks whether to keep loading every 32,768 bytes.
                if (uri.lastPathSegment != null && uri.lastPathSegment!!.contains("m3u8")) {
                    val hlsFactory = HlsMediaSource.Factory(cronetFactory)
                    hlsFactory.setExtractorFactory(extractorFactory)
                    hlsFactory.setLoadErrorHandlingPolicy(errorPolicy)
                    return buildHlsSource(hlsFactory, uri)
                }
                val progressiveFactory = ProgressiveMediaSource.Factory(cronetFactory)
                progressiveFactory.setContinueLoadingCheckIntervalBytes(32768)
                progressiveFactory.setLoadErrorHandlingPolicy(errorPolicy)
                return progressiveFactory.createMediaSource(MediaItem.fromUri(uri))
            } catch (e: Exception) {}
        } else if (url.startsWith("loopback://")) {
            // The loopback factory's data source is stored in goblinSource so its stats and state
            // events reach the overlay. The player!! call below means a player must exist before
            // createSource runs.
            try {
                val loopbackFactory = LoopbackDataSource.Factory(this)
                goblinSource = loopbackFactory.createDataSource() as GoblinDataSource
                goblinSource!!.addListener(goblinListener)
                val extractorsFactory = DefaultExtractorsFactory()
                debugTextView3.text = "Connecting to NPTS..."
                debugTextView3.setTextColor(defaultTextColor ?: -1)
                debugTextView3.visibility = View.VISIBLE
                player!!.setRepeatMode(Player.REPEAT_MODE_OFF)
                return ProgressiveMediaSource.Factory(loopbackFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(Uri.parse(url)))
            } catch (e: Exception) {}
        } else if (url.startsWith("rnet://")) {
            try {
                liveControlFragment?.getRNetImage()?.visibility = View.VISIBLE
            } catch (e: Exception) {}

            val contents = playContents!!
            val contentsName = try { if (!contents.isNull("name")) contents.getString("name") else "" } catch (e: Exception) { "" }
            debugTextView2.text = "(Rnet) $contentsName \n $url"

            // The source created here is the one stored for stats and events; the media source
            // below is given the factory itself.
            val rnetFactory = RnetDataSource.Factory(this, url, "relay.example", 61113)
            goblinSource = rnetFactory.createDataSource() as GoblinDataSource

            // "Resolving URL..." stays in resolvingMessage and keeps being printed above the rates
            // until something replaces it.
            resolvingMessage = "Resolving URL..."
            debugTextView3.text = resolvingMessage
            debugTextView3.currentTextColor
            debugTextView3.setTextColor(defaultTextColor ?: -1)
            debugTextView3.visibility = View.VISIBLE

            // The peer details are blanked so events from the new source start from empty values.
            goblinSource?.let { source ->
                goblinListener.peerName = ""
                goblinListener.peerLocation = ""
                source.addListener(goblinListener)
            }

            return ProgressiveMediaSource.Factory(rnetFactory, DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(Uri.parse(url)))
        } else if (url.startsWith("http3://")) {
            try {
                liveControlFragment?.getRNetImage()?.visibility = View.VISIBLE
            } catch (e: Exception) {}

            val contents = playContents!!
            var contentsName = ""
            try {
                if (!contents.isNull("name")) {
                    contentsName = contents.getString("name")
                }
            } catch (e: Exception) {}
            debugTextView2.text = "(Rnet3) $contentsName \n " + url.replace("http3://", "rnet3://")

            val httpsUrl = url.replace("http3://", "https://")
            val parsedUrl = URL(httpsUrl)

            val advancedOpts = JSONObject()
            try {
                // An optional "param" object becomes Cronet's HostResolverRules option; without it
                // the options are "{}".
                advancedOpts.put("HostResolverRules", c.getJSONObject("param"))
            } catch (e: Exception) {}

            val cronetEngine = ExperimentalCronetEngine.Builder(this)
                .addQuicHint(parsedUrl.host, parsedUrl.port, parsedUrl.port)
                .enableHttp2(true)
                .enableQuic(true)
                .setExperimentalOptions(advancedOpts.toString())
                .build()

            val cronetFactory = CronetDataSource.Factory(cronetEngine, trackCronet(cronetEngine))
            cronetFactory.setUserAgent(ua)
            cronetFactory.setTransferListener(bandwidthMeter)
            cronetFactory.setConnectionTimeoutMs(20000)
            cronetFactory.setReadTimeoutMs(20000)
            cronetFactory.setDefaultRequestProperties(headers)
            cronetFactory.setRequestPriority(4)

            val extractorFactory = DefaultHlsExtractorFactory(1, true)

            val uri = Uri.parse(httpsUrl)

            if (uri.lastPathSegment != null && uri.lastPathSegment!!.contains("m3u8")) {
                val hlsFactory = HlsMediaSource.Factory(cronetFactory)
                hlsFactory.setExtractorFactory(extractorFactory)
                return buildHlsSource(hlsFactory, uri)
            }
            val progressiveFactory = ProgressiveMediaSource.Factory(cronetFactory)
            progressiveFactory.setContinueLoadingCheckIntervalBytes(32768)
            return progressiveFactory.createMediaSource(MediaItem.fromUri(uri))
        }

        // Every other scheme, such as http, https or rtmp, is handled by createServerSource with
        // the OkHttp factory.
        return createServerSource(c, url, headers, dataSourceFactory)
    }

    /**
     * The MIME type tells ExoPlayer the item is HLS even when the URL has no .m3u8 extension.
     */
    fun buildHlsSource(hlsFactory: HlsMediaSource.Factory, uri: Uri?): HlsMediaSource {
        return hlsFactory.createMediaSource(buildMediaItem(uri, "application/x-mpegURL"))
    }

    fun createServerSource(c: JSONObject, url: String, headers: HashMap<String, String>, dataSourceFactory: HttpDataSource.Factory): MediaSource {
        val contents = playContents!!
        val contentsName = try { if (!contents.isNull("name")) contents.getString("name") else "" } catch (e: Exception) { "" }

        debugTextView2.text = "(Server) $contentsName \n $url"

        debugTextView3.text = ""
        debugTextView3.visibility = View.INVISIBLE
        debugTextView4.visibility = View.GONE

        val uri = Uri.parse(url)

        val requestHeaders = HashMap<String, String>()
        requestHeaders.clear()
        requestHeaders.putAll(headers)

        val meterBuilder = DefaultBandwidthMeter.Builder(this)
        meterBuilder.setResetOnNetworkTypeChange(false)
        meterBuilder.build()

        val dashChunkFactory = DefaultDashChunkSource.Factory(dataSourceFactory)

        val hlsHeaders = HashMap<String, String>()
        hlsHeaders.clear()
        hlsHeaders.putAll(headers)

        var isHls = false
        // An absent or non-boolean isHls leaves the flag false.
        try {
            isHls = c.getBoolean("isHls")
        } catch (e: Exception) {}

        // DASH is only considered for URLs that are not already HLS, so isHls wins even when the
        // last segment contains "mpd".
        if (!isHls && !(uri.lastPathSegment != null && uri.lastPathSegment!!.contains("m3u8"))) {
            if (uri.lastPathSegment != null && uri.lastPathSegment!!.contains("mpd")) {
                val dashFactory = DashMediaSource.Factory(dashChunkFactory, dataSourceFactory)
                return dashFactory.createMediaSource(buildMediaItem(uri, "application/dash+xml"))
            }

            // RTMP needs ExoPlayer's RTMP extension, which is not in this build: DefaultDataSource
            // plays rtmp URLs through it when present and otherwise falls back to its own sources.
            val progressiveFactory = if (uri.scheme.equals("rtmp", ignoreCase = true)) {
                ProgressiveMediaSource.Factory(DefaultDataSource.Factory(this))
            } else {
                ProgressiveMediaSource.Factory(dataSourceFactory)
            }
            progressiveFactory.setContinueLoadingCheckIntervalBytes(32768)
            return progressiveFactory.createMediaSource(MediaItem.fromUri(uri))
        }

        val extractorFactory = DefaultHlsExtractorFactory(1, true)
        val hlsFactory = HlsMediaSource.Factory(dataSourceFactory)
        hlsFactory.setExtractorFactory(extractorFactory)
        return buildHlsSource(hlsFactory, uri)
    }

    /**
     * Every item gets an empty media ID; with a null uri the item has neither a uri nor a MIME
     * type.
     */
    fun buildMediaItem(uri: Uri?, mimeType: String): MediaItem {
        val builder = MediaItem.Builder().setMediaId("")
        if (uri != null) {
            builder.setUri(uri).setMimeType(mimeType)
        }
        return builder.build()
    }

    /**
     * Takes the archive panel out of key handling, hides the busy view and hides the panel's root;
     * nothing happens when there is no archive fragment. The calls go through
     * SboxApplication.playerActivity, which onCreate sets to this activity.
     */
    fun hideTvArchive() {
        try {
            val fragment = tvArchiveFragment!!
            try {
                SboxApplication.playerActivity!!.keyListeners.remove(fragment)
                SboxApplication.playerActivity!!.showBusy(false)
            } catch (e: Exception) {}
            fragment.mRootView.visibility = View.GONE
        } catch (e: Exception) {}
    }

    /**
     * Builds a fresh ExoPlayer and binds it to playerView and the debug helper; restartPlayback
     * calls it on a full reload. Extension renderers are enabled, video joining is capped at 5 s
     * and DecoderFilter removes some decoders. Audio and text tracks prefer the device locale tag,
     * for example "en-US".
     */
    fun initPlayer() {
        val context = application.applicationContext

        val renderersFactory = DefaultRenderersFactory(context)
        renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
        renderersFactory.setAllowedVideoJoiningTimeMs(5000L)
        renderersFactory.setMediaCodecSelector(DecoderFilter())

        androidx.preference.PreferenceManager.getDefaultSharedPreferences(SboxApplication.appContext).getString("prefs_audio_lang", "auto")

        val languageTag = Locale.getDefault().toLanguageTag()
        val audioLanguages = ArrayList<String>()
        audioLanguages.add(languageTag)
        val textLanguages = ArrayList<String>()
        textLanguages.add(languageTag)

        val trackSelector = DefaultTrackSelector(context)
        val parametersBuilder = trackSelector.buildUponParameters()
        if (textLanguages.size > 0) {
            parametersBuilder.setPreferredTextLanguages(*textLanguages.toTypedArray())
        }
        if (audioLanguages.size > 0) {
            parametersBuilder.setPreferredAudioLanguages(*audioLanguages.toTypedArray())
        }
        trackSelector.setParameters(parametersBuilder.build())

        // Start thresholds in ms are 1,500 in TV mode and 5,000 otherwise, doubled after a
        // rebuffer to 3,000 or 10,000; the buffer is kept between 50 s and 100 s of media.
        val bufferForPlaybackMs = if (isTvMode) 1500 else 5000
        val bufferForPlaybackAfterRebufferMs = bufferForPlaybackMs * 2
        // setBufferDurationsMs checks the ordering of these values: both start thresholds are at
        // least 0, the minimum buffer is at least each threshold, and the maximum is at least the
        // minimum.

        val allocator = DefaultAllocator(true, 65536)

        // Uses an allocator that trims on reset and hands out 64 KiB segments; time thresholds
        // take priority over any byte target, and no back buffer is kept, so seeking backwards
        // loads the media again.
        val loadControl = DefaultLoadControl.Builder()
            .setAllocator(allocator)
            .setBufferDurationsMs(
            50000,
            100000,
            bufferForPlaybackMs,
            bufferForPlaybackAfterRebufferMs)
            .setTargetBufferBytes(-1)
            .setPrioritizeTimeOverSizeThresholds(true)
            .setBackBuffer(0,
            false
        ).build()

        try {
            player!!.clearMediaItems()
        } catch (e: Exception) {}

        val builder = ExoPlayer.Builder(application.applicationContext, renderersFactory)
        builder.setTrackSelector(trackSelector)
        builder.setLoadControl(loadControl)
        val exoPlayer = builder.build()
        player = exoPlayer
        // The activity receives state and error callbacks, and PlayerListener receives analytics
        // load errors and player errors.
        exoPlayer.addListener(this)
        player!!.addAnalyticsListener(PlayerListener())
        playerView.setPlayer(player)
        // The helper writes playback stats into debugTextView; every release path stops it
        // together with the player.
        val helper = DebugTextViewHelper(player!!, debugTextView)
        statsHelper = helper
        // start() itself stops the helper from being registered with the player and started twice.
        helper.start()
    }

    /**
     * Records load errors, which the player may retry without failing, and analytics player errors
     * for the debug overlay. When extractErrorCode finds a code it goes into errCodeView, whose
     * visibility is left to loadContents and the ready state.
     */
    inner class PlayerListener : AnalyticsListener {
        override fun onLoadError(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData, error: IOException, wasCanceled: Boolean) {
            try {
                errorMessage = "( Load Error - " + error.message + " )"

                // A null error message throws at !! and leaves loadErrorMessage as it was.
                loadErrorMessage = extractErrorCode(this@PlayerActivity, error.message!!)
                if (loadErrorMessage.isNotEmpty()) {
                    errCodeView.text = loadErrorMessage
                }
            } catch (e: Exception) {}

            Log.e("devuser", "@devuser - Analytics onLoadError() = $errorMessage")
        }

        /**
         * Only sets the overlay text; recovery happens in the activity's own onPlayerError.
         */
        override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: PlaybackException) {
            errorMessage = try {
                val playbackError = error as ExoPlaybackException
                "( " + playbackError.errorCodeName + " - " + playbackError.sourceException.message + " )"
            } catch (e: Exception) {
                "( " + error.errorCodeName + " - " + error.message + " )"
            }

            Log.e("devuser", "@devuser - Analytics onPlayerError() = $errorMessage")
        }
    }

    /**
     * Routes keys in order: the newest key listener, then the archive panel when visible, then
     * this activity's key-down and key-up handling, and finally the default dispatch. In live mode
     * "nothing showing" below means the channel panel, EPG, control panel and number input are all
     * hidden. Those fragments are dereferenced with !!, so live mode needs them created as
     * onCreate and switchContents do.
     */
    @SuppressLint("RestrictedApi")
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // If the top listener returns false the key continues through this method; listeners lower
        // in the list never see it.
        if (keyListeners.size > 0) {
            val listener = keyListeners[keyListeners.size - 1]
            if (listener.onKey(currentFocus, event.keyCode, event)) {
                return true
            }
        }

        try {
            val fragment: Fragment = tvArchiveFragment!!
            // A fragment without a view throws in requireView and counts as hidden; a visible
            // archive panel gets keys only through the default dispatch.
            val isArchiveVisible = try { fragment.requireView().visibility == View.VISIBLE } catch (e: Exception) { false }
            if (isArchiveVisible) {
                return super.dispatchKeyEvent(event)
            }
        } catch (e: Exception) {}

        if (event.action == KeyEvent.ACTION_DOWN) {
            val keyCode = event.keyCode
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                if (isLive) {
                    // In live mode with nothing showing, MENU down is consumed so the EPG can open
                    // on MENU up; outside live mode it toggles the controller and still reaches
                    // the default dispatch.
                    if (!playerFragment!!.isRootVisible() && !epgHelper!!.isShowing() && !liveControlFragment!!.isShowing()) {
                        return true
                    }
                } else if (playerView.isControllerVisible()) {
                    playerView.hideController()
                } else {
                    playerView.showController()
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                // In live mode with nothing showing, OK opens the channel panel. Outside live
                // mode, with the controller hidden, a tv_archive item whose channelId exists in
                // channelLookup opens the archive panel instead of the controller; an unknown id
                // makes getJSONObject throw and the controller is shown.
                if (isLive) {
                    if (!playerFragment!!.isRootVisible() && !epgHelper!!.isShowing() &&
                        !liveControlFragment!!.isShowing() && !numInputFragment!!.isRootVisible()
                    ) {
                        playerFragment!!.openChannelPanel(true, false)
                        return true
                    }
                } else if (!playerView.isControllerVisible()) {
                    var isArchiveChannel = false
                    try {
                        val contents = playContents!!
                        val type = try { if (!contents.isNull("type")) contents.getString("type") else "" } catch (e: Exception) { "" }
                        if (type == "tv_archive") {
                            var channelId = ""
                            try {
                                if (!contents.isNull("channelId")) {
                                    channelId = contents.getString("channelId")
                                }
                            } catch (e: Exception) {}
                            ChannelCatalog.getInstance().channelLookup.getJSONObject(channelId)
                            isArchiveChannel = true
                        }
                    } catch (e: Exception) {}

                    if (isArchiveChannel) {
                        try {
                            tvArchiveFragment!!.showRootView()
                        } catch (e: Exception) {}
                        return true
                    }
                    playerView.showController()
                }
            } else if (keyCode == KeyEvent.KEYCODE_BOOKMARK) {
                // Same condition as OK in live mode, but opens the channel panel with its second
                // flag set.
                if (isLive && !playerFragment!!.isRootVisible() && !epgHelper!!.isShowing() &&
                    !liveControlFragment!!.isShowing() && !numInputFragment!!.isRootVisible()
                ) {
                    playerFragment!!.openChannelPanel(true, true)
                    return true
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN
            ) {
                // In live mode with nothing showing, arrow key down is consumed so focus does not
                // move; the control panel opens on key up instead.
                if (isLive && !playerFragment!!.isRootVisible() && !epgHelper!!.isShowing() &&
                    !liveControlFragment!!.isShowing() && !numInputFragment!!.isRootVisible()
                ) {
                    return true
                }
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
            ) {
                // Play and pause keys are always consumed here; outside TV mode they go straight
                // to the player view.
                if (!isTvMode) {
                    playerView.dispatchKeyEvent(event)
                }
                return true
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT ||
                keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS ||
                keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD
            ) {
                // Skip keys are consumed now and, outside TV mode, passed to the default dispatch
                // 100 ms later.
                if (!isTvMode) {
                    Handler().postDelayed({ super.dispatchKeyEvent(event) }, 100L)
                }
                return true
            } else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9 && isLive) {
                if (playerFragment!!.isRootVisible() || epgHelper!!.isShowing()) {
                    return true
                }
                if (liveControlFragment!!.isShowing()) {
                    liveControlFragment!!.hide()
                }

                val inputFragment = numInputFragment!!
                inputFragment.inputNum = (keyCode - KeyEvent.KEYCODE_0).toString()
                inputFragment.inputNumText.text = inputFragment.inputNum
                inputFragment.rootView.visibility = View.VISIBLE

                try {
                    inputFragment.chAdapter.filterChannels(inputFragment.inputNum)
                    inputFragment.chGridView.setSelectedPosition(0)
                } catch (e: Exception) {}

                inputFragment.chGridView.requestFocus()
                SboxApplication.playerActivity!!.keyListeners.add(inputFragment)
                inputFragment.handler.removeCallbacks(inputFragment.clearRunnable)
                inputFragment.handler.postDelayed(inputFragment.clearRunnable, 2000L)
            }
        } else if (event.action == KeyEvent.ACTION_UP) {
            val keyCode = event.keyCode
            // MENU or GUIDE up opens the EPG in live mode when nothing else is showing; any
            // exception, such as a null fragment, just lets the key fall through.
            if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_GUIDE) {
                keyBuffer = ""
                if (isLive) {
                    try {
                        if (!playerFragment!!.isRootVisible() && !epgHelper!!.isShowing() &&
                            !liveControlFragment!!.isShowing() && !numInputFragment!!.isRootVisible()
                        ) {
                            epgHelper!!.show(epgRunnable)
                            return true
                        }
                    } catch (e: Exception) {}
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN
            ) {
                // Arrow key up, and INFO up below, open the control panel in live mode when
                // nothing else is showing; both empty keyBuffer.
                keyBuffer = ""
                if (isLive && !playerFragment!!.isRootVisible() && !epgHelper!!.isShowing() &&
                    !liveControlFragment!!.isShowing() && !numInputFragment!!.isRootVisible()
                ) {
                    liveControlFragment!!.show()
                    return true
                }
            } else if (keyCode == KeyEvent.KEYCODE_INFO) {
                keyBuffer = ""
                if (isLive && !playerFragment!!.isRootVisible() && !epgHelper!!.isShowing() &&
                    !liveControlFragment!!.isShowing() && !numInputFragment!!.isRootVisible()
                ) {
                    liveControlFragment!!.show()
                    return true
                }
            } else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                // Hidden digit sequences toggle debug options
                keyBuffer += keyCode - KeyEvent.KEYCODE_0
                // Digits pile up until they match a sequence or reach seven characters, then the
                // buffer empties, so "5123578" is dropped whole and a sequence only matches when
                // typed from an empty buffer.
                if (keyBuffer == "1235789") {
                    keyBuffer = ""
                    // In live mode the same digits also opened channel-number entry on key down,
                    // so that input is cleared.
                    numInputFragment?.clearInput()
                    val goblinManager = GoblinManager.getInstance()
                    // Flips GoblinManager.forceP2p and reloads the current contents; the rnet3
                    // toggle below reloads too, while the report toggle does not.
                    goblinManager.forceP2p = !goblinManager.forceP2p

                    val msg = if (goblinManager.forceP2p) "Disable Force P2P Mode" else "Enable Force P2P Mode"
                    Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
                    restartPlayContents()
                } else if (keyBuffer == "9875321") {
                    keyBuffer = ""
                    numInputFragment?.clearInput()
                    val goblinManager = GoblinManager.getInstance()
                    goblinManager.clientStatEnabled = !goblinManager.clientStatEnabled

                    val msg = if (goblinManager.clientStatEnabled) "Disable Report Url" else "Enable Report Url"
                    Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
                } else if (keyBuffer == "7898789") {
                    keyBuffer = ""
                    numInputFragment?.clearInput()
                    rnet3Enabled = !rnet3Enabled

                    val msg = if (rnet3Enabled) "Disable Rnet3" else "Enable Rnet3"
                    Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
                    restartPlayContents()
                } else if (keyBuffer.length >= 7) {
                    keyBuffer = ""
                }
            } else {
                keyBuffer = ""
            }
        }

        return super.dispatchKeyEvent(event)
    }

    /**
     * Builds the screen record passed to ContentsManager.setWatching from loadContents, onStart
     * and onResume. playUrl is optional, but in live mode playContents must be set and carry a
     * name, since that read is unguarded and throws JSONException to the caller.
     */
    fun buildScreenInfo(): JSONObject {
        val info = jsonOf("screen", "player")
        info.put("isLive", isLive)
        try {
            info.put("playUrl", playContents!!.getString("url"))
        } catch (e: Exception) {}
        if (isLive) {
            info.put("chName", playContents!!.getString("name"))
        }
        try {
            info.put("isBackground", SboxApplication.instance!!.initialized)
        } catch (e: Exception) {}
        return info
    }

    /**
     * Changes what plays at an outside request. With a channelId in live mode it loads that
     * channel unless it is already the catalog's serverInfo. Outside live mode it turns the
     * activity into live mode like onCreate's live branch, loading the channel or the default
     * channel, opening the EPG if asked and creating the three overlay fragments, but it leaves
     * isTvMode unchanged. Without a channelId it leaves live mode and plays a copy of obj.
     */
    @Throws(JSONException::class)
    fun switchContents(obj: JSONObject) {
        if (obj.has("channelId")) {
            if (isLive) {
                var channel = JSONObject()
                val channelId = try { if (!obj.isNull("channelId")) obj.getString("channelId") else "" } catch (e: Exception) { "" }
                val currentChannel = ChannelCatalog.getInstance().serverInfo
                var currentId = ""
                try {
                    if (!currentChannel.isNull("id")) {
                        currentId = currentChannel.getString("id")
                    }
                } catch (e: Exception) {}
                // Equal non-empty ids mean that channel is already playing, so nothing reloads.
                if (currentId.isNotEmpty() && currentId == channelId) {
                    return
                }

                try {
                    // An unknown id leaves channel as an empty object, which is still passed to
                    // loadContents.
                    channel = ChannelCatalog.getInstance().channelsById.getJSONObject(channelId)
                } catch (e: Exception) {}

                hideEpg()
                playerFragment!!.hideChannelPanel()
                playerView.hideController()
                loadContents(channel, true)
            } else {
                playerView.hideController()
                epgHelper = ProgramGuide(this, null, epgRunnable)
                usePlaylist = true
                isLive = true
                PlaylistController.getInstance().listener = this

                var channel = JSONObject()
                var channelId = ""
                try {
                    if (!obj.isNull("channelId")) {
                        channelId = obj.getString("channelId")
                    }
                } catch (e: Exception) {}

                try {
                    channel = if (channelId.isEmpty()) {
                        ChannelCatalog.getInstance().getDefaultChannel()
                    } else {
                        ChannelCatalog.getInstance().channelsById.getJSONObject(channelId)
                    }
                } catch (e: Exception) {}

                loadContents(channel, true)
                if (intent.getBooleanExtra("isShowEpg", false)) {
                    epgHelper!!.show(epgRunnable)
                }

                liveControlFragment = LiveControlFragment()
                val controlTransaction = supportFragmentManager.beginTransaction()
                controlTransaction.replace(R.id.liveControlView, liveControlFragment!!)
                controlTransaction.commit()
                playerFragment = LiveChannelFragment()
                val playerTransaction = supportFragmentManager.beginTransaction()
                playerTransaction.replace(R.id.playerFrameView, playerFragment!!)
                playerTransaction.commit()
                numInputFragment = NumInputFragment()
                val numInputTransaction = supportFragmentManager.beginTransaction()
                numInputTransaction.replace(R.id.numInputFrameView, numInputFragment!!)
                numInputTransaction.commit()
            }
        } else {
            // Leaving live mode also detaches the activity from the playlist, so errors and stream
            // ends no longer advance it.
            isLive = false

            try {
                hideEpg()
                playerFragment!!.hideChannelPanel()
            } catch (e: Exception) {}

            playerView.hideController()
            usePlaylist = false
            PlaylistController.getInstance().listener = null
            // Copied through toString, so changes later made to playContents do not reach the
            // caller's object.
            loadContents(JSONObject(obj.toString()), true)
        }
    }

    /**
     * Starts playing contents. With checkPlayable it first asks the owning plugin, addon or xtream
     * client whether the item may play, shows a dialog and stops if not, and otherwise appends a
     * play event. It then resets per-load state, cancels any earlier load job and launches the new
     * one. Finally it records contents as playContents, on the view and, in live mode, as the
     * catalog's serverInfo. Failed lookups count as playable.
     */
    fun loadContents(contents: JSONObject, checkPlayable: Boolean) {
        var isSameContents = false
        try {
            isSameContents = contents.getString("id") == playContents!!.getString("id")
        } catch (e: Exception) {}
        // The error-code view keeps its text only when the same id reloads while a code is
        // showing, as on an error retry; any other load empties the text and makes the view
        // visible.
        if (!(isSameContents && errCodeView.visibility == View.VISIBLE)) {
            errCodeView.text = ""
            errCodeView.visibility = View.VISIBLE
        }

        if (checkPlayable) {
            ContentsManager.getInstance()

            val pluginId = try { if (!contents.isNull("pluninId")) contents.getString("pluninId") else "" } catch (e: Exception) { "" }

            var playable = true

            // The first source present decides: a plugin id takes its homeParams entry's
            // "playable" flag, else an addon with a non-empty session key answers, else the xtream
            // client under xtKey answers when its contentId is not empty. Absent entries, flags or
            // clients count as playable.
            if (pluginId.isNotEmpty()) {
                playable = try {
                    (ContentsManager.getInstance().homeParams.get(pluginId) as JSONObject).getBoolean("playable")
                } catch (e: Exception) {
                    true
                }
            } else {
                // addonChecked keeps the xtream client from overriding an addon's answer.
                var addonChecked = false
                try {
                    val addon = contents.get("addon") as BaseAddon
                    if (addon.m_session_key.isNotEmpty()) {
                        playable = addon.isPlayable(contents)
                        addonChecked = true
                    }
                } catch (e: Exception) {}

                if (!addonChecked) {
                    playable = try {
                        val client = ContentsManager.getInstance().clients.get(contents.getString("xtKey")) as RecentContents
                        if (client.contentId.isNotEmpty()) client.isPlayable(contents) else true
                    } catch (e: Exception) {
                        true
                    }
                }
            }

            // When not playable, a dialog with the app's name and icon appears; the handlers
            // receive this activity, and playContents and the player are left as they were.
            if (!playable) {
                val title = getString(AppResources.getAppNameResId())
                val message = getString(R.string.err_mag_not_playable)
                val icon = getDrawable(AppResources.getAppIconResId())
                val alert = MessageDialogFragment(this, title, message, icon)
                alert.addButton(R.string.ok, ClickHandler(this))
                alert.show(supportFragmentManager, null)
                // Runs the show transaction now so the fragment's dialog exists before the dismiss
                // listener is set on it.
                supportFragmentManager.executePendingTransactions()
                alert.dialog?.setOnDismissListener(DismissHandler(this))
                return
            }

            val manager = ContentsManager.getInstance()
            val reportPluginId = try { if (!contents.isNull("pluninId")) contents.getString("pluninId") else "" } catch (e: Exception) { "" }

            // Play events go into watchDog.infos["playEvt"], keyed by plugin id, addon session key
            // or client contentId in that order, each key holding an array of {"stream_id",
            // "time"} entries. For a plugin id P playing id 42, {"stream_id":"42","time":<now ms>}
            // is appended to playEvt[P].
            if (reportPluginId.isNotEmpty()) {
                val event = JSONObject()
                val streamId = try { if (!contents.isNull("id")) contents.getString("id") else "" } catch (e: Exception) { "" }
                event.put("stream_id", streamId)
                event.put("time", Date().time)

                val playEvents = try {
                    // With no entry the !! throws and the fallback creates and stores an empty
                    // object; the arrays below are created the same way.
                    manager.watchDog.infos["playEvt"]!!
                } catch (e: Exception) {
                    JSONObject().also { manager.watchDog.infos["playEvt"] = it }
                }
                val events = try {
                    playEvents.getJSONArray(reportPluginId)
                } catch (e: Exception) {
                    JSONArray().also { playEvents.put(reportPluginId, it) }
                }
                events.put(event)
            } else {
                var reported = false
                try {
                    val addon = contents.get("addon") as BaseAddon
                    if (addon.m_session_key.isNotEmpty()) {
                        val event = JSONObject()
                        event.put("stream_id", addon.extractId(contents))
                        event.put("time", Date().time)

                        val playEvents = try {
                            manager.watchDog.infos["playEvt"]!!
                        } catch (e: Exception) {
                            JSONObject().also { manager.watchDog.infos["playEvt"] = it }
                        }
                        val events = try {
                            playEvents.getJSONArray(addon.m_session_key)
                        } catch (e: Exception) {
                            JSONArray().also { playEvents.put(addon.m_session_key, it) }
                        }
                        events.put(event)
                        reported = true
                    }
                } catch (e: Exception) {}

                if (!reported) {
                    try {
                        val client = ContentsManager.getInstance().clients.get(contents.getString("xtKey")) as RecentContents
                        if (client.contentId.isNotEmpty()) {
                            val event = JSONObject()
                            event.put("stream_id", contents.getString("id"))
                            event.put("time", Date().time)

                            val playEvents = try {
                                manager.watchDog.infos["playEvt"]!!
                            } catch (e: Exception) {
                                JSONObject().also { manager.watchDog.infos["playEvt"] = it }
                            }
                            val events = try {
                                playEvents.getJSONArray(client.contentId)
                            } catch (e: Exception) {
                                JSONArray().also { playEvents.put(client.contentId, it) }
                            }
                            events.put(event)
                        }
                    } catch (e: Exception) {}
                }
            }
        }

        // Per-load counters start over so the overlay and the rebuffer count describe only the new
        // contents.
        bytesReceived = 0L
        avgBytes = 0.0
        errorMessage = ""
        bufferingCount = 0L
        isReady = false

        // Cancelling first keeps an earlier, slower load from reaching restartPlayback after this
        // one.
        jobHolder.mJob?.cancel()
        // Dispatchers.Main posts the block instead of running it in place, so restartPlayback runs
        // after this method has assigned playContents below. createSource and the resume lookup
        // read playContents, so they see the new contents. PlayViewModelPlayCoroutine resolves the
        // contents first (rebuilding the player when checkPlayable is true) and ends in restartPlayback.
        jobHolder.mJob = jobHolder.viewModelScope.launch(Dispatchers.Main) {
            PlayViewModelPlayCoroutine(checkPlayable, this@PlayerActivity, contents, jobHolder, contents.optString("url")).invokeSuspend(this)
        }

        playContents = contents
        playerView.setContentsData(contents)

        if (isLive) {
            // switchContents compares against this record to skip reloading the current channel,
            // and onBackPressed empties it on exit.
            ChannelCatalog.getInstance().serverInfo = contents
        }

        // Published after playContents changes, so buildScreenInfo reports the new contents.
        ContentsManager.getInstance().setWatching(buildScreenInfo())
    }

    /**
     * Reacts to the combined state callback. On buffering it logs goblin rates and counts a
     * rebuffer once playback was ready. On ready it clears the error view, sends the startup
     * report once per load and marks the load ready. On end it returns an archive item to live TV,
     * closes single items after saving progress, replays the current item of a repeat-all
     * playlist, or advances a playlist outside TV mode.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // 2 = buffering, 3 = ready, 4 = ended
        if (playbackState == 2) {
            goblinSource?.let { source ->
                val stats = source.getStats()
                val rx = stats.rxRate / 1024.0
                val avg = stats.avgRate / 1024.0
                try {
                    if (goblinSource!!.uri != null) {
                        GoblinManager.getInstance().addClientStat(goblinSource!!.uri.toString(), rx, avg, Date().time, playbackState)
                    }
                } catch (e: Exception) {}
            }
            // Buffering before the first ready state is startup rather than a rebuffer, so it is
            // not counted.
            if (isReady) {
                bufferingCount += 1L
            }
            return
        }

        if (playbackState == 3) {
            errCodeView.text = ""
            errCodeView.visibility = View.GONE

            // Sent only on the first ready state after a load, and only when something was
            // recorded. pt is the startup time, so a startMs 2,350 ms before now gives "pt":2350;
            // hpt defaults to 0 when absent, and an absent chId or dsn skips the report.
            if (!isReady && playReportLogInfo.length() > 0) {
                var playTime = 0L
                try {
                    playTime = Date().time - playReportLogInfo.getLong("startMs")
                } catch (e: Exception) {}

                try {
                    var hpt = 0
                    try {
                        hpt = playReportLogInfo.getInt("hpt")
                    } catch (e: Exception) {}

                    val msgInfo = JSONObject()
                    msgInfo.put("hpt", hpt)
                    msgInfo.put("pt", playTime)

                    GoblinManager.getInstance().statLog.addChannelEvent(
                        playReportLogInfo.getString("chId"),
                        playReportLogInfo.getString("dsn"),
                        0,
                        msgInfo.toString()
                    )
                } catch (e: Exception) {}
            }

            // Emptied even when nothing was sent, so later ready states after rebuffers never
            // report again.
            playReportLogInfo = JSONObject()
            errorMessage = ""
            isReady = true
            playerView.setCustomErrorMessage(null)

            goblinSource?.let { source ->
                val stats = source.getStats()
                val rx = stats.rxRate / 1024.0
                val avg = stats.avgRate / 1024.0
                try {
                    GoblinManager.getInstance().addClientStat(goblinSource!!.uri.toString(), rx, avg, Date().time, playbackState)
                } catch (e: Exception) {}
            }
        } else if (playbackState == 4) {
            val isArchive = try {
                val contents = playContents!!
                var type = ""
                try {
                    if (!contents.isNull("type")) {
                        type = contents.getString("type")
                    }
                } catch (e: Exception) {}
                // An archive item that ends switches to live TV and then shows the archive panel
                // again over it.
                if (type == "tv_archive") {
                    startLiveTv()
                    true
                } else {
                    false
                }
            } catch (e: Exception) {
                false
            }
            if (isArchive) {
                try {
                    tvArchiveFragment!!.showRootView()
                } catch (e: Exception) {}
                return
            }

            // Outside a playlist the end of the item saves progress and closes the player.
            if (!usePlaylist) {
                reportPlayProgress()
                finish()
                return
            }

            // A repeat-all playlist whose item ended after playing replays the current item
            // instead of finishing.
            if (isReady && player!!.repeatMode == Player.REPEAT_MODE_ALL) {
                isReady = false
                PlaylistController.getInstance().showCurrent()
                return
            }

            // Outside TV mode a playlist only moves on if the item actually played; an item that
            // ends before ready stays where it is.
            if (isReady && usePlaylist && !isTvMode) {
                PlaylistController.getInstance().next()
            }
        }
    }

    /**
     * Switches into live TV mode with the catalog's default channel and loads it with the
     * playability check; an unreadable default channel loads an empty object. Called when an
     * archive item ends or is left, on a "tv_" error, and shortly after onCreate when no channel
     * was requested.
     */
    fun startLiveTv() {
        try {
            hideTvArchive()
        } catch (e: Exception) {}

        usePlaylist = true
        isLive = true
        isTvMode = true
        PlaylistController.getInstance().listener = this

        var channel = JSONObject()
        intent.getStringExtra("chId")
        try {
            channel = ChannelCatalog.getInstance().getDefaultChannel()
        } catch (e: Exception) {}

        loadContents(channel, true)
    }

    /**
     * PlaylistController calls this to play an item; every item goes through the full playability
     * check.
     */
    override fun showItem(contents: JSONObject) {
        loadContents(contents, true)
    }

    /**
     * Reloads the current contents from a new main-thread coroutine, so the reload runs after the
     * calling callback returns; a null playContents makes it do nothing. The scope is not tied to
     * the activity.
     */
    fun restartPlayContents() {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                loadContents(playContents!!, true)
            } catch (e: Exception) {}
        }
    }

    /**
     * Called when the playlist has nothing to show. In TV mode after playback it wraps to the
     * first item; after playback elsewhere it saves progress and closes; before any playback it
     * shows the play-failure message, event-specific for "event" items.
     */
    override fun showEmpty() {
        if (isTvMode && isReady) {
            val playlist = PlaylistController.getInstance()
            playlist.index = 0
            playlist.showCurrent()
            return
        }
        if (isReady) {
            reportPlayProgress()
            finish()
            return
        }

        var errMsg = R.string.err_msg_play_fail
        try {
            val contents = playContents!!
            var type = ""
            try {
                if (!contents.isNull("type")) {
                    type = contents.getString("type")
                }
            } catch (e: Exception) {}
            if (type == "event") {
                errMsg = R.string.err_msg_event_play_fail
            }
        } catch (e: Exception) {}
        playerView.setCustomErrorMessage(resources.getString(errMsg))
    }

    /**
     * Back steps out one layer at a time: notification, EPG, channel panel, control panel, number
     * input, player controller, then a first press that only shows the exit hint. A second press
     * within three seconds returns an archive item to live TV, or else saves progress and closes
     * the player.
     */
    override fun onBackPressed() {
        if (mNotiView.visibility == View.VISIBLE) {
            notiJob?.cancel()
            mNotiView.visibility = View.GONE
            return
        }

        // Outside live mode epgHelper is null, so the first check throws and the whole overlay
        // block is skipped.
        try {
            if (epgHelper!!.isShowing()) {
                epgHelper!!.hide()
                return
            }
            if (playerFragment!!.isRootVisible()) {
                playerFragment!!.hideChannelPanel()
                return
            }
            if (liveControlFragment!!.isShowing()) {
                liveControlFragment!!.hide()
                return
            }
            if (numInputFragment!!.isRootVisible()) {
                numInputFragment!!.clearInput()
                return
            }
        } catch (e: Exception) {}

        if (playerView.isControllerVisible()) {
            playerView.hideController()
            return
        }

        if (!backPressedOnce) {
            backPressedOnce = true
            mBackExitView.visibility = View.VISIBLE

            // The hint and the flag reset together after 3,000 ms, so a slower second press counts
            // as a first one again.
            Handler().postDelayed({
                backPressedOnce = false
                mBackExitView.visibility = View.GONE
            }, 3000L)
            return
        }

        val isArchive = try {
            val contents = playContents!!
            var type = ""
            try {
                if (!contents.isNull("type")) {
                    type = contents.getString("type")
                }
            } catch (e: Exception) {}
            if (type == "tv_archive") {
                startLiveTv()
                true
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }
        if (isArchive) {
            try {
                tvArchiveFragment!!.showRootView()
            } catch (e: Exception) {}
            return
        }

        // Progress is saved while isReady and player are still set, since reportPlayProgress needs
        // both; only then are the flags cleared and the player released.
        reportPlayProgress()
        isReady = false
        isTvMode = false
        usePlaylist = false

        jobHolder.cancelJob()

        player?.let { pyr ->
            pyr.removeListener(this)
            pyr.stop()
            pyr.release()

            player = null
            statsHelper?.stop()
            statsHelper = null
        }

        // Drops the application-wide reference and the live channel record so nothing else reaches
        // this player after it closes.
        SboxApplication.playerActivity = null
        ChannelCatalog.getInstance().serverInfo = JSONObject()

        finish()
    }

    /**
     * Sets up the views and starts one of three modes from the intent: isLive starts live TV on
     * chId or the default channel, usePlayList plays the shared playlist's current item, and
     * otherwise the JSON in "contents" plays as a single item. The activity registers itself in
     * SboxApplication.playerActivity, which other methods here use to reach it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The panels and dialogs hold live objects that can't be saved, and the intent starts the
        // playback again, so no saved fragment is restored.
        super.onCreate(null)

        // Kept so onDestroy can restore the watching record that buildScreenInfo overwrites during
        // playback.
        watchingInfo = try {
            ContentsManager.getInstance().watchDog.infos["watching"]!!
        } catch (e: Exception) {
            JSONObject()
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        PlaybackSession.getInstance().info = JSONObject()

        setContentView(R.layout.player_activity)
        SboxApplication.playerActivity = this

        val request = jsonOf("function", "http.getUserAgent")
        SboxNative.getInstance().sboxJniCall(request.toString())

        playerView = findViewById(R.id.playerView)
        mBusyView = findViewById(R.id.player_busy_frame)
        mBackExitView = findViewById(R.id.backPressKeyView)
        debugRootView = findViewById(R.id.debugOverlayView)
        debugTextView = findViewById(R.id.debug_text_view)
        debugTextView2 = findViewById(R.id.debug_text_view2)
        debugTextView3 = findViewById(R.id.debug_text_view3)
        debugTextView4 = findViewById(R.id.debug_text_view4)
        serverTextView = findViewById(R.id.server_text_view)
        errCodeView = findViewById(R.id.errCodeView)

        errCodeView.visibility = View.GONE

        mNotiView = findViewById(R.id.notiView)
        notiLabel = findViewById(R.id.notiLbl)

        mNotiView.visibility = View.GONE
        backPressedOnce = false
        mBackExitView.visibility = View.GONE
        // Remembered so the loopback and rnet branches can set the label colour back after
        // StatsUpdater recolours it.
        defaultTextColor = debugTextView3.currentTextColor

        val settings = ContentsManager.getInstance().appConfig
        var showDebugView = false
        try {
            showDebugView = settings.getBoolean("showDebugView")
        } catch (e: Exception) {}
        // The overlay only shows when appConfig has showDebugView true; its labels keep being
        // updated while hidden.
        debugRootView.visibility = if (showDebugView) View.VISIBLE else View.GONE

        playerView.subtitleView!!.setStyle(CaptionStyleCompat(-1, 0, 0, 1, -16777216, null))
        playerView.setShowBuffering(1)
        playerView.setShowNextButton(false)
        playerView.setShowPreviousButton(false)
        playerView.setControllerAutoShow(false)

        epgHelper = null

        if (intent.getBooleanExtra("isLive", false)) {
            epgHelper = ProgramGuide(this, null, epgRunnable)
            usePlaylist = true
            isLive = true
            isTvMode = true
            val playlist = PlaylistController.getInstance()
            playlist.listener = this
            playlist.reset()

            var channel = JSONObject()
            val channelId = intent.getStringExtra("chId")
            var useDefaultChannel: Boolean

            try {
                // An absent or empty chId uses the default channel and schedules startLiveTv 100
                // ms later, so that channel loads here and again through startLiveTv; a failed
                // lookup loads an empty object and schedules nothing.
                if (channelId == null || channelId.isEmpty()) {
                    channel = ChannelCatalog.getInstance().getDefaultChannel()
                    useDefaultChannel = true
                } else {
                    channel = ChannelCatalog.getInstance().channelsById.getJSONObject(channelId)
                    useDefaultChannel = false
                }
            } catch (e: Exception) {
                useDefaultChannel = false
            }

            // Loads before the overlay fragments below exist; the key handlers only reach them
            // after onCreate returns, by which time they are assigned.
            loadContents(channel, true)

            if (intent.getBooleanExtra("isShowEpg", false)) {
                epgHelper!!.show(epgRunnable)
            }

            liveControlFragment = LiveControlFragment()
            val controlTransaction = supportFragmentManager.beginTransaction()
            controlTransaction.replace(R.id.liveControlView, liveControlFragment!!)
            controlTransaction.commit()
            playerFragment = LiveChannelFragment()
            val playerTransaction = supportFragmentManager.beginTransaction()
            playerTransaction.replace(R.id.playerFrameView, playerFragment!!)
            playerTransaction.commit()
            numInputFragment = NumInputFragment()
            val numInputTransaction = supportFragmentManager.beginTransaction()
            numInputTransaction.replace(R.id.numInputFrameView, numInputFragment!!)
            numInputTransaction.commit()

            if (useDefaultChannel) {
                try {
                    Handler().postDelayed({ startLiveTv() }, 100L)
                } catch (e: Exception) {}
            }

            return
        }

        if (intent.getBooleanExtra("usePlayList", false)) {
            usePlaylist = true

            try {
                // Next and previous buttons only appear when the playlist holds more than one
                // item.
                if (PlaylistController.getInstance().items.size() > 1) {
                    playerView.setShowNextButton(true)
                    playerView.setShowPreviousButton(true)
                }
            } catch (e: Exception) {}

            val playlist = PlaylistController.getInstance()
            playlist.listener = this
            playlist.showCurrent()

            return
        }

        // Single-item mode detaches and empties the shared playlist so its callbacks do not reach
        // this activity.
        usePlaylist = false
        val playlist = PlaylistController.getInstance()
        playlist.listener = null
        playlist.reset()

        val contentsExtra = intent.getStringExtra("contents")
        try {
            // An absent or invalid "contents" extra throws here, and nothing loads.
            playContents = JSONObject(contentsExtra!!)

            try {
                // The addon registered under ytKey is stored into the contents, where loadContents
                // later finds it under "addon" for the playability check and the play event.
                val addon = ContentsManager.getInstance().addons.get(playContents!!.getString("ytKey"))
                playContents!!.put("addon", addon)
            } catch (e: Exception) {}

            val contents = playContents!!
            val type = try { if (!contents.isNull("type")) contents.getString("type") else "" } catch (e: Exception) { "" }
            // Webcasts, events and xtream live items become a one-item TV-mode playlist, so errors
            // and stream ends replay them instead of closing the activity.
            if (type.equals("webcast", ignoreCase = true) ||
                type.equals("event", ignoreCase = true) ||
                type.equals("xtlive", ignoreCase = true)
            ) {
                usePlaylist = true
                isTvMode = true
                val livePlaylist = PlaylistController.getInstance()
                livePlaylist.listener = this
                livePlaylist.reset()
                livePlaylist.addItem(playContents!!)
            }

            loadContents(playContents!!, true)
        } catch (e: Exception) {}
    }

    /**
     * Registers for ContentsManager updates only in live mode and shows the live control panel if
     * it exists.
     */
    override fun onStart() {
        super.onStart()

        ContentsManager.getInstance().setWatching(buildScreenInfo())
        if (isLive) {
            ContentsManager.getInstance().observers.add(this)
        }

        liveControlFragment?.show()
    }

    /**
     * Releases the player every time the activity stops, saving progress first while player is
     * still set; onStart builds nothing, so playback only returns when a later load reaches
     * restartPlayback.
     */
    override fun onStop() {
        ContentsManager.getInstance().observers.remove(this)

        player?.let { pyr ->
            pyr.removeListener(this)
            reportPlayProgress()

            pyr.stop()
            pyr.clearMediaItems()
            pyr.release()

            player = null
            statsHelper?.stop()
            statsHelper = null
        }

        super.onStop()
    }

    /**
     * Replaces any archive panel with a new one for channel, using slide animations; with no
     * earlier panel the removal throws and is skipped.
     */
    fun showTvArchive(channel: JSONObject) {
        try {
            val transaction = SboxApplication.playerActivity!!.supportFragmentManager.beginTransaction()
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
            transaction.remove(tvArchiveFragment!!)
            transaction.commit()
        } catch (e: Exception) {}

        // The new panel is stored in tvArchiveFragment, which dispatchKeyEvent, hideTvArchive and
        // the archive return paths use.
        tvArchiveFragment = TvArchiveFragment(channel)
        val transaction = SboxApplication.playerActivity!!.supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
        transaction.add(R.id.dvrFrameView, tvArchiveFragment!!)
        transaction.commit()
    }

    /**
     * An empty text is ignored. Cancelling the previous job also cancels its pending hide, because
     * that hide is a child of the cancelled job, so a new message is never cut short by an old
     * timer.
     */
    fun showNoti(text: String) {
        if (text.isEmpty()) {
            return
        }

        notiJob?.cancel()

        // Show the message for ten seconds, then hide it
        notiJob = CoroutineScope(Dispatchers.IO).launch {
            launch(Dispatchers.Main) {
                notiLabel.text = text
                mNotiView.visibility = View.VISIBLE
            }
            delay(10000L)
            launch(Dispatchers.Main) {
                mNotiView.visibility = View.GONE
            }
        }
    }

    /**
     * Saves the position of a VOD or episode once playback was ready and has moved, then refreshes
     * its playlist card. Positions are stored in seconds and moved back 5 s unless at the end:
     * 125,400 ms becomes 120 and 4,000 ms stays 4, with d taken from the duration. Movies update
     * their existing record; episodes store a new {p, d} object. Other types return without
     * saving, and any failure is ignored.
     */
    fun reportPlayProgress() {
        try {
            if (isReady) {
                val pyr = player!!
                if (pyr.currentPosition != 0L) {
                    // Lowercased here, so the card key below only appends ":epNum" for "episode";
                    // xtEpisode cards are looked up by id alone.
                    val type = playContents!!.getString("type").lowercase(Locale.ROOT)
                    if (!type.equals("vod", ignoreCase = true) && !type.equals("xtMovie", ignoreCase = true)) {
                        if (!type.equals("episode", ignoreCase = true) && !type.equals("xtEpisode", ignoreCase = true)) {
                            return
                        }
                        val progress = JSONObject()
                        var position = player!!.currentPosition / 1000L
                        if (position > 5L && player!!.currentPosition != player!!.duration) {
                            position -= 5L
                        }
                        progress.put("p", position)
                        progress.put("d", player!!.duration / 1000L)
                        PlayDataManager.instance.updatePlayData(playContents!!, progress)
                    } else {
                        val progress = PlayDataManager.instance.resolvePlayData(playContents!!, false)
                        var position = player!!.currentPosition / 1000L
                        if (position > 5L && player!!.currentPosition != player!!.duration) {
                            position -= 5L
                        }
                        progress.put("p", position)
                        progress.put("d", player!!.duration / 1000L)
                        PlayDataManager.instance.updatePlayData(playContents!!, progress)
                    }

                    val playlist = PlaylistController.getInstance()
                    val items = playlist.items
                    if (items != null) {
                        // Rebinds the card at the playlist's current index through its presenter's
                        // cardsByKey map, so the card shows the progress just saved.
                        val item = items.get(playlist.index) as JSONObject
                        val selector = items.presenterSelector ?: throw IllegalStateException("Presenter selector must not be null")
                        val presenter = selector.getPresenter(item) as SboxPosterCardPresenter

                        val id = item.getString("id")
                        val cardKey = if (type.equals("episode", ignoreCase = true)) id + ":" + item.get("epNum") else id
                        val cardView = presenter.cardsByKey[cardKey] as BaseCardView
                        SboxPosterCardPresenter.bindCard(SboxApplication.appContext, item, cardView)
                    }
                }
            }
        } catch (e: Exception) {}
    }

    /**
     * Does nothing when there is no EPG helper.
     */
    fun hideEpg() {
        try {
            epgHelper!!.hide()
        } catch (e: Exception) {}
    }

    /** Keeps the engine and a new thread pool for it, so releaseCronet can shut both down. */
    private fun trackCronet(engine: ExperimentalCronetEngine): ExecutorService {
        activeCronetEngine = engine
        return Executors.newCachedThreadPool().also { activeCronetExecutor = it }
    }

    /**
     * A failing engine shutdown is ignored, but the executor is still shut down and both fields
     * cleared, so the next trackCronet starts from nothing.
     */
    private fun releaseCronet() {
        try {
            activeCronetEngine?.shutdown()
        } catch (e: Exception) {}
        activeCronetExecutor?.shutdown()
        activeCronetEngine = null
        activeCronetExecutor = null
    }

    fun showBusy(on: Boolean) {
        mBusyView.visibility = if (on) View.VISIBLE else View.GONE
    }

    /**
     * Restores the watching record saved in onCreate, then releases the player after saving
     * progress, closes the goblin source and shuts down Cronet.
     */
    override fun onDestroy() {
        ContentsManager.getInstance().setWatching(watchingInfo)

        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        player?.let { pyr ->
            pyr.removeListener(this)
            reportPlayProgress()

            pyr.stop()
            pyr.clearMediaItems()
            pyr.release()

            player = null
            statsHelper?.stop()
            statsHelper = null
        }

        // Detaches and closes the last goblin source, which otherwise stays open until a later
        // createSource closes it.
        try {
            goblinSource?.let {
                it.removeListener(goblinListener)
                it.close()
                goblinSource = null
            }
        } catch (e: Exception) {}
        releaseCronet()
        super.onDestroy()
    }

    /**
     * Stops the once-a-second overlay refresh while paused.
     */
    override fun onPause() {
        super.onPause()

        mainHandler.removeCallbacks(statsUpdater)
    }

    /**
     * Publishes the screen record and restarts the refresh that onPause stopped.
     */
    override fun onResume() {
        super.onResume()

        ContentsManager.getInstance().setWatching(buildScreenInfo())
        mainHandler.post(statsUpdater)
    }

    /**
     * Clears isReady, releases the player and cancels the load job; no progress is saved here.
     */
    fun releasePlayer() {
        isReady = false
        player?.let { pyr ->
            pyr.removeListener(this)
            pyr.stop()
            pyr.clearMediaItems()
            pyr.release()

            player = null
            statsHelper?.stop()
            statsHelper = null
        }

        jobHolder.cancelJob()
    }

    /**
     * PlaylistController calls this when an item is hidden, so that item's progress is saved.
     */
    override fun hideItem() {
        reportPlayProgress()
    }

    // Skips the Amlogic secure AVC decoder and the Amlogic EAC3 audio decoder
    class DecoderFilter : MediaCodecSelector {
        /**
         * Filters the platform decoder list by name substring and keeps the rest in their original
         * order, so ExoPlayer tries the next decoder instead; if only filtered decoders exist for
         * a type, the list comes back empty.
         */
        @Throws(MediaCodecUtil.DecoderQueryException::class)
        override fun getDecoderInfos(mimeType: String, requiresSecureDecoder: Boolean, requiresTunnelingDecoder: Boolean): List<MediaCodecInfo> {
            val decoderInfos = MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
            val filtered = ArrayList<MediaCodecInfo>()
            for (codecInfo in decoderInfos) {
                if (!codecInfo.name.contains("OMX.amlogic.avc.decoder.awesome.secure")) {
                    if (codecInfo.name.contains("OMX.amlogic.audio.decoder.eac3")) {
                        continue
                    }
                    filtered.add(codecInfo)
                }
            }
            return filtered
        }
    }
}
