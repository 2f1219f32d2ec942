/*
 * Runs a background peer streaming service: it joins a peer network through native calls, waits
 * for the signaling client to supply a peer identity, then repeats sessions until shut down. In
 * each session, one child coroutine sends periodic peer reports and acts on server commands, and
 * another resolves the requested channel URL and restreams it with FFmpeg into an HLS directory
 * that the local stream server serves. The main coroutine connects the two. It moves channel
 * requests into pendingUrl, hands callers to the stream server and follows foreground and
 * background changes. When a restart is requested it cancels both workers and begins a fresh
 * session. All coordination runs through the atomic fields; config must be assigned before start,
 * and shutdown undoes start.
 */
package app.sbox.secure5

import android.net.Uri
import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.sbox.leanback.trezorx.SboxApplication
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback
import com.arthenica.ffmpegkit.Level
import com.arthenica.ffmpegkit.LogCallback
import com.arthenica.ffmpegkit.StatisticsCallback
import com.synedor.goblin.GoblinCore
import com.synedor.leanback.utils.SboxNative
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext
import network.DohResolver
import network.NetworkClient
import java.io.File
import java.net.InetAddress
import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import app.channels.ContentsManager
import app.channels.GoblinManager
import okhttp3.Cache
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import com.synedor.goblin.NptClient

/**
 * Acts as its own coroutine scope. The SupervisorJob keeps one failing child from cancelling its
 * siblings, and Dispatchers.IO suits the loops, which block on native calls, network requests and
 * DNS lookups.
 */
object Secure5Service : CoroutineScope {
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

    private val jsonFormat = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    }

    /**
     * Must be assigned before start, because the join loop and buildPeerReport read peerName,
     * cmsHost, p2pUb and providerId from it; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var config: ServiceConfig

    /**
     * localAddress is expected to end in a port after its last "|", which the main loop parses
     * when a caller arrives.
     */
    data class NptListenerInfo(val peerId: String, val peerKey: String, val localAddress: String)
    /**
     * Carries a copy of the listener info that was current when the remote peer connected, so
     * later changes to peerInfo do not alter it.
     */
    data class NptNewCallerInfo(val localPeerId: String, val localAddress: String, val remotePeerId: String,
                                val remoteAddress: String, val listenerInfo: NptListenerInfo)
    /**
     * Snapshot type returned by getState; ffmpegLog carries resolveStatus and ready carries
     * streaming.
     */
    data class ServiceState(val enabled: Boolean, val channel: JSONObject, val peerId: String, val peerKey: String,
                            val peerProtocol: String, var numberOfConnections: Int, var ffmpegLog: String,
                            var ready: Boolean)

    /**
     * Guards start and shutdown against repeated calls; every loop in the service checks it to
     * know when to exit.
     */
    var running = AtomicBoolean(false)
    lateinit var mainJob: Job
    var pollJob: Job? = null
    var resolveJob: Job? = null
    /**
     * Filled by a successful join; it becomes the active channel only when no channel argument is
     * given and useCachedChannel is true.
     */
    var cachedChannel = AtomicReference<JSONObject?>(null)
    /**
     * One-shot handoff: the main loop consumes a non-null value, turns it into pendingUrl and
     * clears it.
     */
    val channel = AtomicReference<JSONObject?>(null)
    /**
     * The channel currently being served; its url is reported as "scu" while streaming in the
     * foreground.
     */
    val lastCommand = AtomicReference<JSONObject?>(null)
    /**
     * Handoff from the main loop to the resolve job; a new value also makes the resolve job cancel
     * the running FFmpeg session and switch.
     */
    val pendingUrl = AtomicReference<String?>(null)
    /**
     * Becomes true only after FFmpeg has sent statistics for about 100 polling ticks; it gates
     * caller acceptance and the reported connection count.
     */
    val streaming = AtomicBoolean(false)
    /**
     * Active identity used in reports; the listener only writes pendingPeerInfo, and the main
     * coroutine promotes it here.
     */
    var peerInfo = AtomicReference<NptListenerInfo?>(null)
    var newCallerInfo = AtomicReference<NptNewCallerInfo?>(null)
    var pendingPeerInfo = AtomicReference<NptListenerInfo?>(null)
    var nptConnected = AtomicBoolean(false)
    /**
     * Reset to 0 at each session start and channel change, and refreshed from the stream server
     * about once a second.
     */
    var connectionCount = 0
    /**
     * Uptime of the last report that got a non-empty answer; 0 makes the poll job report
     * immediately.
     */
    val lastReportMillis = AtomicLong(0L)
    /**
     * Both intervals are in milliseconds, while the server sends them in seconds; e.g. report_intv
     * 15 becomes 15000.
     */
    val tryJoinIntervalMs = AtomicLong(60_000L)
    val reportIntervalMs = AtomicLong(20_000L)
    /**
     * Ends the current session loop when set; the poll job sets it on a restart-server command or
     * once a non-zero restartDeadlineMillis has passed.
     */
    val restartRequested = AtomicBoolean(false)
    val restartDeadlineMillis = AtomicLong(0L)
    var resolveStatus = ""
    /**
     * Holds the value read from SboxApplication.instance.initialized, defaulting to true when that
     * read fails.
     */
    val inBackground = AtomicBoolean(false)
    val enabled: Boolean = true
    var useCachedChannel = false

    /**
     * Callbacks only store state in atomics; the main coroutine polls and acts on them. A
     * connection is recorded only once a listener identity exists.
     */
    val nptClient = NptClient(object : NptClient.Listener {
        override fun onConnectionChanged(connected: Boolean) {
            nptConnected.set(connected)
        }

        override fun onReady(peerId: String, peerKey: String, localAddress: String) {
            pendingPeerInfo.set(NptListenerInfo(peerId, peerKey, localAddress))
        }

        override fun onConnected(localPeerId: String, localAddress: String, remotePeerId: String,
                                 remoteAddress: String) {
            val listenerInfo = peerInfo.get()
            if (listenerInfo != null) {
                newCallerInfo.set(NptNewCallerInfo(localPeerId, localAddress, remotePeerId, remoteAddress,
                    listenerInfo.copy()))
            }
        }
    })

    /**
     * Replaced from args on each start and passed to the URL resolver with every resolve request.
     */
    private var pfxInfo = JSONObject()

    /**
     * Runs restarts in viewModelScope rather than the service scope, so cancelling mainJob during
     * shutdown does not cancel the restart itself.
     */
    class ServiceViewModel : ViewModel() {
        var job: Job? = null

        // Stops the service and starts it again after the given delay
        fun restart(args: Map<String, Any>, delayMillis: Long) {
            // Cancels any earlier pending restart so that only the latest request goes through.
            job?.cancel()
            job = viewModelScope.launch(Dispatchers.IO) {
                // Blocks until the main job has finished, so the following start sees running
                // false and launches a fresh session.
                Secure5Service.shutdown()
                delay(delayMillis)
                Secure5Service.start(args)
            }
        }
    }

    var viewModel = ServiceViewModel()

    /**
     * Sends a peer report synchronously through the native bridge and returns its raw answer, or
     * null when the answer is null.
     */
    private fun buildPeerReport(): String? {
        val lastCmd = lastCommand.get()
        val peerName = config.peerName
        val peerId = peerInfo.get()?.peerId ?: ""
        val peerKey = peerInfo.get()?.peerKey ?: ""
        // The channel url is reported only while the signaling client is connected, the app is in
        // the foreground and the stream is running.
        val nptUrl = if (nptConnected.get() && !inBackground.get() && streaming.get()) {
            lastCmd?.get("url") as? String
        } else {
            null
        }
        val json = JSONObject()
        json.put("function", "goblin.peerReport")
        json.put("bu", config.cmsHost)
        json.put("p2pUb", config.p2pUb)
        json.put("app", "trezorx")
        json.put("pi", peerId)
        json.put("pn", peerName)
        json.put("pk", peerKey)
        // Connections count only while streaming; otherwise 0 is reported.
        json.put("cnt", if (streaming.get()) connectionCount else 0)
        json.put("ra", 0.0)
        json.put("ta", 0.0)
        json.put("rs", 0.0)
        json.put("la", 0.0)
        json.put("pid", config.providerId)
        json.put("appState", if (inBackground.get()) "background" else "foreground")
        if (nptUrl != null && nptUrl.isNotEmpty()) {
            json.put("scu", nptUrl)
        }

        val response = SboxNative.getInstance().sboxJniCall(json.toString())
        try {
            // Only a non-empty answer counts as a report; an empty or null answer leaves
            // lastReportMillis unchanged, so the poll job reports again on its next check.
            if (response!!.isNotEmpty()) {
                lastReportMillis.set(SystemClock.uptimeMillis())
            }
        } catch (_: Exception) {
        }
        return response
    }

    /**
     * Deletes the whole .tmp directory under filesDir; used before and after every FFmpeg run and
     * on shutdown.
     */
    private fun clearTempDir() {
        val tmpDir = File(SboxApplication.appContext.filesDir, ".tmp")
        if (tmpDir.exists()) {
            tmpDir.deleteRecursively()
        }
    }

    /**
     * Empties the HLS output directory by running rm -rf through the shell, ignoring failures. It
     * then recreates the directory and restarts the stream server on the parent stream directory,
     * so no stale playlist or segments remain.
     */
    private fun resetHlsStream() {
        val basePath = SboxApplication.appContext.filesDir.absolutePath + "/securex"
        val hlsDirPath = "$basePath/stream/hls"
        val hlsDir = File(hlsDirPath)
        if (hlsDir.exists()) {
            val hlsPath = hlsDir.absolutePath
            try {
                Runtime.getRuntime().exec("rm -rf $hlsPath").waitFor()
            } catch (_: Exception) {
            }
        }
        hlsDir.mkdirs()
        PeerEngine.server?.startStreamServer(File("$basePath/stream"), "sec5")
    }

    /**
     * Returns at once if already running. Otherwise it launches mainJob, which joins, waits for
     * the engine and a peer identity, then repeats sessions until running is cleared.
     */
    fun start(args: Map<String, Any>) {
        if (running.get()) {
            return
        }
        running.set(true)
        mainJob = launch {
            val appContext = SboxApplication.appContext

            // Join the peer network; retried every join interval until a channel with hashes is offered
            var lastJoinMillis = 0L
            while (running.get()) {
                // Waits until the join interval has passed since the last attempt. With
                // lastJoinMillis at 0 the first attempt runs at once unless device uptime is still
                // below the interval.
                if (SystemClock.uptimeMillis() - lastJoinMillis < tryJoinIntervalMs.get()) {
                    delay(500L)
                    continue
                }
                var join = false
                // Runs once per join attempt; it repeats without the outer interval only when the
                // answer lacks a readable result, after a 15 s wait.
                while (running.get()) {
                    val peerName = config.peerName
                    val peerId = peerInfo.get()?.peerId ?: ""
                    val peerKey = peerInfo.get()?.peerKey ?: ""
                    var response = JSONObject()
                    val json = JSONObject()
                    json.put("function", "goblin.peerJoin")
                    json.put("bu", config.cmsHost)
                    json.put("p2pUb", config.p2pUb)
                    json.put("app", "trezorx")
                    json.put("pi", peerId)
                    json.put("pn", peerName)
                    json.put("pk", peerKey)
                    json.put("appState", if (inBackground.get()) "background" else "foreground")
                    json.put("appIndicator", ContentsManager.getInstance().appIndicator)
                    val jsonString = SboxNative.getInstance().sboxJniCall(json.toString())
                    try {
                        response = JSONObject(jsonString)
                    } catch (_: Exception) {
                    }
                    // An unparsable answer leaves response empty, so getInt fails here and the
                    // same attempt is retried after 15 s.
                    val result = try {
                        response.getInt("result")
                    } catch (_: Exception) {
                        delay(15_000L)
                        continue
                    }
                    try {
                        // Missing interval keys fall back to 60 s and 20 s; e.g. tryjoin_intv 30
                        // sets 30000 ms.
                        tryJoinIntervalMs.set(
                            1000L * try { response.getInt("tryjoin_intv") } catch (_: Exception) { 60 }
                        )
                    } catch (_: Exception) {
                    }
                    try {
                        reportIntervalMs.set(
                            1000L * try { response.getInt("report_intv") } catch (_: Exception) { 20 }
                        )
                    } catch (_: Exception) {
                    }
                    // Result 0 offers a channel. Any missing ch_id, ch_name, hashes, service_url
                    // or peer_key aborts the block, leaving join false and cachedChannel
                    // unchanged; hash entries that cannot be read as strings are skipped.
                    if (result == 0) {
                        try {
                            val chId = response.getString("ch_id")
                            val chName = response.getString("ch_name")
                            val hashes = ArrayList<String>()
                            val hashObj = response.getJSONArray("hashes")
                            for (i in 0 until hashObj.length()) {
                                try {
                                    hashes.add(hashObj.getString(i))
                                } catch (_: Exception) {
                                }
                            }
                            val url = response.getString("service_url")
                            val key = response.getString("peer_key")
                            config.providerId = try { response.getInt("provider_id") } catch (_: Exception) { 0 }
                            // A join succeeds only with at least one hash; otherwise the outer
                            // loop waits a full interval and asks again.
                            join = hashes.isNotEmpty()
                            cachedChannel.set(JSONObject().apply {
                                put("url", url)
                                put("key", key)
                                put("hashes", hashes)
                                put("name", chName)
                            })
                        } catch (_: Exception) {
                        }
                    }
                    break
                }
                lastJoinMillis = SystemClock.uptimeMillis()
                if (join) {
                    break
                }
            }
            // Waits for the peer engine before configuring its server host.
            while (running.get() && !PeerEngine.ready) {
                delay(100L)
            }
            val serverHost = args["nptServerHost"] as? String
            // A failed lookup gives an empty host address rather than stopping the service.
            val hostAddress = try {
                InetAddress.getByName(serverHost ?: "relay-server.example").hostAddress ?: ""
            } catch (_: Exception) {
                ""
            }
            PeerEngine.server?.setServerHost(hostAddress)
            delay(2000L)

            // A missing or non-JSONObject pfxInfo argument gives an empty object.
            pfxInfo = try {
                args["pfxInfo"] as JSONObject
            } catch (_: Exception) {
                JSONObject()
            }
            connectionCount = 0
            resolveStatus = ""
            restartDeadlineMillis.set(0L)
            restartRequested.set(false)

            var inBg = true
            try {
                // If the application instance is null, the !! throws and inBg keeps its default of
                // true.
                inBg = SboxApplication.instance!!.initialized
            } catch (_: Exception) {
            }
            inBackground.set(inBg)

            // Start the NPT client for signaling
            if (!nptClient.started) {
                // Marked started before connecting, so later sessions and restarts reuse the
                // client instead of connecting again.
                nptClient.started = true
                nptClient.secureConnection = (args["secureConnection"] as? Boolean) ?: true
                nptClient.serverHost = (args["nptServerHost"] as? String) ?: "localhost"
                nptClient.serverPort = (args["nptServerPort"] as? Int) ?: 1234
                nptClient.connect()
            }

            // Both a live signaling connection and a ready identity are needed; the pending
            // identity is consumed so it is not applied twice.
            while (running.get()) {
                val connected = nptConnected.get()
                val pi = pendingPeerInfo.get()
                if (connected && pi != null) {
                    pendingPeerInfo.set(null)
                    peerInfo.set(pi)
                    break
                }
                delay(500L)
            }

            // Shutdown during the wait stops the signaling client and ends the job without
            // starting a session.
            if (!running.get()) {
                nptClient.stop()
                return@launch
            }

            // Each pass is one session: reset counters, launch the poll and resolve jobs,
            // supervise them, then cancel both before the next pass.
            while (true) {
                if (!running.get()) {
                    nptClient.stop()
                    return@launch
                }
                connectionCount = 0
                streaming.set(false)
                resolveStatus = ""
                restartDeadlineMillis.set(0L)
                restartRequested.set(false)

                // Reports to the server and handles the commands it answers with
                pollJob = launch {
                    // Forces the first report of a session at once.
                    lastReportMillis.set(0L)
                    while (true) {
                        while (true) {
                            if (!running.get()) {
                                return@launch
                            }
                            // Reports once the interval has passed; e.g. with 20000 ms and a last
                            // report at uptime 100000, the next goes out at 120000 or later.
                            if (SystemClock.uptimeMillis() - lastReportMillis.get() >= reportIntervalMs.get()) {
                                break
                            }
                            // A passed deadline is converted into restartRequested, and the poll
                            // job ends itself so the session can wind down.
                            val restartAt = restartDeadlineMillis.get()
                            if (restartAt != 0L && restartAt < SystemClock.uptimeMillis()) {
                                restartDeadlineMillis.set(0L)
                                restartRequested.set(true)
                                return@launch
                            }
                            delay(500L)
                        }
                        // Retries the report every second until an answer parses as JSON, handles
                        // that one answer, then returns to waiting.
                        while (running.get()) {
                            val reportResponse = buildPeerReport()
                            val response = try {
                                JSONObject(reportResponse)
                            } catch (_: Exception) {
                                delay(1000L)
                                continue
                            }
                            try {
                                // A missing key keeps the current interval, recomputed from its
                                // millisecond value.
                                tryJoinIntervalMs.set(1000L * try {
                                    response.getInt("tryjoin_intv")
                                } catch (_: Exception) {
                                    (tryJoinIntervalMs.get() / 1000L).toInt()
                                })
                            } catch (_: Exception) {
                            }
                            try {
                                reportIntervalMs.set(1000L * try {
                                    response.getInt("report_intv")
                                } catch (_: Exception) {
                                    (reportIntervalMs.get() / 1000L).toInt()
                                })
                            } catch (_: Exception) {
                            }
                            try {
                                // kill-server asks the view model for a full shutdown and a start
                                // after the join interval; restart-server only ends the current
                                // session. A missing cmd throws and is ignored.
                                if (response.getString("cmd").equals("kill-server", ignoreCase = true)) {
                                    GoblinManager.getInstance().lastCommand = JSONObject()
                                    viewModel.restart(args, tryJoinIntervalMs.get())
                                } else if (response.getString("cmd").equals("restart-server", ignoreCase = true)) {
                                    GoblinManager.getInstance().lastCommand = JSONObject()
                                    restartRequested.set(true)
                                }
                            } catch (_: Exception) {
                            }
                            break
                        }
                    }
                }

                // Resolves the pending channel url and restreams it to HLS
                resolveJob = launch {
                    while (true) {
                        if (!running.get()) {
                            return@launch
                        }
                        // Each pass starts as not streaming and waits for the next requested url.
                        streaming.set(false)
                        var originalUrl: String? = null
                        while (running.get() && pendingUrl.get() == null) {
                            delay(100L)
                        }
                        if (pendingUrl.get() != null) {
                            // getAndSet takes and clears the request, so any later non-null
                            // pendingUrl always means a newer request.
                            originalUrl = pendingUrl.getAndSet(null)
                        }
                        // Keeps retrying the same url until a run ends with a new url waiting or
                        // the service stops.
                        while (running.get()) {
                            val sourceUrl = originalUrl ?: break
                            resolveStatus = "Resolving..."
                            val pfx = pfxInfo
                            val tryFormat = "ts"
                            // With tryFormat fixed to "ts", any ".m3u8" becomes ".ts"; e.g. a url
                            // ending in /index.m3u8 ends in /index.ts.
                            val url = if (tryFormat == "m3u8") {
                                sourceUrl.replace(".ts", ".m3u8")
                            } else {
                                sourceUrl.replace(".m3u8", ".ts")
                            }
                            try {
                                URL(url)
                            } catch (_: Exception) {
                            }
                            try {
                                URL(url)
                            } catch (_: Exception) {
                            }
                            val cmd = JSONObject()
                            cmd.put("url", url)
                            cmd.put("nxt", true)
                            cmd.put("pfxInfo", pfx)
                            // Redirects are disabled so a 3xx answer can be read here and its
                            // Location used as the resolved url.
                            val clientBuilder = GoblinCore.urlResolver.configureClient(
                                OkHttpClient.Builder().followRedirects(false), cmd)
                            val requestBuilder = GoblinCore.urlResolver.configureRequest(Request.Builder(), cmd, true)
                            clientBuilder.connectTimeout(10L, TimeUnit.SECONDS)
                            clientBuilder.readTimeout(30L, TimeUnit.SECONDS)
                            val client = clientBuilder.build()
                            requestBuilder.url(url)
                            val request = requestBuilder.build()

                            // Redirect target, or the decrypted body of the answer
                            val resolvedUrl: String? = try {
                                val response = client.newCall(request).execute()
                                // A non-2xx answer yields its Location header only when it is a
                                // redirect; a 2xx body is decrypted by the native xt.decrypt call,
                                // whose result is used as the url.
                                if (!response.isSuccessful) {
                                    response.use { if (it.isRedirect) it.header("Location") else null }
                                } else {
                                    val body = response.body?.string()
                                    if (body != null) {
                                        val json = JSONObject()
                                        json.put("function", "xt.decrypt")
                                        json.put("str", body)
                                        SboxNative.getInstance().sboxJniCall(json.toString())
                                    } else {
                                        null
                                    }
                                }
                            } catch (_: Exception) {
                                null
                            }

                            val target: Pair<String, String>? = if (resolvedUrl != null) {
                                try {
                                    // An unparsable resolved url gives no target, which the code
                                    // below treats as a resolve failure.
                                    Pair("http://" + URL(resolvedUrl).host + ":50111/live/stream", resolvedUrl)
                                } catch (_: Exception) {
                                    null
                                }
                            } else {
                                null
                            }

                            var stream: Pair<Int, String>? = null
                            if (target != null) {
                                val (relayUrl, realUrl) = target
                                val host: String? = try {
                                    URL(realUrl).host
                                } catch (_: Exception) {
                                    null
                                }
                                if (host != null) {
                                    var realUrlHost: String = host
                                    // Look the host up over DNS-over-HTTPS
                                    try {
                                        // Uses a 10 MiB (10485760-byte) HTTP cache; the DoH
                                        // endpoint can be overridden by the sbox.doh.url system
                                        // property.
                                        val cache = NetworkClient.cacheFor(File(SboxApplication.appContext.cacheDir, "okhttpcache"),
                                            10485760L)
                                        val bootstrapClient = OkHttpClient.Builder().cache(cache).build()
                                        val dohUrl = System.getProperty("sbox.doh.url", "https://1.1.1.1/dns-query").toHttpUrl()
                                        val urlInfos = ContentsManager.getInstance().dohReqInfos
                                        val resolver = DohResolver(bootstrapClient.newBuilder().dns(Dns.SYSTEM).build(),
                                            dohUrl, urlInfos, true, false, false, true)
                                        val addresses: List<String> = try {
                                            resolver.lookup(realUrlHost).map { it.hostAddress!! }
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                            emptyList()
                                        }
                                        // The first resolved address replaces the hostname; no
                                        // address or any failure keeps the original hostname.
                                        val address = addresses.getOrNull(0)
                                        if (address != null) {
                                            realUrlHost = address
                                        }
                                    } catch (_: Exception) {
                                    }
                                    val uri = Uri.parse(realUrl)
                                    val playUrl = uri.buildUpon().apply {
                                        scheme("https")
                                        encodedAuthority("$realUrlHost:8889")
                                    }.build().toString().replace("/live/play", "")
                                    stream = Pair(0, playUrl)
                                }
                            }

                            val streamUrl = stream?.second
                            // On failure the status is shown for 5 s, then the loop gives up if a
                            // newer url is waiting or retries the same one.
                            if (streamUrl == null) {
                                resolveStatus = "Resolving fail"
                                delay(5000L)
                                if (pendingUrl.get() != null) {
                                    break
                                }
                                continue
                            }

                            resolveStatus = "Connecting..."
                            val lastActivityMillis = AtomicLong()
                            lastActivityMillis.set(SystemClock.uptimeMillis())
                            FFmpegKitConfig.setLogLevel(Level.AV_LOG_QUIET)
                            // Clears the HLS output and temp files before FFmpeg starts writing.
                            resetHlsStream()
                            clearTempDir()
                            val context = SboxApplication.appContext
                            val hlsPath = SboxApplication.appContext.filesDir.absolutePath + "/securex" +
                                    "/stream/hls"
                            // Joins the cot_pc and sin values with "; "; the cookie stays empty
                            // when neither is available.
                            var cookie = if (ContentsManager.getInstance().defaultNotice.isNotEmpty()) {
                                "cot_pc=" + ContentsManager.getInstance().defaultNotice
                            } else {
                                ""
                            }
                            try {
                                val key = ContentsManager.getInstance().dohReqInfo.getString("sin")
                                if (key.isNotEmpty()) {
                                    if (cookie.isNotEmpty()) {
                                        cookie += "; "
                                    }
                                    cookie = cookie + "sin=" + key
                                }
                            } catch (_: Exception) {
                            }
                            // Reads the input at native rate, sends the cookie and user agent as
                            // headers, and copies codecs into 10 s HLS segments, keeping five in
                            // the playlist and deleting older ones.
                            val arguments = arrayOf(
                                "-re", "-headers",
                                "Cookie: $cookie;\r\nUser-Agent: ${NetworkClient.getInstance().userAgent}\r\n"
                            ) + arrayOf(
                                "-i", streamUrl, "-timeout", "20", "-rw_timeout", "20000000"
                            ) + arrayOf(
                                "-codec", "copy", "-f", "hls", "-hls_time", "10", "-hls_list_size", "5",
                                "-hls_flags", "delete_segments", "-hls_segment_filename", "$hlsPath/1_%d.ts",
                                "$hlsPath/1_.m3u8"
                            )
                            var finished = false
                            val receiving = AtomicBoolean(false)
                            // Runs asynchronously; completion sets finished, and each statistics
                            // callback marks data as received and refreshes the activity time.
                            val session = FFmpegKit.executeWithArgumentsAsync(arguments,
                                FFmpegSessionCompleteCallback { finished = true },
                                LogCallback { },
                                StatisticsCallback {
                                    receiving.set(true)
                                    lastActivityMillis.set(SystemClock.uptimeMillis())
                                }
                            )

                            var statsTicks = 0
                            var checks = 0
                            // Polls every 100 ms until FFmpeg finishes, a new url arrives, it
                            // stalls or the service stops.
                            while (running.get() && !finished) {
                                delay(100L)
                                if (pendingUrl.get() != null) {
                                    FFmpegKit.cancel(session.sessionId)
                                    break
                                }
                                // Counts polls after the first statistics while not yet streaming.
                                // At tick 10 (about 1 s) temp files are cleared, and at tick 100
                                // (about 10 s) the stream is marked ready, GoblinManager is told
                                // and a report is sent.
                                if (!streaming.get() && receiving.get()) {
                                    if (statsTicks == 10) {
                                        clearTempDir()
                                    }
                                    if (statsTicks >= 100) {
                                        streaming.set(true)
                                        GoblinManager.getInstance().onStreamReady()
                                        buildPeerReport()
                                    }
                                    statsTicks++
                                }
                                // Give up when ffmpeg reported no progress for 30 seconds
                                if (checks % 10 == 0 &&
                                    SystemClock.uptimeMillis() - lastActivityMillis.get() >= 30_000L) {
                                    // Checked on every tenth poll, about once a second; a 30 s gap
                                    // since the last statistics cancels the session.
                                    FFmpegKit.cancel(session.sessionId)
                                    break
                                }
                                checks++
                            }

                            // Clears output after every run, and a run that was streaming reports
                            // the change back to not streaming.
                            resetHlsStream()
                            clearTempDir()
                            if (streaming.get()) {
                                streaming.set(false)
                                buildPeerReport()
                            }
                            // A waiting url restarts the outer loop with it; otherwise the same
                            // source is retried after 5 s.
                            if (pendingUrl.get() != null) {
                                break
                            }
                            delay(5000L)
                        }
                    }
                }

                // A channel passed in args takes priority; the cached join result is used only
                // when useCachedChannel is set.
                val channelArg = args["channel"] as? JSONObject
                if (channelArg != null) {
                    channel.set(channelArg)
                } else {
                    val cached = cachedChannel.get()
                    if (cached != null && useCachedChannel) {
                        channel.set(cached)
                    }
                }

                // Supervises the session every 100 ms until shutdown or a requested restart.
                var tick = 0
                while (running.get() && !restartRequested.get()) {
                    val pi = pendingPeerInfo.get()
                    // An identity that arrives later, e.g. after a reconnect, replaces the active
                    // one and is reported at once.
                    if (pi != null) {
                        pendingPeerInfo.set(null)
                        peerInfo.set(pi)
                        buildPeerReport()
                    }
                    val caller = newCallerInfo.get()
                    if (caller != null) {
                        newCallerInfo.set(null)
                        if (streaming.get()) {
                            val port = caller.listenerInfo.localAddress.split("|").last().toInt()
                            PeerEngine.server?.acceptCaller(port)
                        }
                    }
                    val nextChannel = channel.get()
                    // A channel switch drops existing callers, waits a second, resets counters and
                    // hands the url to the resolve job.
                    if (nextChannel != null) {
                        PeerEngine.server?.resetCallers()
                        delay(1000L)
                        connectionCount = 0
                        resolveStatus = ""
                        pendingUrl.set(nextChannel.get("url") as? String)
                        lastCommand.set(nextChannel)
                        channel.set(null)
                    }
                    delay(100L)

                    // About once a second, the connection count is refreshed and the app state is
                    // rechecked.
                    if (tick % 10 == 0) {
                        connectionCount = PeerEngine.server?.activeConnections() ?: 0
                        var background = true
                        try {
                            background = SboxApplication.instance!!.initialized
                        } catch (_: Exception) {
                        }
                        if (background != inBackground.get()) {
                            inBackground.set(background)
                            // On entering background, the native client is closed, the connection
                            // is marked down and the peer id and key are blanked; on returning,
                            // the client reconnects. A report is sent either way.
                            if (background) {
                                nptClient.nativeClient?.close()
                                nptClient.nativeClient = null
                                nptClient.listener.onConnectionChanged(false)
                                val listenerInfo = peerInfo.get()
                                if (listenerInfo != null) {
                                    peerInfo.set(listenerInfo.copy(peerId = "", peerKey = ""))
                                }
                            } else {
                                nptClient.connect()
                            }
                            buildPeerReport()
                        }
                    }
                    tick++
                }

                // Ends the session: it clears the served channel, cancels and awaits the poll job,
                // cancels FFmpeg and awaits the resolve job. The outer loop then starts a new
                // session unless running is false.
                lastCommand.set(null)
                try {
                    val job = pollJob
                    if (job != null && job.isActive) {
                        job.cancelAndJoin()
                    }
                } catch (_: Exception) {
                }
                try {
                    FFmpegKit.cancel()
                    val job = resolveJob
                    if (job != null && job.isActive) {
                        job.cancelAndJoin()
                    }
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * Does nothing when not running. It clears running first so every loop exits, then blocks the
     * calling thread until mainJob finishes, and finally removes the HLS output and temp files.
     */
    fun shutdown() {
        if (!running.get()) {
            return
        }
        running.set(false)
        runBlocking {
            FFmpegKit.cancel()
            nptClient.stop()
            val job = mainJob
            if (job.isActive) {
                job.cancelAndJoin()
            }
        }
        resetHlsStream()
        clearTempDir()
    }

    /**
     * Builds a snapshot from the live fields without locking; an absent channel is reported as an
     * empty JSON object and an absent identity as empty strings.
     */
    fun getState(): ServiceState {
        val enabled = enabled
        val lastCmd = lastCommand.get() ?: JSONObject()
        val peerId = peerInfo.get()?.peerId ?: ""
        val peerKey = peerInfo.get()?.peerKey ?: ""
        val peerProtocol = "secure5"
        val connections = connectionCount
        val ffmpeg = resolveStatus
        val ready = streaming.get()
        return ServiceState(
            enabled,
            lastCmd,
            peerId,
            peerKey,
            peerProtocol,
            connections,
            ffmpeg,
            ready
        )
    }

}
