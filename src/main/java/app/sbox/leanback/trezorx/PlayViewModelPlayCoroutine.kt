/*
 * Takes one play request through to a playable source and hands it to
 * PlayerActivity.restartPlayback. It can rebuild the player first, then tries a P2P route through
 * PeerInfoFetcher and PeerPairFetcher. A connected peer ends the run early with a rewritten
 * request. Otherwise the source is resolved through an addon or an omniiptv URL list. For
 * protected stream types the URL can be fetched again and decrypted, and at security level 5 or
 * more the host is mapped to a DoH address over http3. Each network step runs on Dispatchers.IO
 * and is awaited in turn. Most failures fall through to the next step, while a request left
 * without a url moves playback to the next playlist item.
 */
package app.sbox.leanback.trezorx

import app.addons.BaseAddon
import android.net.Uri
import android.util.Log
import app.vod.xtream.RecentContents
import com.synedor.leanback.utils.SboxNative
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import app.channels.ContentsManager
import app.channels.GoblinManager
import app.channels.PlaylistController
import org.json.JSONArray
import org.json.JSONObject
import java.net.URL
import java.util.Date
import kotlin.jvm.internal.Ref

internal class PlayViewModelPlayCoroutine(
    private val playerResetRequested: Boolean,
    private val owner: PlayerActivity,
    private val playRequest: JSONObject,
    private val jobHolder: PlayerActivity.JobHolder,
    private val url: String
) {
    /**
     * UI calls such as showBusy and hideController run in the caller's context between the IO
     * awaits, so the scope is expected to be on Android's main thread.
     */
    suspend fun invokeSuspend(scope: CoroutineScope) {
        if (playerResetRequested) {
            try {
                // The listener is removed and the player stopped and released before the reference
                // is cleared, and the stats helper goes with it; any exception is ignored and
                // initPlayer still runs.
                owner.player?.let { doneTask ->
                    doneTask.removeListener(owner)
                    doneTask.stop()
                    doneTask.release()
                    owner.player = null
                    owner.statsHelper?.stop()
                    owner.statsHelper = null
                }
            } catch (exception: Exception) {}

            // Initialize the player
            owner.initPlayer()
            // initPlayer is expected to have set playerView; clearing the custom error message
            // hides a failure shown by an earlier run.
            owner.playerView!!.setCustomErrorMessage(null)
            owner.playerView!!.setShutterBackgroundColor(-16777216)
        }

        try {
            ContentsManager.getInstance().addRecentContent(owner.playContents!!)
        } catch (exception: Exception) {}

        // A fresh report object for each run, so values from an earlier channel are not carried
        // over.
        owner.playReportLogInfo = JSONObject()
        if (owner.playerView!!.isControllerVisible()) {
            owner.playerView!!.hideController()
        }

        // The busy indicator is hidden again before each early return and before restartPlayback.
        owner.showBusy(true)

        val contentUrl = Ref.ObjectRef<String>()
        // contentUrl prefers url and falls back to virtual_url, and a missing or null key gives an
        // empty string. It is held in a Ref so the IO fetchers read the same value.
        contentUrl.element = try {
            if (!playRequest.isNull("url")) {
                playRequest.getString("url")
            } else "" as String
        } catch (exc: Exception) {
            "" as String
        }

        if (contentUrl.element.isEmpty()) {
            contentUrl.element = try {
                if (!playRequest.isNull("virtual_url")) {
                    playRequest.getString("virtual_url")
                } else "" as String
            } catch (exc: Exception) {
                "" as String
            }
        }

        // The peer lookup always runs first; an empty object means there is no P2P route.
        val peerInfo = scope.async(Dispatchers.IO) {
            PeerInfoFetcher(playRequest, url, owner).invokeSuspend()
        }.await() as JSONObject
        val resolvedUrl = try {
            if (!peerInfo.isNull("url")) {
                peerInfo.getString("url")
            } else "" as String
        } catch (exc: Exception) {
            "" as String
        }

        if (resolvedUrl.isNotEmpty() && (resolvedUrl.startsWith("peer://") || resolvedUrl.startsWith("loopback://"))) {
            val peerId = Uri.parse(resolvedUrl).pathSegments[1]
            val peerKey = peerInfo.getString("peerKey") as String
            // Start time for the hpt report value, which measures how long pairing with the peer
            // took.
            val startTime = Date().time

            val connectedPeer = scope.async(Dispatchers.IO) {
                PeerPairFetcher(peerId, peerKey).invokeSuspend()
            }.await() as Pair<*, *>?

            owner.showBusy(false)
            // The pair is taken apart as an internal port number and a URL string; a wrong type
            // throws and falls through to the stat log below.
            connectedPeer?.let { (internPort: Any?, isLocal: Any?) ->
                try {
                    val peerRequest = playRequest
                    val port = (internPort as Number).toInt()
                    val peerUrl = isLocal as String
                    val anyObject = URL(peerUrl)
                    // The request is copied through its JSON text, so the playlist receives the
                    // original while the copy carries the peer fields.
                    val modifiedRequest = JSONObject(peerRequest.toString())
                    var peerConnectionUrl = anyObject.toString()
                    peerConnectionUrl = peerConnectionUrl.replace("https://", "peer://")

                    modifiedRequest.put("url", peerConnectionUrl)
                    modifiedRequest.put("hostName", anyObject.getHost())
                    modifiedRequest.put("port", anyObject.getPort())
                    modifiedRequest.put("internalPort", port)
                    modifiedRequest.put("peerUrl", resolvedUrl)

                    if (owner.usePlaylist) {
                        PlaylistController.getInstance().reset()
                        PlaylistController.getInstance().addItem(peerRequest)
                    }

                    try {
                        val extractedPeerId = resolvedUrl.replace("peer://", "").replace("loopback://", "").split("/").get(0)
                        // The report records the channel id, the DSN taken from the first part of
                        // the peer URL, and hpt in milliseconds.
                        owner.playReportLogInfo.put("chId", peerRequest.getString("id"))
                        owner.playReportLogInfo.put("dsn", extractedPeerId)
                        owner.playReportLogInfo.put("hpt", Date().time - startTime)
                    } catch (exc: Exception) {}

                    // A paired peer ends the run here, so every later resolution step is skipped.
                    owner.restartPlayback(modifiedRequest)
                    return
                } catch (exc: Exception) {}
            }

            try {
                // Reached when pairing returned null or the peer request could not be built. The
                // report is reset and a channel event with value 1 is logged, then resolution
                // continues normally.
                owner.playReportLogInfo = JSONObject()
                val extractedPeerId = resolvedUrl.replace("peer://", "").replace("loopback://", "").split("/").get(0)
                GoblinManager.getInstance().statLog.addChannelEvent(playRequest.getString("id"), extractedPeerId, 1, "")
            } catch (exc: Exception) {}
        }

        // resolvedRequest starts as the original request and is replaced by each resolution step;
        // the Ref lets the IO fetchers read the current value.
        val resolvedRequest = Ref.ObjectRef<JSONObject>()
        resolvedRequest.element = playRequest

        // An addon key takes priority over the omniiptv scheme; any other request keeps the
        // original object.
        if (playRequest.has("addon")) {
            try {
                val addon = resolvedRequest.element.get("addon") as BaseAddon?
                if (addon != null) {
                    val addonResult = scope.async(Dispatchers.IO) {
                        AddonResultFetcher(addon, resolvedRequest).invokeSuspend()
                    }.await() as JSONObject?
                    try {
                        // An empty or null addon result leaves the original request in place.
                        if (addonResult!!.length() > 0) {
                            resolvedRequest.element = addonResult
                            val jSONObject = addonResult
                            jSONObject.put("useDoh", false)
                        }
                    } catch (exc2: Exception) {}
                }
            } catch (exc2: Exception) {}
        } else if (contentUrl.element.startsWith("omniiptv://", true)) {
            var urlList = scope.async(Dispatchers.IO) {
                UrlInfoListFetcher(contentUrl).invokeSuspend()
            }.await() as JSONArray?
            if (urlList == null || urlList!!.length() == 0) {
                if (urlList == null) {
                    urlList = JSONArray()
                }
                resolvedRequest.element = playRequest
                if (!resolvedRequest.element.has("url")) {
                    owner.showBusy(false)
                    if (owner.usePlaylist) {
                        PlaylistController.getInstance().next()
                    }
                    return
                }
                urlList!!.put(resolvedRequest.element)
            }
            // Only the first entry in the list is tried.
            resolvedRequest.element = urlList!!.getJSONObject(0) as JSONObject
            var isVirtual = false
            try {
                isVirtual = resolvedRequest.element.getBoolean("isVirtual")
            } catch (exc3: Exception) {}
            // Virtual entries are resolved again: the first element of urls wins over a top-level
            // url, and if neither exists the entry is kept unchanged.
            if (isVirtual) {
                val resolvedStreamDetails = scope.async(Dispatchers.IO) {
                    PlayContentsFetcher(resolvedRequest).invokeSuspend()
                }.await() as JSONObject?
                if (resolvedStreamDetails!!.has("urls")) {
                    resolvedRequest.element = resolvedStreamDetails!!.getJSONArray("urls").getJSONObject(0) as JSONObject
                } else if (resolvedStreamDetails!!.has("url")) {
                    resolvedRequest.element = resolvedStreamDetails!! as JSONObject
                }
            }
            if (!resolvedRequest.element.has("url")) {
                owner.showBusy(false)
                PlaylistController.getInstance().next()
                return
            }
            // useDoh is turned off for omniiptv results, just as for non-empty addon results
            // above.
            resolvedRequest.element.put("useDoh", false)
        }

        // Final guard for every path: with no url, playback moves on to the next playlist item.
        if (!resolvedRequest.element.has("url")) {
            owner.showBusy(false)
            PlaylistController.getInstance().next()
            return
        }

        // The security level comes from the server config for itv and tv_archive, and from the
        // xtream client's count for xtLive, xtMovie and xtEpisode; a failed lookup gives 0.
        var securityLevel = 0

        // Working copy of the resolved request; the edits below never touch resolvedRequest
        // itself.
        var sourceContentUrl = JSONObject(resolvedRequest.element.toString()) as JSONObject
        val streamType = try {
            if (!sourceContentUrl.isNull("type")) sourceContentUrl.getString("type") else "" as String
        } catch (exc4: Exception) { "" as String }

        // check becomes false for any other type, which skips re-fetching the URL.
        var check = true
        if (streamType.equals("itv", true) || streamType.equals("tv_archive", true)) {
            securityLevel = try {
                ContentsManager.getInstance().serverConfig.getInt("secLevel")
            } catch (exc5: Exception) { 0 }
        } else if (streamType.equals("xtLive", true) || streamType.equals("xtMovie", true) || streamType.equals("xtEpisode", true)) {
            securityLevel = try {
                val xtKey = sourceContentUrl.getString("xtKey")
                val xtClient = ContentsManager.getInstance().clients[xtKey] as RecentContents
                xtClient.count
            } catch (exc6: Exception) { 0 }
        } else { check = false }

        val figureFetcher = contentUrl.element.replace("/live/", "/").replace(".ts", "")
        var streamUrl = ""
        if (check) {
            // The re-fetch uses contentUrl, which is the original request's url, not the resolved
            // entry's.
            val reUrl = scope.async(Dispatchers.IO) {
                ReUrlFetcher(playRequest, contentUrl).invokeSuspend()
            }.await() as String
            Log.d("@jdoe", "reUrl = $reUrl")

            // An empty reply, or one starting with {, is ignored. Any other reply goes to the
            // native xt.decrypt function, and a non-empty result replaces the url and becomes
            // streamUrl.
            if (reUrl.isNotEmpty() && !reUrl.startsWith("{")) {
                Log.d("@jdoe", "reUrl 11 = $reUrl")
                val decryptNativeRequest = JSONObject()
                decryptNativeRequest.put("function", "xt.decrypt")
                decryptNativeRequest.put("str", reUrl)

                val decryptedUrl = SboxNative.getInstance().sboxJniCall(decryptNativeRequest.toString())
                if (decryptedUrl.isNotEmpty()) {
                    Log.d("@jdoe", "reUrl 22 = $decryptedUrl")
                    sourceContentUrl.put("url", decryptedUrl)
                    streamUrl = decryptedUrl
                }
            }
        }

        // The http3 rewrite needs rnet3 turned off and level 5 or more. It reads streamUrl, so
        // when no decrypted URL was produced the URL parse throws and this step is skipped.
        if (!owner.rnet3Enabled && securityLevel >= 5) {
            try {
                Log.d("@jdoe", "#### SEC 5 ####")
                val targetUrl = URL(streamUrl)
                val ipObj = Ref.ObjectRef<String>()
                ipObj.element = targetUrl.getHost()
                // DohHostResolver returns the host's address, or the host name itself when the
                // lookup fails.
                val host = scope.async(Dispatchers.IO) {
                    DohHostResolver(ipObj, owner).invokeSuspend()
                }.await() as String
                Log.d("@jdoe", "-- ${ipObj.element} ipAddress = $host")
                val uriBuilder = Uri.parse(streamUrl).buildUpon()
                uriBuilder.scheme("http3")
                uriBuilder.encodedAuthority(ipObj.element + ":8889")
                streamUrl = uriBuilder.build().toString()
                streamUrl = streamUrl.replace("/live/play", "")
                if (streamUrl.isNotEmpty()) {
                    sourceContentUrl.put("url", streamUrl)
                }
                val paramJson = JSONObject()
                // The param rule maps the original host name to the address DohHostResolver
                // returned.
                paramJson.put("host_resolver_rules", "MAP ${ipObj.element} $host")
                sourceContentUrl.put("param", paramJson)
            } catch (exc7: Exception) {}
        }

        owner.showBusy(false)

        try {
            // Uses pfxKey, then xtKey, otherwise empty. It is written into
            // sourceContentUrl, the object handed to the player.
            var pfxKey = try {
                if (!playRequest.isNull("pfxKey")) playRequest.getString("pfxKey") else ""
            } catch (exc: Exception) {
                ""
            }
            if (pfxKey.isEmpty()) {
                pfxKey = try {
                    if (!playRequest.isNull("xtKey")) playRequest.getString("xtKey") else ""
                } catch (exc: Exception) {
                    ""
                }
            }
            sourceContentUrl.put("pfxKey", pfxKey)
        } catch (e: Exception) {}

        // The player receives the working copy with whatever decrypted, rewritten and keyed fields
        // were added above.
        owner.restartPlayback(sourceContentUrl)
    }
}
