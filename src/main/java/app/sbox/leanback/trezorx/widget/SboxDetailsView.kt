/*
 * Fills a TV details panel from a JSON content object and plays a trailer for it behind the text.
 * setContents is the entry point: it skips unchanged content, stops any running trailer, asks the
 * inner TrailerViewModel to look up a stream on a background coroutine, then fills title, episode
 * names, watched progress and, from a mediaInfo object or an addon lookup, year, plot, cast,
 * genre, duration, rating and images loaded with Glide. The view model hands a stream URL back on
 * the main thread to loadTrailerSource, which builds an ExoPlayer with its own buffering and
 * OkHttp network stack and attaches it to the player view. The player lives in the companion
 * object, so one player is shared by every instance, and releasePlayer is the one place that stops
 * it, hides the trailer and resets the view model's state.
 */
package app.sbox.leanback.trezorx.widget

import app.addons.BaseAddon
import app.addons.YoutubeAddon
import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModel
import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.SboxApplication
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import com.google.android.exoplayer2.drm.DefaultDrmSessionManagerProvider
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.synedor.leanback.exoplayer.ui.SboxPlayerView
import com.synedor.leanback.utils.SboxNative
import com.synedor.leanback.widget.CircleProgressBar
import app.channels.PlayDataManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.load.engine.GlideException
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import org.json.JSONObject
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.bumptech.glide.request.RequestListener
import app.resources.AppResources
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import storage.JsonUtils
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.google.android.exoplayer2.upstream.DefaultAllocator
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy
import java.security.KeyStore
import java.security.SecureRandom
import java.util.ArrayList
import java.util.Objects
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * The view inflates its own layout in init, and its constructor takes an AttributeSet, so it can
 * be declared in XML; the label and image fields are public vals that other code can reach
 * directly.
 */
class SboxDetailsView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {
    companion object {
        /**
         * Held in the companion object rather than per view, so a release from any SboxDetailsView
         * stops a trailer started by another; null means no trailer player exists.
         */
        private var player: ExoPlayer? = null
    }

    val bgImgView : ImageView
    val brandImgView: ImageView
    val ratingImgView: ImageView

    val titleLbl : TextView
    val yearLbl: TextView
    val durationLbl: TextView
    val plotLbl: TextView
    private val infoLay: View
    private val info1: View
    private val info2: View
    val tagLbl: TextView

    val castLbl: TextView
    val genreTitleLbl: TextView
    val genreLbl: TextView

    private val episodeTitleLay: View
    val seasonNameLbl: TextView
    val episodeNameLbl: TextView

    private var trailerView : ViewGroup
    /**
     * Shown while a trailer stream is being looked up or buffered; play makes it visible, and it
     * is hidden again once playback reaches STATE_READY, the lookup yields no URL, or something
     * fails.
     */
    private var readyPlayLay: ViewGroup
    private var playerView: SboxPlayerView

    /**
     * Watched-progress ring; visible only when updateWatchedProgress can read both a position and
     * a duration.
     */
    val watchedProgView: ViewGroup
    val watchedProgBar: CircleProgressBar
    val watchedProgLbl: TextView

    /**
     * Created directly in init rather than obtained from a ViewModelProvider; its viewModelScope
     * runs the trailer lookups.
     */
    private val viewModel: TrailerViewModel

    /**
     * Last content passed to setContents; JSONObject does not override equals, so only the same
     * object instance counts as unchanged.
     */
    var currContents: JSONObject? = null
    /**
     * Chooses which info block a non-episode shows: 0 shows info1 and hides info2, and any other
     * value does the reverse.
     */
    var viewType = 0
    /**
     * User agent sent with trailer requests; play overwrites it before each load with the stream's
     * own header, or with this same default string.
     */
    var userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/116.0.0.0 Safari/537.36"

    init {
        val inflater = LayoutInflater.from(context)
        // Inflating with this as the root attaches the layout's views to this FrameLayout, so
        // every findViewById below searches the inflated tree.
        val parentView = inflater.inflate(R.layout.sbox_details_view, this)

        this.bgImgView = parentView.findViewById(R.id.sbox_detail_bg_img)
        this.brandImgView = parentView.findViewById(R.id.sbox_detail_brand_art)
        this.ratingImgView = parentView.findViewById(R.id.sbox_detail_rating_img)
        this.titleLbl = parentView.findViewById(R.id.sbox_detail_title_lbl)
        this.yearLbl = parentView.findViewById(R.id.sbox_detail_year_lbl)
        this.durationLbl = parentView.findViewById(R.id.sbox_detail_duration_lbl)
        this.plotLbl = parentView.findViewById(R.id.sbox_detail_plot_lbl)
        this.infoLay = parentView.findViewById(R.id.sbox_detail_info_lay)
        this.info1 = parentView.findViewById(R.id.sbox_detail_info1)
        this.info2 = parentView.findViewById(R.id.sbox_detail_info2)
        this.tagLbl = parentView.findViewById(R.id.sbox_detail_tag_lbl)
        this.castLbl = parentView.findViewById(R.id.sbox_detail_cast_lbl)
        this.genreTitleLbl = parentView.findViewById(R.id.sbox_detail_genre_title_lbl)
        this.genreLbl = parentView.findViewById(R.id.sbox_detail_genre_lbl)
        this.episodeTitleLay = parentView.findViewById(R.id.sbox_detail_episode_title_lay)
        this.seasonNameLbl = parentView.findViewById(R.id.sbox_detail_season_lbl)
        this.episodeNameLbl = parentView.findViewById(R.id.sbox_detail_episode_lbl)
        this.trailerView = parentView.findViewById(R.id.sbox_detail_trailer_view)
        this.readyPlayLay = parentView.findViewById(R.id.readyPlayView)
        // Starts hidden; only a trailer lookup makes it visible.
        this.readyPlayLay.visibility = View.GONE
        this.playerView = parentView.findViewById(R.id.sbox_detail_player_view)
        // Keeps the playback controls from appearing on their own when a trailer starts.
        this.playerView.controllerAutoShow = false

        this.watchedProgView = parentView.findViewById(R.id.sbox_detail_watched_prog_view)
        this.watchedProgBar = parentView.findViewById(R.id.sbox_detail_watched_prog_bar)
        this.watchedProgLbl = parentView.findViewById(R.id.sbox_detail_watched_prog_bar_lbl)
        this.watchedProgBar.setProgressTextView(this.watchedProgLbl)

        this.viewModel = TrailerViewModel()
    }

    /**
     * Tears down the trailer: hides the trailer area with INVISIBLE, so the layout keeps its
     * space; hides the loading layout; cancels the view model's job; resets the stored trailer id;
     * then stops, releases and nulls the shared player. Any exception is swallowed, and the null
     * check lets it be called repeatedly, including from player callbacks.
     */
    fun releasePlayer() {
        try {
            this.trailerView.visibility = View.INVISIBLE
            this.readyPlayLay.visibility = View.GONE
            // Cancelling covers a lookup still in flight, whose pending main-thread steps would
            // otherwise show the loading layout or start a player for content no longer shown.
            viewModel.mJob?.cancel()
            viewModel.trailerId = ""
            if (player != null) {
                player!!.stop()
                player!!.release()
                player = null
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Inner class, so its coroutines can reach the outer view's layouts, user agent and
     * releasePlayer directly. It resolves trailer streams off the main thread and builds the
     * ExoPlayer source for them.
     */
    inner class TrailerViewModel : ViewModel() {
        /**
         * The current lookup coroutine; replaced on each play and cancelled by both play and
         * releasePlayer.
         */
        var mJob: Job? = null
        /**
         * Id of the trailer last read from mediaInfo; play compares against it to skip reloading
         * the same trailer.
         */
        var trailerId = ""
        /**
         * Per-stream entries for the separate-stream path of loadTrailerSource; play resets it to
         * empty, which selects the single-URL path.
         */
        var trailerItems = JSONArray()

        /**
         * Reads mediaInfo.trailer from the content, resolves it to a stream through YoutubeAddon
         * on Dispatchers.IO, and hands the URL to loadTrailerSource on the main thread. Missing
         * mediaInfo or trailer keys throw inside the coroutine and only hide the loading layout.
         */
        fun play(content: JSONObject) {
            mJob?.cancel()
            trailerItems = JSONArray()
            // View updates are posted with launch(Dispatchers.Main) as children of this job,
            // because views may only be touched on the main thread; cancelling the job also
            // cancels those pending children.
            mJob = viewModelScope.launch(Dispatchers.IO) {
                try {
                    val mediaInfo = content.getJSONObject("mediaInfo")
                    val newTrailerId = mediaInfo.getString("trailer")
                    // Same trailer as the stored id: nothing is reloaded, and the loading layout
                    // is left as it is.
                    if (trailerId == newTrailerId) return@launch
                    launch(Dispatchers.Main) {
                        readyPlayLay.visibility = View.VISIBLE
                    }
                    trailerId = newTrailerId
                    // The result is read as JSON with an optional url and an optional headers
                    // object; both reads below fall back quietly when keys are missing or null.
                    val streams = YoutubeAddon.getStreamForVideo(trailerId)
                    var url = ""
                    try {
                        if (!streams.isNull("url")) {
                            url = streams.getString("url")
                        }
                    } catch(ex: Exception) {
                    }
                    // Uses the stream's own User-Agent header when given, otherwise the same
                    // default string as the userAgent field.
                    val agent = try {
                        streams.getJSONObject("headers").getString("User-Agent")
                    } catch (ex: Exception) {
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/116.0.0.0 Safari/537.36"
                    }
                    // No playable URL: hide the loading layout and stop, so no player is created.
                    if (url.isEmpty()) {
                        launch(Dispatchers.Main) {
                            readyPlayLay.visibility = View.GONE
                        }
                        return@launch
                    }
                    // userAgent is written on the main thread just before loadTrailerSource reads
                    // it there, so both steps see the same value.
                    launch(Dispatchers.Main) {
                        userAgent = agent
                        loadTrailerSource(url)
                    }
                } catch (ex: Exception) {
                    launch(Dispatchers.Main) {
                        readyPlayLay.visibility = View.GONE
                    }
                }
            }
        }

        /**
         * Trust managers from the platform's default TrustManagerFactory algorithm; initialising
         * with a null KeyStore makes the factory use the system's installed certificate store.
         */
        private fun defaultTrustManagers(): Array<TrustManager> {
            val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            factory.init(null as KeyStore?)
            return factory.trustManagers
        }

        /**
         * Runs on the main thread. It releases any current player, builds a new ExoPlayer with its
         * own renderer, buffering and track-selection setup, picks a media source for the url, and
         * starts playback. The listener ties the loading and trailer layouts to the player's
         * state.
         */
        private fun loadTrailerSource(url: String) {
            // Releasing first means only one shared player exists when the new one replaces it; it
            // also cancels the view model's job and resets trailerId.
            this@SboxDetailsView.releasePlayer()
            val context = SboxApplication.appContext
            var mr_context = DefaultRenderersFactory(context)
            // 1 is ExoPlayer's EXTENSION_RENDERER_MODE_ON: extension renderers are used when
            // present, after the built-in ones.
            mr_context.setExtensionRendererMode(1)
            // Allows the video renderer up to 5000 ms to join ongoing playback.
            mr_context.setAllowedVideoJoiningTimeMs(5000L)
            val playBackBufferMs = 0
            val rebufferMs = 0
            // Buffer sizes in milliseconds for DefaultLoadControl: playback needs 1500 ms of media
            // to start and 3000 ms after a rebuffer, keeps loading until at least 50000 ms are
            // buffered, and stops at 100000 ms. The two zero values are lower bounds used only by
            // the checks below.
            val minBufferMs = 50000
            val minBackBufferMs = 1500
            val minBackReBufferMs = 3000
            val maxBufferMs = 100000

            val builder = DefaultTrackSelector(SboxApplication.appContext)
            // All values are constants, so these checks pass as written; they mirror
            // DefaultLoadControl's argument rules and would throw IllegalStateException if the
            // numbers were changed out of order, e.g. minBufferMs 1000 against 1500 for playback.
            check(minBackBufferMs >= playBackBufferMs) { "bufferForPlaybackMs cannot be less than 0" }
            check(minBackReBufferMs >= rebufferMs) { "bufferForPlaybackAfterRebufferMs cannot be less than 0" }
            check(minBufferMs >= minBackBufferMs) { "minBufferMs cannot be less than bufferForPlaybackMs" }
            check(minBufferMs >= minBackReBufferMs) { "minBufferMs cannot be less than bufferForPlaybackAfterRebufferMs" }
            check(maxBufferMs >= minBufferMs) { "maxBufferMs cannot be less than minBufferMs" }
            // trimOnReset is true, and each allocation block is 65536 bytes.
            val allocator = DefaultAllocator(true, 65536)
            // Arguments are minBufferMs, maxBufferMs, bufferForPlaybackMs and
            // bufferForPlaybackAfterRebufferMs. A byte target of -1 lets ExoPlayer size the budget
            // from the selected tracks, time thresholds win over size, and setBackBuffer(0, false)
            // keeps no media behind the play position.
            val load = DefaultLoadControl.Builder()
                .setAllocator(allocator)
                .setBufferDurationsMs(minBufferMs,
                maxBufferMs,
                minBackBufferMs,
                minBackReBufferMs)
                .setTargetBufferBytes(-1)
                .setPrioritizeTimeOverSizeThresholds(true)
                .setBackBuffer(0,
                false)
                .build()
            val context1 = SboxApplication.appContext
            // Built from the renderers factory above, then given the track selector and load
            // control before build.
            var builder2 = ExoPlayer.Builder(context1, mr_context)
            builder2.setTrackSelector(builder)
            builder2.setLoadControl(load)

            player = builder2.build()
            // Attached to the player view here; the trailer area stays hidden until the listener
            // sees STATE_READY.
            playerView.player = player
            // The trailer shows once it is ready; an error or its end releases the player.
            val detailListener = object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_READY) {
                        trailerView.visibility = View.VISIBLE
                        readyPlayLay.visibility = View.GONE
                    } else if (playbackState == Player.STATE_ENDED) this@SboxDetailsView.releasePlayer()
                }
                override fun onPlayerError(error: PlaybackException) { this@SboxDetailsView.releasePlayer() }
            }
            player!!.addListener(detailListener)

            val yt_uri = Uri.parse(url)
            val userAgent = this@SboxDetailsView.userAgent
            // There are two ways to build the source: with no trailerItems, one URL is played
            // through an HLS or progressive source; otherwise separate webm video and audio
            // entries are merged. The if-expression's value is the MediaSource handed to the
            // player.
            val mediaItem = if (trailerItems.length() == 0) {
                var headers = HttpLoggingInterceptor()
                headers.level = HttpLoggingInterceptor.Level.NONE
                val builder = OkHttpClient.Builder()
                var client = builder.build()
                // Network stack: OkHttp with the default trust managers, the default hostname
                // verifier, a cookie jar stored in SharedPreferences, and 30-second connect and
                // read timeouts; the logging interceptor is set to NONE, so it logs nothing. A
                // failure here is rethrown as RuntimeException and escapes loadTrailerSource.
                try {
                    val trustManagers = defaultTrustManagers()
                    val sslContext = SSLContext.getInstance("SSL")
                    sslContext.init(null, trustManagers, SecureRandom())
                    val sslSocketFactory = sslContext.socketFactory
                    val mCookieCache = SetCookieCache()
                    val context = SboxApplication.appContext
                    val mCookiePersistor = SharedPrefsCookiePersistor(context)
                    val cookieJar = PersistentCookieJar(mCookieCache, mCookiePersistor)
                    val builder = OkHttpClient.Builder()
                    builder.sslSocketFactory(sslSocketFactory, trustManagers[0] as X509TrustManager)
                    builder.hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
                    builder.addInterceptor(headers)
                    builder.cookieJar(cookieJar)
                    builder.connectTimeout(30, TimeUnit.SECONDS)
                    builder.readTimeout(30, TimeUnit.SECONDS)
                    client = builder.build()
                } catch (e: Exception) {
                    throw RuntimeException(e)
                }
                // OkHttp-backed data source factory that sends the chosen user agent on every
                // request.
                val mf = OkHttpDataSource.Factory(client).setUserAgent(userAgent)
                val pathSegment = yt_uri.lastPathSegment
                // Only the last path segment is checked, so a path ending in index.m3u8 goes to
                // HLS, while a path ending in playlist with m3u8 only in the query does not;
                // anything else is loaded as one progressive file.
                if (pathSegment != null && pathSegment.contains("m3u8")) {
                    val hlsExtractorFactory = DefaultHlsExtractorFactory(1, true)
                    val mediaSourceFactory = HlsMediaSource.Factory(mf)
                    mediaSourceFactory.setExtractorFactory(hlsExtractorFactory)
                    mediaSourceFactory.createMediaSource(
                        MediaItem.Builder()
                            .setMediaId("")
                            .setUri(yt_uri)
                            .setMimeType("application/x-mpegURL")
                            .build()
                    )
                }
                else {
                    // Checks whether to keep loading every 1024 bytes instead of ExoPlayer's much
                    // larger default interval, so the load control's buffer limits are consulted
                    // far more often.
                    val mediaSourceFactory = ProgressiveMediaSource.Factory(mf)
                    mediaSourceFactory.setContinueLoadingCheckIntervalBytes(1024)
                    mediaSourceFactory.createMediaSource(MediaItem.fromUri(yt_uri))
                }
            } else  {
                // Same client setup as the branch above, except that no cookie jar is attached;
                // requests here also carry a fixed Referer and X-Client-Data header.
                var headers = HttpLoggingInterceptor()
                headers.level = HttpLoggingInterceptor.Level.NONE
                val builder = OkHttpClient.Builder()
                var client = builder.build()
                try {
                    val trustManagers = defaultTrustManagers()
                    val sslContext = SSLContext.getInstance("SSL")
                    sslContext.init(null, trustManagers, SecureRandom())
                    val sslSocketFactory = sslContext.socketFactory
                    val mCookieCache = SetCookieCache()
                    val context = SboxApplication.appContext
                    val mCookiePersistor = SharedPrefsCookiePersistor(context)
                    val cookieJar = PersistentCookieJar(mCookieCache, mCookiePersistor)
                    val builder = OkHttpClient.Builder()
                    builder.sslSocketFactory(sslSocketFactory, trustManagers[0] as X509TrustManager)
                    builder.hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
                    builder.addInterceptor(headers)
                    builder.connectTimeout(30, TimeUnit.SECONDS)
                    builder.readTimeout(30, TimeUnit.SECONDS)
                    client = builder.build()
                } catch (e: Exception) {
                    throw RuntimeException(e)
                }
                val mf = OkHttpDataSource.Factory(client).setUserAgent(userAgent)
                val ref = "https://www.youtube.com/"
                val data = "CKq1yQEIkbbJAQiltskBCMG2yQEIqZ3KAQio68oBCJahywEI2+/LAQjmucwBCLS6zAEIibvMAQj2u8wBCJi9zAEI8sDMAQiawcwBCLLBzAEIxMHMAQjXwcwBCN/EzAEYq6nKAQ=="
                // Default request properties go with every request made by sources built from mf,
                // including the fallback source below.
                mf.setDefaultRequestProperties(hashMapOf<String, String>("Referer" to ref, "X-Client-Data" to data))

                // Collects one source per kept entry; the MergingMediaSource at the end plays them
                // together.
                val mediaSources = ArrayList<MediaSource>()
                var webmVideo = false
                var webmAudio = false
                // keep at most one low-resolution webm video stream and one webm audio stream
                for (index in 0 until trailerItems.length()) {
                    try {
                        val trailerItem = trailerItems.getJSONObject(index)
                        val it_mimeType = trailerItem.getString("mimeType")
                        // Parameters after the semicolon are dropped, so video/webm; codecs="vp9"
                        // is compared as video/webm.
                        val mimeType = it_mimeType.split(";")[0]
                        when (mimeType) {
                            "video/webm" -> {
                                // Example: entries with heights 1080 then 480 skip the 1080 one
                                // and keep the 480 one; a later 360 entry is then skipped because
                                // one video is already kept.
                                if (webmVideo || trailerItem.getInt("height") >= 720) {
                                    continue
                                }
                                webmVideo = true
                            }
                            "audio/webm" -> {
                                if (webmAudio) {
                                    continue
                                }
                                webmAudio = true
                            }
                            else -> continue
                        }
                        // Each kept entry gets its own progressive source with default extractors,
                        // DRM provider and error policy, identified by its itag.
                        val extractor = DefaultExtractorsFactory()
                        val mediaSourceFactory = ProgressiveMediaSource.Factory(mf, extractor)
                        val drmSessionManagerProvider = DefaultDrmSessionManagerProvider()
                        val loadErrorHandlingPolicy = DefaultLoadErrorHandlingPolicy()
                        val it_uri = trailerItem.getString("url")
                        val uri = if (it_uri == null) null else Uri.parse(
                            it_uri
                        )
                        // itag may be a number or a string; toString gives a media id either way,
                        // and a missing itag throws, so the catch drops the entry.
                        val it_itag = trailerItem.get("itag").toString()
                        Objects.requireNonNull(it_itag)
                        // A null uri throws here, and the entry is dropped by the catch.
                        val mediaItem: MediaItem = MediaItem.Builder()
                            .setMediaId(it_itag)
                            .setUri(uri!!)
                            .setMimeType(mimeType)
                            .build()

                        val mediaSource = mediaSourceFactory
                            .setDrmSessionManagerProvider(drmSessionManagerProvider)
                            .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
                            .setContinueLoadingCheckIntervalBytes(1024)
                            .createMediaSource(mediaItem)
                        mediaSources.add(mediaSource)
                    } catch (ex: Exception) { }
                }
                // without both a video and an audio stream, play the url directly
                val fallbackSource = if (!webmVideo || !webmAudio) {
                    try {
                        val yt_uri = Uri.parse(url)
                        val mediaSourceFactory = ProgressiveMediaSource.Factory(mf)
                        mediaSourceFactory.setContinueLoadingCheckIntervalBytes(1024)
                        mediaSourceFactory.createMediaSource(MediaItem.fromUri(yt_uri))
                    } catch (ex: Exception) { null }
                } else null
                // With both streams found, the merged source plays; otherwise the single-URL
                // source plays, or, if that could not be built, the merge of whatever entries were
                // kept.
                fallbackSource ?: MergingMediaSource(*mediaSources.toTypedArray())
            }

            val mediaSource = mediaItem

            // true resets the position to the start; prepare begins loading, and playWhenReady
            // starts the trailer once enough is buffered.
            player!!.setMediaSource(mediaSource, true)
            player!!.prepare()
            player!!.playWhenReady = true
        }
    }

    /**
     * Asks PlayDataManager for the saved play data and shows p divided by d as a percentage; e.g.
     * p 1800 and d 3600 give 0.5, drawn as 50. Missing p or d keys throw, and the catch hides the
     * ring.
     */
    fun updateWatchedProgress(content: JSONObject) {
        val playData = PlayDataManager.instance.resolvePlayData(content, false)
        try {
            // p is converted to Double first, so the division is not integer division; 1800 / 3600
            // as Longs would give 0.
            val progress = playData.getLong("p").toDouble() / playData.getLong("d")
            // The percentage is truncated to a whole number before animating, so 0.456 becomes 45.
            watchedProgBar.setProgressWithAnimation((progress * 100.0f).toInt().toFloat())
            watchedProgView.visibility = View.VISIBLE
        } catch (ex: Exception) {
            watchedProgView.visibility = View.GONE
        }
    }

    /**
     * Entry point for showing content. It does nothing when the same object instance is passed
     * again, unless force is true. Text fields are filled first, and any exception there returns
     * before the media details. Media details then come from mediaInfo or the addon, and images
     * load with Glide; loadThumb matters only when no media details are found. Exceptions in that
     * second part are swallowed, leaving whatever fields were already set.
     */
    fun setContents(content: JSONObject, loadThumb: Boolean = true, force : Boolean = false) {
        var isEpisode = false
        try {
            // The releasePlayer call inside stops the previous trailer before the new content's
            // lookup begins.
            if ((force || currContents != content)) {
                this@SboxDetailsView.releasePlayer()

                readyPlayLay.visibility = View.GONE
                // force resets the bar to zero before updateWatchedProgress sets it again below.
                if (force) this.watchedProgBar.progress = 0.0f

                this.currContents = content
                // Starts the trailer lookup now; it runs in the background while the rest of this
                // method fills the view.
                viewModel.play(content)

                val fieldReader = JsonUtils
                val ctype = fieldReader.getString(content, "type", "")!!
                // Episode types are matched ignoring case, so Episode and XTEPISODE also count.
                isEpisode = (ctype.equals("xtEpisode", true) ||
                             ctype.equals("episode", true))
                if (isEpisode) {
                    episodeTitleLay.visibility = View.VISIBLE
                    val seasonName = fieldReader.getString(content, "seasonName", "")!!
                    seasonNameLbl.text = "$seasonName   "
                    var episodeName = fieldReader.getString(content, "name", "")!!
                    if (episodeName.isEmpty()) episodeName = fieldReader.getString(content, "title", "")!!
                    episodeNameLbl.text = episodeName
                    // The if-expression yields the layout to hide: for an episode the general info
                    // layout, otherwise the episode title layout; the trailing .visibility =
                    // View.GONE applies to that choice.
                    infoLay
                } else {
                    if (viewType == 0) {
                        info1.visibility = View.VISIBLE
                        info2.visibility = View.INVISIBLE
                    } else {
                        info1.visibility = View.INVISIBLE
                        info2.visibility = View.VISIBLE
                    }
                    infoLay.visibility = View.VISIBLE
                    episodeTitleLay
                }.visibility = View.GONE

                // The title falls back from name to title to label; an empty result leaves the
                // label blank but visible.
                var titleName = fieldReader.getString(content, "name", "")!!
                if (titleName.isEmpty()) titleName = fieldReader.getString(content, "title", "")!!
                if (titleName.isEmpty()) titleName = fieldReader.getString(content, "label", "")!!
                titleLbl.text = titleName
                titleLbl.visibility = View.VISIBLE

                // update watched progress
                this.updateWatchedProgress(content)
            } else {
                return
            }
        } catch (ex: Exception) {
            return
        }

        // mediaInfo is taken from the content when present and not JSON null; otherwise the
        // content's addon object is asked to resolve it, and any failure leaves it null.
        var mediaInfo = try {
            if (content.isNull("mediaInfo") == false) {
                content.getJSONObject("mediaInfo")
            } else null
        } catch (ex: Exception) { null }
        if (mediaInfo == null) {
            try {
                // The content holds a live BaseAddon object under addon, not JSON data; a missing
                // or differently typed value throws and is ignored.
                val addon = content.get("addon") as BaseAddon
                mediaInfo = addon.resolveUrls(content, false)
            } catch (ex: Exception) {}
        }

        try {
            // No media details: show only a background image, clear every detail field, and hide
            // the info layout.
            if (mediaInfo == null || mediaInfo.length() <= 0) {
                if (loadThumb) {
                    // The background falls back from thumb to icon; a missing or JSON-null key
                    // counts as empty.
                    var thumbUrl = try{ if (!content.isNull("thumb")) content.getString("thumb") else "" }catch (ex: Exception){""}
                    if (thumbUrl.isEmpty()) thumbUrl = try{ if (!content.isNull("icon")) content.getString("icon") else "" }catch (ex: Exception){""}

                    if (thumbUrl.isNotEmpty()) {
                        val json = JSONObject()
                        json.put("function", "omni.converThumbUrl")
                        json.put("url", thumbUrl)
                        // The thumbnail URL is passed to the native SboxNative call inside a JSON
                        // request, and the string it returns is what Glide loads.
                        val sn = SboxNative.getInstance()
                        thumbUrl = sn.sboxJniCall(json.toString())

                        // Crossfades from the previous image over 300 ms.
                        val fade = DrawableCrossFadeFactory.Builder(300).setCrossFadeEnabled(true).build()
                        val transitionOptions = DrawableTransitionOptions()
                        transitionOptions.crossFade(fade)
                        Glide.with(this.context)
                            .load(thumbUrl)
                            .transition(transitionOptions)
                            .into(this.bgImgView)
                    } else {
                        // With neither thumb nor icon, the app's default thumbnail is shown; with
                        // loadThumb false, the background is cleared instead.
                        bgImgView.setImageResource(AppResources.defaultThumb)
                    }
                } else {
                    bgImgView.setImageDrawable(null)
                }
                brandImgView.setImageDrawable(null)
                ratingImgView.setImageDrawable(null)
                yearLbl.text = null
                durationLbl.text = null
                plotLbl.text = null
                castLbl.text = null
                genreLbl.text = null
                infoLay.visibility = View.INVISIBLE
            } else {
                val fieldReader = JsonUtils
                var year = fieldReader.getInt(mediaInfo, "year", 0)
                // A year of 0 or a missing year shows nothing rather than 0.
                yearLbl.text = if (year > 0) year.toString() else null
                var plot = fieldReader.getString(mediaInfo, "plot", "")
                plotLbl.text = plot
                var cast = fieldReader.getString(mediaInfo, "actor", "")
                castLbl.text = cast
                // When genre is empty, the director is shown under the director heading instead,
                // so the heading matches the text shown.
                var genre = fieldReader.getString(mediaInfo, "genre", "")!!
                if (genre.isNotEmpty()) genreTitleLbl.setText(R.string.genres)
                else {
                    genre = fieldReader.getString(mediaInfo, "director", "")!!
                    genreTitleLbl.setText(R.string.director)
                }
                genreLbl.text = genre

                // The tag line falls back to whatever genreLbl now shows, genre or director.
                var tag = fieldReader.getString(mediaInfo, "tags", "")!!
                if (tag.isEmpty()) {
                    tag = genreLbl.text as String
                }
                tagLbl.text = tag

                // Types are compared case-sensitively here: series and season show the
                // season-count label instead of a duration.
                val type = fieldReader.getString(content, "type", "")!!
                if (type=="series" || type=="season") {
                    var seasonTag = fieldReader.getString(mediaInfo, "numSeasonsLabel", "")
                    durationLbl.text = seasonTag
                } else {
                    val duration = fieldReader.getInt(mediaInfo, "duration", 0)
                    if (duration <= 0) durationLbl.text = null
                    else {
                        // duration counts minutes: 135 gives 2 hours and 15, shown as 2h 15m; 45
                        // gives 0 hours and shows 45m; 0 or a missing value clears the label.
                        val hours = duration / 60
                        if (hours> 0) durationLbl.text =
                            String.format("%dh %dm", hours, duration %60)
                        else durationLbl.text =
                            String.format("%dm", duration)
                    }
                }

                var ratingImage = 0
                var rating = fieldReader.getInt(mediaInfo, "rating", -1)
                // A rating of -1, which is also the default when the key is missing, falls back to
                // age, whose default is 0: ages 12 to 14 map to ic_rate_976, 15 to 17 to
                // ic_rate_977, below 12 (including 0) to ic_rate_975, and 18 and over to
                // ic_rate_978.
                if (rating == -1) {
                    // no rating code given, fall back to the age
                    rating = fieldReader.getInt(mediaInfo, "age", 0)
                    if (rating in 12..14) ratingImage = R.drawable.ic_rate_976
                    else if (rating in 15..17) ratingImage = R.drawable.ic_rate_977
                    else if (rating < 18) ratingImage = R.drawable.ic_rate_975
                    else ratingImage = R.drawable.ic_rate_978
                } else {
                    // Listed rating codes map onto the same four images as the age ranges; e.g.
                    // 999 maps to ic_rate_977, and an unlisted code such as 1 falls to
                    // ic_rate_975.
                    ratingImage = when (rating) {
                        705, 976, 998 -> R.drawable.ic_rate_976
                        24306, 706, 138, 978, 1000 -> R.drawable.ic_rate_978
                        123, 7168, 136, 137, 977, 999 -> R.drawable.ic_rate_977
                        else -> R.drawable.ic_rate_975
                    }
                }
                ratingImgView.setImageResource(ratingImage)

                // With brand art, the text title is hidden in favour of the image, and the
                // listener shows it again if loading fails. Returning false from both callbacks
                // lets Glide handle the result as usual.
                val brandArtUrl = fieldReader.getString(mediaInfo, "brandArt", null)
                if (!brandArtUrl.isNullOrEmpty()) {
                    titleLbl.visibility = View.GONE
                    Glide.with(this.context)
                        .load(brandArtUrl)
                        .listener(object : RequestListener<Drawable> {
                            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                                // show the text title when the brand art cannot be loaded
                                titleLbl.visibility = View.VISIBLE
                                return false
                            }

                            override fun onResourceReady(
                                resource: Drawable,
                                model: Any,
                                target: Target<Drawable>?,
                                dataSource: DataSource,
                                isFirstResource: Boolean
                            ): Boolean {
                                return false
                            }
                        })
                        .into(brandImgView)
                } else {
                    brandImgView.setImageDrawable(null)
                }

                // One 300 ms crossfade, shared by whichever background is chosen below.
                val fade = DrawableCrossFadeFactory.Builder(300).setCrossFadeEnabled(true).build()
                // Episodes fall back from backdrop to fanArt to icon; other types use backdrop,
                // fanArt, thumb, then icon. When none is set, the background is cleared.
                if (isEpisode) {
                    var bg_url = fieldReader.getString(mediaInfo, "backdrop", null)
                    if (bg_url.isNullOrEmpty()) bg_url = fieldReader.getString(mediaInfo, "fanArt", null)
                    if (bg_url.isNullOrEmpty()) bg_url = fieldReader.getString(content, "icon", null)
                    if (!bg_url.isNullOrEmpty()) {
                        val transitionOptions = DrawableTransitionOptions()
                        transitionOptions.crossFade(fade)
                        Glide.with(this.context)
                            .load(bg_url)
                            .transition(transitionOptions)
                            .into(this.bgImgView)
                    } else {
                        bgImgView.setImageDrawable(null)
                    }
                } else {
                    var bg_url = fieldReader.getString(mediaInfo, "backdrop", null)
                    if (bg_url.isNullOrEmpty()) bg_url = fieldReader.getString(mediaInfo, "fanArt", null)
                    if (bg_url.isNullOrEmpty()) bg_url = fieldReader.getString(content, "thumb", "")!!
                    if (bg_url.isEmpty()) bg_url = fieldReader.getString(content, "icon", "")!!

                    if (bg_url.isNotEmpty()) {
                        val transitionOptions = DrawableTransitionOptions()
                        transitionOptions.crossFade(fade)
                        Glide.with(this.context)
                            .load(bg_url)
                            .transition(transitionOptions)
                            .into(this.bgImgView)
                    } else {
                        bgImgView.setImageDrawable(null)
                    }
                }
            }
        } catch (ex: Exception) {
        }
    }

}
