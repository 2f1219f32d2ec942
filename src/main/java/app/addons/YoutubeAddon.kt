/*
 * Fetches YouTube listings and stream addresses through the app's NetworkClient proxy by posting
 * JSON bodies to the youtubei endpoints under host. loadChannel downloads a channel page in the
 * background, fills browseEndpoints with one entry per tab and sets state; the listing methods
 * wait while state is Loading and then call getPlaylist. getPlaylist builds its body with
 * buildBrowseBody and passes the decoded response to parseTabItems, then parseContinuationItems,
 * then parseNextItems, stopping at the first that returns items. Each parser emits "youtube" or
 * "folder" items whose "url" is a JSON string holding a videoId or playlistId, plus a "nextPage"
 * copy of the request that carries a continuation token. resolveStream and the companion
 * getStreamForVideo send an iOS-style player request and return the HLS manifest URL with the
 * User-Agent to play it with; failures are caught and give empty results.
 */
package app.addons

import android.os.Build
import android.util.Log
import androidx.lifecycle.viewModelScope
import app.sbox.leanback.trezorx.SboxApplication
import codec.ContentDecoder
import codec.FallbackDecoder
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.internal.checkOffsetAndCount
import java.nio.charset.Charset
import java.util.Date
import java.util.TimeZone
import java.util.regex.Pattern
import network.NetworkClient
import org.json.JSONException
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Builds on BaseAddon and calls viewModelScope on itself, so BaseAddon is an androidx ViewModel
 * and the coroutine started by loadChannel is tied to that ViewModel's scope.
 */
class YoutubeAddon : BaseAddon() {

    /**
     * These fields are shared by every instance and are read each time a request is built, so
     * changing them affects only requests built afterwards.
     */
    companion object {
        /**
         * Sent unchanged as context.client.visitorData in every request and, for WEB browse
         * requests, also as the X-Goog-Visitor-Id header.
         */
        var visitorData = "YOUR_VISITOR_DATA"
        /**
         * Appended as the key query parameter of every youtubei URL built in this class.
         */
        var apiKey = "YOUR_API_KEY"
        /** The YouTube host; the setting sbox.youtube.url points it at a replacement on this machine. */
        val host: String get() = System.getProperty("sbox.youtube.url", "https://www.youtube.com")
        /**
         * Exposed as a plain static field to Java callers; request builders read only its
         * "userAgent", "version" and "model" keys.
         */
        @JvmField
        var clientInfo: JSONObject = JSONObject()
        /**
         * Seeds the three keys when the companion is first used, so requests work even if
         * setClientInfo is never called.
         */
        init {
            clientInfo.put("userAgent", "com.google.ios.youtube/19.09.3 (iPhone14,3; U; CPU iOS 15_6 like Mac OS X)")
            clientInfo.put("version", "19.09.3")
            clientInfo.put("model", "iPhone14,3")
        }

        /**
         * Copies the three keys in order and stops at the first that is missing, because getString
         * throws and the empty catch ends the copy; keys already copied stay. For example, info
         * holding userAgent and version but no model updates those two and keeps the old model,
         * and nothing is logged.
         */
        fun setClientInfo(info: JSONObject) {
            try {
                clientInfo.put("userAgent", info.getString("userAgent"))
                clientInfo.put("version", info.getString("version"))
                clientInfo.put("model", info.getString("model"))
                Log.d("@youtube", "setInfo() = $info")
            } catch (ignored: Exception) {
            }
        }

        fun getStreamForVideo(videoId: String): JSONObject {
            var url = videoId
            val info = JSONObject()
            try {
                val r =
                    Pattern.compile("(?://|\\.)(?:youtu\\.be\\/|youtube\\.com\\/(?:embed\\/|v\\/|watch\\?v=|watch\\?.+&v=))([\\w\\-]+)(\\S+)?\$")
                        .matcher(videoId)
                if (r.find()) {
                    url = r.group(1)
                }
                // The same user agent goes into the request header, into context.client and into
                // the returned headers, so the player fetches the manifest with the agent that
                // requested it.
                val ua = clientInfo.getString("userAgent")
                // prettyPrint=false asks for compact JSON; the same query shape is used for the
                // player, browse and next endpoints.
                val uri = "$host/youtubei/v1/player?key=$apiKey&prettyPrint=false"
                val client = JSONObject()
                client.put("clientName", "IOS")
                client.put("clientVersion", clientInfo.getString("version"))
                client.put("clientScreen", "WATCH")
                client.put("userAgent", ua)
                client.put("deviceModel", clientInfo.getString("model"))
                // API 24 and later read the first entry of the configuration's locale list; older
                // releases fall back to the single locale field.
                val locale = if (Build.VERSION.SDK_INT >= 24) SboxApplication.appContext
                    .getResources().getConfiguration().getLocales()
                    .get(0) else SboxApplication.appContext.getResources().getConfiguration().locale
                // Produces values such as "en-US"; when the locale has no country the result ends
                // in a bare hyphen, for example "en-", and acceptRegion is empty.
                client.put("acceptLanguage", locale.getLanguage() + "-" + locale.getCountry())
                client.put("acceptRegion", locale.getCountry())
                // getOffset returns milliseconds for the current instant, daylight saving
                // included, and dividing by 60000 gives minutes: a +05:30 zone gives 19800000 /
                // 60000 = 330. Here the value is stored as the string "330", while resolveStream
                // stores an int.
                client.put(
                    "utcOffsetMinutes", "" + (TimeZone.getDefault()
                        .getOffset(Date().getTime()) / (1000 * 60))
                )
                client.put("visitorData", visitorData)
                val user = JSONObject()
                user.put("enableSafetyMode", false)
                user.put("lockedSafetyMode", false)
                val context = JSONObject()
                context.put("client", client)
                context.put("user", user)
                // Playback settings sent with the player request, nested as
                // playbackContext.contentPlaybackContext.
                val pPlayback = JSONObject()
                pPlayback.put("autonavState", "STATE_ON")
                pPlayback.put("html5Preference", "HTML5_PREF_WANTS")
                pPlayback.put("lactMilliseconds", "-1")
                pPlayback.put("signatureTimestamp", 19075)
                val playbackContext = JSONObject()
                playbackContext.put("contentPlaybackContext", pPlayback)
                val requestBody = JSONObject()
                requestBody.put("context", context)
                requestBody.put("playbackContext", playbackContext)
                // The extracted id, or the unchanged input when the pattern found nothing.
                requestBody.put("videoId", url)

                val headers: MutableMap<String, String> = HashMap()
                headers.put("User-Agent", ua)
                headers.put("Accept-Encoding", "gzip, deflate, br")
                headers.put("Content-Type", "application/json")

                // JSON request body; a charset-less media type gets "; charset=utf-8" appended
                var mediaType = "application/json".toMediaTypeOrNull()
                val bodyText = requestBody.toString()
                // "application/json" carries no charset parameter, so the branch below appends ";
                // charset=utf-8" and the body stays encoded in UTF-8; a media type with its own
                // charset would switch the encoding to it.
                var charset: Charset = Charsets.UTF_8
                if (mediaType != null) {
                    val mediaCharset = mediaType.charset(null)
                    if (mediaCharset == null) {
                        mediaType = "$mediaType; charset=utf-8".toMediaTypeOrNull()
                    } else {
                        charset = mediaCharset
                    }
                }
                val bodyBytes = bodyText.toByteArray(charset)
                // With offset 0 and count equal to the array length this bounds check holds by
                // construction; it mirrors the check toRequestBody makes on the same range.
                checkOffsetAndCount(bodyBytes.size.toLong(), 0L, bodyBytes.size.toLong())
                val body = bodyBytes.toRequestBody(mediaType, 0, bodyBytes.size)

                // Every request goes through a proxy built by NetworkClient with useDoh set to
                // false; the response is awaited before the code continues.
                val proxyOptions = JSONObject()
                proxyOptions.put("useDoh", false)
                val client2 = NetworkClient.getInstance()
                val proxy = client2.createProxy(proxyOptions)
                val resp = proxy.postBody(uri, headers, body).execute()
                // A non-success HTTP status returns the still empty info object instead of
                // throwing.
                if (!resp.isSuccessful) {
                    return info
                }
                // A missing response body also gives the empty info object.
                val bytes: ByteArray = resp.body()?.bytes()
                    ?: return info
                var json: String? = ""
                // ContentDecoder is tried first, FallbackDecoder if it throws, and finally the raw
                // bytes read as text in Charsets.UTF_8. Text that is not JSON then fails in the parse
                // below.
                try {
                    json = ContentDecoder.decode(bytes)
                } catch (e: Exception) {
                    try {
                        json = FallbackDecoder.decode(bytes)
                    } catch (e2: Exception) {
                        json = String(bytes, Charsets.UTF_8)
                    }
                }
                // A response without streamingData or without hlsManifestUrl throws here, and the
                // outer catch returns info still empty; only a successful lookup fills "url" and
                // "headers".
                json = JSONObject(json)!!
                    .getJSONObject("streamingData")
                    .getString("hlsManifestUrl")
                info.put("url", json)
                val h = JSONObject()
                h.put("User-Agent", ua)
                info.put("headers", h)
                return info
            } catch (e: Exception) {
                return info
            }
        }
    }

    /**
     * The channel path last passed to loadChannel, set before its download starts.
     */
    var channel: String = ""
    /**
     * Maps a tab name such as "videos" to {trackingParams, rootVe, browseId, params,
     * canonicalBaseUrl}; fetchMetadata and buildBrowseBody look entries up by the request's
     * "type", and hasPlaylists checks for "playlists". Each loadChannel replaces it with a new
     * object from its background coroutine.
     */
    var browseEndpoints: JSONObject = JSONObject()
    /**
     * Written by the loading coroutine on an IO thread and read by the polling loops on caller
     * threads, hence volatile.
     */
    @Volatile var state: PlaybackState = PlaybackState.None

    /**
     * None before any load or after a load that found no tabs, Loading while a channel download
     * runs, Ready once at least one tab endpoint was stored.
     */
    enum class PlaybackState {
        None,
        Loading,
        Ready
    }

    /**
     * content.url must be a JSON string; the result is its videoId, or "" when url is missing, is
     * not JSON, or has no videoId (as with playlist folder items). The result is never null,
     * because id starts as "" and is only replaced by getString.
     */
    override fun extractId(content: JSONObject): String? {
        var id: String? = ""
        try {
            val url = JSONObject(content.getString("url"))
            try {
                if (!url.isNull("videoId")) {
                    id = url.getString("videoId")
                }
            } catch (ignored: Exception) {
            }
        } catch (e: Exception) {
        }

        return id
    }

    /**
     * Same player request as getStreamForVideo but the id comes from the item's url JSON rather
     * than from a URL pattern; the result is {"url", "headers"} or an empty object on any failure.
     */
    override fun resolveStream(content: JSONObject): JSONObject {
        val info = JSONObject()
        try {
            val url = JSONObject(content.getString("url"))

            val ua = clientInfo.getString("userAgent")
            val uri = "$host/youtubei/v1/player?key=$apiKey&prettyPrint=false"

            val client = JSONObject()
            client.put("clientName", "IOS")
            client.put("clientVersion", clientInfo.getString("version"))
            client.put("clientScreen", "WATCH")
            client.put("userAgent", ua)
            client.put("deviceModel", clientInfo.getString("model"))
            val locale = if (Build.VERSION.SDK_INT >= 24) SboxApplication.appContext
                .getResources().getConfiguration().getLocales()
                .get(0) else SboxApplication.appContext.getResources().getConfiguration().locale
            client.put("acceptLanguage", locale.getLanguage() + "-" + locale.getCountry())
            client.put("acceptRegion", locale.getCountry())
            // Stored as an int here, for example 330 for a +05:30 zone, unlike the string form
            // used in the companion and in getPlaylist.
            client.put("utcOffsetMinutes", TimeZone.getDefault().getOffset(Date().time) / 60000)
            client.put("visitorData", visitorData)
            val user = JSONObject()
            user.put("enableSafetyMode", false)
            user.put("lockedSafetyMode", false)
            val context = JSONObject()
            context.put("client", client)
            context.put("user", user)
            val pPlayback = JSONObject()
            pPlayback.put("autonavState", "STATE_ON")
            pPlayback.put("html5Preference", "HTML5_PREF_WANTS")
            pPlayback.put("lactMilliseconds", "-1")
            pPlayback.put("signatureTimestamp", 19075)
            val playbackContext = JSONObject()
            playbackContext.put("contentPlaybackContext", pPlayback)
            val requestBody = JSONObject()
            requestBody.put("context", context)
            requestBody.put("playbackContext", playbackContext)
            // Stays "" when the item has no videoId; the request is still sent, and a response
            // without streamingData then leaves info empty.
            var videoId: String? = ""
            try {
                if (!url.isNull("videoId")) {
                    videoId = url.getString("videoId")
                }
            } catch (ignored: Exception) {
            }
            requestBody.put("videoId", videoId)

            val headers: MutableMap<String, String> = HashMap()
            headers.put("User-Agent", ua)
            headers.put("Accept-Encoding", "gzip, deflate, br")
            headers.put("Content-Type", "application/json")

            // JSON request body; a charset-less media type gets "; charset=utf-8" appended
            var mediaType = "application/json".toMediaTypeOrNull()
            val bodyText = requestBody.toString()
            var charset: Charset = Charsets.UTF_8
            if (mediaType != null) {
                val mediaCharset = mediaType.charset(null)
                if (mediaCharset == null) {
                    mediaType = "$mediaType; charset=utf-8".toMediaTypeOrNull()
                } else {
                    charset = mediaCharset
                }
            }
            val bodyBytes = bodyText.toByteArray(charset)
            checkOffsetAndCount(bodyBytes.size.toLong(), 0L, bodyBytes.size.toLong())
            val body = bodyBytes.toRequestBody(mediaType, 0, bodyBytes.size)

            val proxyOptions = JSONObject()
            proxyOptions.put("useDoh", false)
            val client2 = NetworkClient.getInstance()
            val proxy = client2.createProxy(proxyOptions)
            val resp = proxy.postBody(uri, headers, body).execute()
            if (!resp.isSuccessful) {
                return info
            }
            val bytes: ByteArray = resp.body()?.bytes()
                ?: return info
            var json: String? = ""
            try {
                json = ContentDecoder.decode(bytes)
            } catch (e: Exception) {
                try {
                    json = FallbackDecoder.decode(bytes)
                } catch (e2: Exception) {
                    json = String(bytes, Charsets.UTF_8)
                }
            }
            json = JSONObject(json)!!
                .getJSONObject("streamingData")
                .getString("hlsManifestUrl")
            info.put("url", json)
            val h = JSONObject()
            h.put("User-Agent", ua)
            info.put("headers", h)
        } catch (e: Exception) {
        }

        return info
    }

    /**
     * Fetches one page of a channel tab with the WEB client: the first page uses the browseId and
     * params stored in browseEndpoints under request.type, later pages send request.continuation.
     * It does not wait for loadChannel, so an unknown or not yet loaded type throws and returns
     * {"list": []}.
     */
    override fun fetchMetadata(request: JSONObject): JSONObject {
        val result = JSONObject()
        // The list is stored in result under "list", so items added to it are what the caller
        // receives.
        val list = JsonListHelper.putNewList<JSONObject>(result, "list")

        // Stays "" unless the request carries a non-null continuation, which makes the !! below
        // hold.
        var nextPageToken: String? = ""
        try {
            if (!request.isNull("continuation")) {
                nextPageToken = request.getString("continuation")
            }
        } catch (ignored: Exception) {
        }
        try {
            val uri = "$host/youtubei/v1/browse?key=$apiKey&prettyPrint=false"

            val client = JSONObject()

            client.put("clientName", "WEB")
            client.put("clientVersion", "2.20241007.01.00")
            client.put("clientScreen", "WATCH")
            client.put(
                "userAgent",
                ("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"
                        + ",gzip(gfe)")
            )
            val tvAppInfo = JSONObject()
            tvAppInfo.put("zylonLeftNav", true)
            client.put("tvAppInfo", tvAppInfo)
            client.put("webpSupport", false)
            client.put("animatedWebpSupport", true)
            val locale = if (Build.VERSION.SDK_INT >= 24) SboxApplication.appContext
                .getResources().getConfiguration().getLocales()
                .get(0) else SboxApplication.appContext.getResources().getConfiguration().locale
            client.put("acceptLanguage", locale.getLanguage() + "-" + locale.getCountry())
            client.put("acceptRegion", locale.getCountry())
            client.put("utcOffsetMinutes", TimeZone.getDefault().getOffset(Date().time) / 60000)
            client.put("visitorData", visitorData)
            val user = JSONObject()
            user.put("enableSafetyMode", false)
            user.put("lockedSafetyMode", false)
            val context = JSONObject()
            context.put("client", client)
            context.put("user", user)

            val requestBody = JSONObject()
            requestBody.put("context", context)
            requestBody.put("racyCheckOk", false)
            requestBody.put("contentCheckOk", false)

            // An empty token selects the first page; for example type "videos" looks up
            // browseEndpoints["videos"], and a missing key throws into the outer catch.
            if (nextPageToken!!.isEmpty()) {
                val mPage = request.getString("type")
                val pageDets = browseEndpoints.getJSONObject(mPage)
                requestBody.put("browseId", pageDets.getString("browseId"))
                requestBody.put("params", pageDets.getString("params"))
            } else {
                requestBody.put("continuation", nextPageToken)
            }
            // Always sent, as "" when the request has no query.
            var query: String? = ""
            try {
                if (!request.isNull("query")) query =
                    request.getString("query")
            } catch (ignored: Exception) {
            }
            requestBody.put("query", query)


            // WEB browse requests add the visitor id header and a Referer on top of the desktop
            // user agent.
            val headers: MutableMap<String, String> = HashMap()
            headers.put(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"
            )
            headers.put("Accept-Encoding", "gzip, deflate, br")
            headers.put("Content-Type", "application/json")
            headers.put("X-Goog-Visitor-Id", visitorData)
            headers.put("Referer", "https://www.youtube.com/tv")

            // JSON request body; a charset-less media type gets "; charset=utf-8" appended
            var mediaType = "application/json".toMediaTypeOrNull()
            val bodyText = requestBody.toString()
            var charset: Charset = Charsets.UTF_8
            if (mediaType != null) {
                val mediaCharset = mediaType.charset(null)
                if (mediaCharset == null) {
                    mediaType = "$mediaType; charset=utf-8".toMediaTypeOrNull()
                } else {
                    charset = mediaCharset
                }
            }
            val bodyBytes = bodyText.toByteArray(charset)
            checkOffsetAndCount(bodyBytes.size.toLong(), 0L, bodyBytes.size.toLong())
            val body = bodyBytes.toRequestBody(mediaType, 0, bodyBytes.size)

            val proxyOptions = JSONObject()
            proxyOptions.put("useDoh", false)
            val client2 = NetworkClient.getInstance()
            val proxy = client2.createProxy(proxyOptions)
            val resp = proxy.postBody(uri, headers, body).execute()
            if (!resp.isSuccessful) return result
            val bytes = resp.body()?.bytes() ?: return result

            var json: String? = ""
            try {
                json = ContentDecoder.decode(bytes)
            } catch (e: Exception) {
                try {
                    json = FallbackDecoder.decode(bytes)
                } catch (e2: Exception) {
                    json = String(bytes, Charsets.UTF_8)
                }
            }
            // Text that is not JSON throws here and the method returns {"list": []}.
            val object5 = JSONObject(json)

            var items: ArrayList<JSONObject> = ArrayList<JSONObject>()
            try {
                // Tab parsing handles first-page responses; a nextPage it found is copied only
                // when present, since getJSONObject throws otherwise.
                val obj = parseTabItems(object5, request)
                items = obj["list"] as ArrayList<JSONObject>
                try {
                    result.put("nextPage", obj.getJSONObject("nextPage"))
                } catch (ignored: Exception) {
                }
            } catch (e: Exception) {
            }
            try {
                // Continuation pages lack the tabs structure, so parseTabItems gives an empty list
                // and this fallback reads onResponseReceivedActions instead; it runs only when the
                // first parser produced nothing.
                if (items.isEmpty()) {
                    val obj = parseContinuationItems(object5, request)
                    items = obj["list"] as ArrayList<JSONObject>
                    try {
                        result.put("nextPage", obj.getJSONObject("nextPage"))
                    } catch (ignored: Exception) {
                    }
                }
            } catch (e: Exception) {
            }
            // Items come from exactly one parser, the first that returned any.
            list.addAll(items)

        } catch (_: Exception) {
        }

        return result
    }

    /**
     * Starts a background download of "$host/$channel" and fills browseEndpoints from the page's
     * ytInitialData; an empty channel is ignored and a call made while state is Loading returns at
     * once. The method returns before loading finishes, and callers see completion only through
     * state.
     */
    fun loadChannel(channel: String) {
        if (channel.isNotEmpty()) {
            if (state == PlaybackState.Loading) return
            // Set before the coroutine starts, so the polling loops in loadListing, loadSection,
            // fetchSections and hasPlaylists wait from this point on.
            state = PlaybackState.Loading
            // channel holds the new value before loading starts, while browseEndpoints still
            // reflects the previous load.
            this.channel = channel
            // Runs on Dispatchers.IO because the request below blocks until the response arrives.
            viewModelScope.launch(
                Dispatchers.IO, block = {

                    browseEndpoints = JSONObject()

                    val proxyOptions = JSONObject()
                    proxyOptions.put("useDoh", false)
                    val client2 = NetworkClient.getInstance()
                    val proxy = client2.createProxy(proxyOptions)
                    val downloadUrl = "$host/$channel"


                    val headers: MutableMap<String, String> = HashMap()
                    headers.put(
                        "User-Agent",
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"
                    )
                    headers.put("Accept-Encoding", "gzip, deflate, br")
                    val resp = try {
                        // A network failure becomes null, which leaves browseEndpoints empty and
                        // ends with state None.
                        proxy.get(downloadUrl, headers).execute()
                    } catch (e: Exception) {
                        null
                    }
                    if (resp != null && resp.isSuccessful) {
                        val bytes = resp.body()!!.bytes()

                        // Same decoding order as elsewhere: ContentDecoder, then FallbackDecoder,
                        // then plain UTF-8 text.
                        var response: String? = ""
                        try {
                            response = ContentDecoder.decode(bytes)
                        } catch (e: Exception) {
                            try {
                                response = FallbackDecoder.decode(bytes)
                            } catch (e2: Exception) {
                                response = String(bytes, Charsets.UTF_8)
                            }
                        }

                        // The lazy group stops at the first "};" after the opening brace, and "."
                        // does not match line breaks, so the object must sit on one line; if the
                        // cut leaves invalid JSON, the parse below throws and no tabs are stored.
                        val p3 = Pattern.compile("var\\s*ytInitialData\\s*=\\s*(\\{.*?\\});")
                        val m3 = p3.matcher(response)
                        if (m3.find()) {
                            try {
                                // The pattern has one group, so groupCount() selects group 1, the
                                // object text without the surrounding assignment.
                                val initialData = m3.group(m3.groupCount())
                                val results = JSONObject(initialData)
                                    .getJSONObject("contents")
                                    .getJSONObject("twoColumnBrowseResultsRenderer")
                                    .getJSONArray("tabs")
                                for (j in 0 until results.length()) {
                                    try {
                                        val obj = results.getJSONObject(j)
                                        // A tab with neither renderer yields an empty object, so
                                        // the getString calls below throw and that tab is skipped.
                                        val detsJson = if (obj.has("tabRenderer")) {
                                            obj.getJSONObject("tabRenderer").getJSONObject("endpoint")
                                        } else if (obj.has("expandableTabRenderer")) {
                                            obj.getJSONObject("expandableTabRenderer").getJSONObject("endpoint")
                                        } else {
                                            JSONObject()
                                        }
                                        val dets = JSONObject()
                                        // A tab missing clickTrackingParams, commandMetadata or
                                        // rootVe is skipped by the surrounding catch.
                                        dets.put("trackingParams", detsJson.getString("clickTrackingParams"))
                                        val obj2 = detsJson.getJSONObject("commandMetadata").getJSONObject("webCommandMetadata")
                                        dets.put("rootVe", obj2.getInt("rootVe"))
                                        val url = obj2.getString("url")
                                        try {
                                            // the tab is keyed by the last path segment of its url
                                            val name = (url.split("/")).last() as String
                                            // Only tabs carrying browseId, params and
                                            // canonicalBaseUrl are stored; for a url ending in
                                            // "/videos" the entry is stored under "videos", and a
                                            // later tab with the same last segment replaces an
                                            // earlier one.
                                            val obj3 = detsJson.getJSONObject("browseEndpoint")
                                            dets.put("browseId", obj3.getString("browseId"))
                                            dets.put("params", obj3.getString("params"))
                                            dets.put("canonicalBaseUrl", obj3.getString("canonicalBaseUrl"))
                                            browseEndpoints.put(name, dets)
                                        } catch (e: Exception) {
                                        }
                                    } catch (e: Exception) {
                                    }
                                }
                            } catch (e: Exception) {
                            }
                        }
                    }

                    if (browseEndpoints.length() > 0) {
                        // Ready requires at least one stored tab, so a page that downloads but
                        // yields no endpoints ends as None.
                        state = PlaybackState.Ready
                    } else {
                        state = PlaybackState.None
                    }
                })
        }
    }

    /**
     * Reads a first-page browse response: finds the selected tab, flattens the sectionListRenderer
     * or richGridRenderer contents, expands gridRenderer items, then turns each renderer into an
     * item. Returns {"list": [...], "nextPage"?}. A malformed entry ends parsing and keeps the
     * items already added, because each item branch either returns result from its catch or lets
     * the exception reach the outer catch.
     */
    fun parseTabItems(json: JSONObject, request: JSONObject): JSONObject {
        val result = JSONObject()
        val list = JsonListHelper.putNewList<JSONObject>(result, "list")
        try {
            val results = json.getJSONObject("contents")
                .getJSONObject("twoColumnBrowseResultsRenderer")
                .getJSONArray("tabs")
            // only the selected tab is read; without one the lookup of "content" below fails
            var content = JSONObject()
            for (index in 0 until results.length()) {
                try {
                    val obj = results.getJSONObject(index)
                    val tab = if (obj.has("tabRenderer")) {
                        obj.getJSONObject("tabRenderer")
                    } else if (obj.has("expandableTabRenderer")) {
                        obj.getJSONObject("expandableTabRenderer")
                    } else {
                        obj
                    }
                    // A tab without a boolean "selected" counts as not selected.
                    var isSelected = false
                    try {
                        isSelected = tab.getBoolean("selected")
                    } catch (ignored: Exception) {
                    }
                    if (isSelected) {
                        content = tab
                        break
                    }
                } catch (ignored: Exception) {
                }
            }
            val results2: ArrayList<JSONObject> = ArrayList<JSONObject>()
            // If no tab was selected, content is the empty object and this throws, giving an empty
            // list.
            val contents = content.getJSONObject("content")
            val results3 =
                contents.getJSONObject(if (contents.has("sectionListRenderer")) "sectionListRenderer" else "richGridRenderer")
                    .getJSONArray("contents")
            for (index in 0 until results3.length()) {
                try {
                    val obj = results3.getJSONObject(index)
                    // Section entries are flattened one level; richItemRenderer entries contribute
                    // their inner content object.
                    if (obj.has("itemSectionRenderer")) {
                        val results4 = obj.getJSONObject("itemSectionRenderer").getJSONArray("contents")
                        for (j in 0 until results4.length()) {
                            results2.add(results4.getJSONObject(j))
                        }
                    } else if (obj.has("richItemRenderer")) {
                        val obj2 = obj.getJSONObject("richItemRenderer")
                        val dets = obj2.getJSONObject("content")
                        results2.add(dets)
                    } else if (obj.has("continuationItemRenderer")) {
                        val obj2 =
                            obj.getJSONObject("continuationItemRenderer")
                        val continuationEndpoint = obj2.getJSONObject("continuationEndpoint")
                        val continuationCommand = continuationEndpoint.getJSONObject("continuationCommand")
                        val token = continuationCommand.getString("token")

                        // nextPage is a deep copy of the request made by printing and re-parsing
                        // it, with only continuation added, so playlistId, type and other fields
                        // carry over to the next call.
                        val nextPage: JSONObject = JSONObject(request.toString())
                        nextPage.put("continuation", token)
                        result.put("nextPage", nextPage)
                    }
                } catch (ignored: Exception) {
                }
            }

            // Only gridRenderer items and standalone videoRenderer or shortsLockupViewModel
            // objects go on to item building; other section contents are dropped here.
            val videos = ArrayList<JSONObject?>()
            for (obj in results2) {
                if (obj.has("gridRenderer")) {
                    val results8 = obj.getJSONObject("gridRenderer").getJSONArray("items")
                    for (j in 0 until results8.length()) {
                        videos.add(results8.getJSONObject(j))
                    }
                } else if (obj.has("videoRenderer") || obj.has("shortsLockupViewModel")) {
                    videos.add(obj)
                }
            }

            for (obj in videos) {
                // gridPlaylistRenderer and lockupViewModel entries can arrive only through
                // gridRenderer items, since nothing else with those keys is added to videos.
                if (obj!!.has("gridPlaylistRenderer")) {
                    try {
                        val dets = obj.getJSONObject("gridPlaylistRenderer")
                        val item = JSONObject()
                        item.put("type", "folder")
                        // Every item carries this addon instance under "addon" alongside its
                        // display fields.
                        item.put("addon", this)
                        val urlJson = JSONObject()
                        urlJson.put("playlistId", dets.getString("playlistId"))
                        urlJson.put("trackingParams", dets.getString("trackingParams"))

                        item.put("url", urlJson.toString())
                        val title = dets.getJSONObject("title").getJSONArray("runs").getJSONObject(0).getString("text")
                        item.put("title", title)
                        list.add(item)
                    } catch (e: Exception) {
                        return result
                    }
                } else if (obj.has("videoRenderer")) {
                    try {
                        val dets = obj.getJSONObject("videoRenderer")
                        val item = JSONObject()
                        item.put("type", "youtube")
                        item.put("addon", this)
                        val thumbnails = dets.getJSONObject("thumbnail").getJSONArray("thumbnails")
                        // The last thumbnail entry is used; with three entries that is index 2.
                        item.put("icon", thumbnails.getJSONObject(thumbnails.length() - 1).getString("url"))
                        val title = dets.getJSONObject("title").getJSONArray("runs").getJSONObject(0).getString("text")
                        // Only the part before the first "|" is kept, trimmed: "Song | Channel"
                        // becomes "Song", and a title without "|" is kept whole.
                        item.put("title", (title.split("|").get(0) as String).trim().toString())
                        try {
                            item.put("duration", dets.getJSONObject("lengthText").getString("simpleText"))
                        } catch (ignored: Exception) {
                        }
                        var isLive = false
                        try {
                            // The first overlay's time-status style is compared case-insensitively
                            // with "LIVE"; any missing step leaves isLive false.
                            isLive = dets.getJSONArray("thumbnailOverlays").getJSONObject(0)
                                    .getJSONObject("thumbnailOverlayTimeStatusRenderer").getString("style").equals("LIVE", true)
                        } catch (ignored: Exception) {
                        }
                        if (isLive) {
                            try {
                                item.put("overlayStyle", "live")
                            } catch (ignored: Exception) {
                            }
                        }
                        try {
                            // startTime is seconds in a string, turned into milliseconds: "120"
                            // gives 120000. This runs after the live check, so "upcoming" replaces
                            // "live"; a non-numeric startTime throws before either key is written.
                            val startTime = dets.getJSONObject("upcomingEventData").getString("startTime")
                            item.put("startUtcMs", startTime.toLong() * 1000L)
                            item.put("overlayStyle", "upcoming")
                        } catch (ignored: Exception) {
                        }
                        val urlJson = JSONObject()
                        // The url field is a JSON string such as {"videoId":…,"trackingParams":…},
                        // the form extractId and resolveStream read back.
                        urlJson.put("videoId", dets.getString("videoId"))
                        urlJson.put("trackingParams", dets.getString("trackingParams"))
                        item.put("url", urlJson.toString())
                        list.add(item)
                    } catch (e: Exception) {
                        return result
                    }
                } else if (obj.has("lockupViewModel")) {
                    val dets = obj.getJSONObject("lockupViewModel")
                    val item = JSONObject()
                    item.put("type", "folder")
                    item.put("addon", this)
                    val urlJson = JSONObject()
                    // The lockup's contentId becomes the playlistId, which makes getPlaylist use
                    // the next endpoint when this folder is opened; no trackingParams are stored.
                    urlJson.put("playlistId", dets.getString("contentId"))
                    item.put("url", urlJson.toString())
                    val title =
                        dets.getJSONObject("metadata").getJSONObject("lockupMetadataViewModel").getJSONObject("title")
                            .getString("content")
                    item.put("title", title)
                    list.add(item)
                } else if (obj.has("shortsLockupViewModel")) {
                    val dets = obj.getJSONObject("shortsLockupViewModel")
                    val item = JSONObject()
                    item.put("type", "youtube")
                    // Shorts items are marked with cardType "poster" and otherwise look like video
                    // items.
                    item.put("cardType", "poster")
                    item.put("addon", this)

                    val thumbnails = dets.getJSONObject("thumbnail").getJSONArray("sources")
                    item.put("icon", thumbnails.getJSONObject(thumbnails.length() - 1).getString("url"))
                    val title = dets.getJSONObject("overlayMetadata").getJSONObject("primaryText").getString("content")
                    item.put("title", (title).trim().toString())

                    val urlJson = JSONObject()
                    urlJson.put(
                        "videoId",
                        dets.getJSONObject("onTap").getJSONObject("innertubeCommand")
                            .getJSONObject("reelWatchEndpoint").getString("videoId")
                    )

                    item.put("url", urlJson.toString())
                    list.add(item)
                } else if (obj.has("continuationItemRenderer")) {
                    val obj2 =
                        obj.getJSONObject("continuationItemRenderer")
                    val continuationEndpoint = obj2.getJSONObject("continuationEndpoint")
                    val continuationCommand = continuationEndpoint.getJSONObject("continuationCommand")
                    val token = continuationCommand.getString("token")
                    // Same deep-copy-plus-token rule as the section-level continuation above; a
                    // later token replaces an earlier one.
                    val nextPage: JSONObject = JSONObject(request.toString())
                    nextPage.put("continuation", token)
                    result.put("nextPage", nextPage)
                }
            }

        } catch (e: Exception) {

            return result
        }

        return result
    }

    /**
     * Reads a continuation response from
     * onResponseReceivedActions[0].appendContinuationItemsAction.continuationItems and returns
     * {"list": [...], "nextPage"?}; without that path it returns an empty list. Unlike
     * parseTabItems, a malformed entry is skipped and the rest are still read.
     */
    fun parseContinuationItems(json: JSONObject, request: JSONObject): JSONObject {
        val result = JSONObject()
        val list = JsonListHelper.putNewList<JSONObject>(result, "list")

        val gridPlaylistRenderers = try {
            json.getJSONArray("onResponseReceivedActions")
                .getJSONObject(0).getJSONObject("appendContinuationItemsAction").getJSONArray("continuationItems")
        } catch (e: Exception) {
            return result
        }

        for (i in 0 until gridPlaylistRenderers.length()) {
            // A non-object entry is skipped.
            val containPlistDets = try {
                gridPlaylistRenderers.getJSONObject(i)
            } catch (ignored: Exception) {
                continue
            }

            try {
                if (containPlistDets.has("gridPlaylistRenderer")) {
                    val dets = containPlistDets.getJSONObject("gridPlaylistRenderer")
                    val item = JSONObject()
                    try {
                        item.put("type", "folder")
                        item.put("addon", this)
                        val urlJson = JSONObject()
                        urlJson.put("playlistId", dets.getString("playlistId"))
                        urlJson.put("trackingParams", dets.getString("trackingParams"))
                        item.put("url", urlJson.toString())

                        val title = dets.getJSONObject("title").getJSONArray("runs").getJSONObject(0).getString("text")
                        item.put("title", title)

                        list.add(item)

                    } catch (ignored: Exception) {
                        continue
                    }
                } else if (containPlistDets.has("richItemRenderer")) {
                    val obj = containPlistDets.getJSONObject("richItemRenderer")
                    val dets = obj.getJSONObject("content")
                    // Rich items are read as videos or shorts with the same fields and rules as in
                    // parseTabItems; other rich item contents are ignored.
                    if (dets.has("videoRenderer")) {
                        try {
                            val videoRenderer = dets.getJSONObject("videoRenderer")
                            val item = JSONObject()
                            item.put("type", "youtube")
                            item.put("addon", this)
                            val thumbnails = videoRenderer.getJSONObject("thumbnail").getJSONArray("thumbnails")
                            item.put("icon", thumbnails.getJSONObject(thumbnails.length() - 1).getString("url"))
                            val title =
                                videoRenderer.getJSONObject("title").getJSONArray("runs").getJSONObject(0).getString("text")
                            // Same title rule as in parseTabItems: text before the first "|",
                            // trimmed.
                            item.put("title", (title.split("|")
                                .get(0) as String).trim().toString())
                            try {
                                item.put("duration", videoRenderer.getJSONObject("lengthText").getString("simpleText"))
                            } catch (ignored: Exception) {
                            }
                            var isLive = false
                            try {
                                isLive = videoRenderer.getJSONArray("thumbnailOverlays").getJSONObject(0)
                                        .getJSONObject("thumbnailOverlayTimeStatusRenderer").getString("style").equals("LIVE", true)
                            } catch (ignored: Exception) {
                            }
                            if (isLive) {
                                try {
                                    item.put("overlayStyle", "live")
                                } catch (ignored: Exception) {
                                }
                            }
                            try {
                                val startTime = videoRenderer.getJSONObject("upcomingEventData").getString("startTime")
                                // Seconds to milliseconds, and "upcoming" overrides a "live" style
                                // set just above.
                                item.put("startUtcMs", startTime.toLong() * 1000L)
                                item.put("overlayStyle", "upcoming")
                            } catch (ignored: Exception) {
                            }
                            val urlJson = JSONObject()
                            urlJson.put("videoId", videoRenderer.getString("videoId"))
                            urlJson.put("trackingParams", videoRenderer.getString("trackingParams"))
                            item.put("url", urlJson.toString())
                            list.add(item)
                        } catch (ignored: Exception) {
                        }
                    } else if (dets.has("shortsLockupViewModel")) {
                        // The shorts branch has no catch of its own; a missing field falls through
                        // to the per-entry catch below and skips only this entry.
                        val dets2 = dets.getJSONObject("shortsLockupViewModel")
                        val item = JSONObject()
                        item.put("type", "youtube")
                        item.put("cardType", "poster")
                        item.put("addon", this)

                        val thumbnails = dets2.getJSONObject("thumbnail").getJSONArray("sources")
                        item.put("icon", thumbnails.getJSONObject(thumbnails.length() - 1).getString("url"))
                        val title =
                            dets2.getJSONObject("overlayMetadata").getJSONObject("primaryText").getString("content")
                        item.put("title", (title).trim().toString())

                        val urlJson = JSONObject()
                        urlJson.put(
                            "videoId",
                            dets2.getJSONObject("onTap").getJSONObject("innertubeCommand")
                                .getJSONObject("reelWatchEndpoint").getString("videoId")
                        )

                        item.put("url", urlJson.toString())
                        list.add(item)
                    }
                } else {
                    // Any entry that is neither a playlist nor a rich item is checked for a
                    // continuation token, which becomes nextPage as a copy of the request.
                    try {
                        if (containPlistDets.has("continuationItemRenderer")) {
                            val token = containPlistDets.getJSONObject("continuationItemRenderer")
                                .getJSONObject("continuationEndpoint").getJSONObject("continuationCommand").getString("token")

                            val nextPage: JSONObject = JSONObject(request.toString())
                            nextPage.put("continuation", token)
                            result.put("nextPage", nextPage)
                        }
                    } catch (ignored: Exception) {
                    }
                }
            } catch (ignored: Exception) {
            }
        }

        return result
    }

    /**
     * url is the request JSON for getPlaylist; this blocks the caller for up to 60 × 500 ms = 30 s
     * while a channel load runs, then fetches. Text that is not JSON returns a bare {} without a
     * "list" key, unlike getPlaylist's empty result.
     */
    override fun loadListing(url: String): JSONObject {
        val request = JSONObject()
        var last = 0
        while (state == PlaybackState.Loading && last < 60) {
            Thread.sleep(500)
            ++last
        }
        try {
            // After 30 s the fetch runs even if loading has not finished, and a lookup by type may
            // then fail and give an empty list.
            return getPlaylist(JSONObject(url))
        } catch (e: Exception) {
            return JSONObject()
        }
    }

    /**
     * Same wait-then-fetch as loadListing; a null request throws at the !! inside the try and
     * returns {}.
     */
    override fun loadSection(request: String?): JSONObject {
        JSONObject()
        var last = 0
        while (state == PlaybackState.Loading && last < 60) {
            Thread.sleep(500)
            ++last
        }

        try {
            return getPlaylist(JSONObject(request!!))
        } catch (e: Exception) {
            return JSONObject()
        }
    }

    @Throws(InterruptedException::class)
    override fun fetchSections(request: String?): JSONObject {
        JSONObject()
        var last = 0
        while (state == PlaybackState.Loading && last < 60) {
            Thread.sleep(500)
            ++last
        }

        try {
            return getPlaylist(JSONObject(request!!))
        } catch (e: Exception) {
            return JSONObject()
        }
    }

    /**
     * Waits like the listing methods, then reports whether a tab named "playlists" was stored; if
     * loading is still running after 30 s the answer reflects whatever has been stored so far.
     */
    fun hasPlaylists(): Boolean {
        var last = 0
        while (state == PlaybackState.Loading && last < 60) {
            Thread.sleep(500)
            ++last
        }

        try {
            return browseEndpoints.has("playlists")
        } catch (ignored: Exception) {
            return false
        }
    }

    @Throws(JSONException::class)
    fun buildBrowseBody(playlistId: String?, nextPageToken: String?, type: String?): JSONObject {
        val requestBody = JSONObject()
        requestBody.put("racyCheckOk", true)
        requestBody.put("contentCheckOk", true)
        if (playlistId!!.isEmpty()) {
            if (nextPageToken!!.isEmpty()) {
                val pageDets = browseEndpoints.getJSONObject(type!!)
                requestBody.put("browseId", pageDets.getString("browseId"))
                requestBody.put("params", pageDets.getString("params"))
                return requestBody
            }
        } else {
            requestBody.put("videoId", "")
            requestBody.put("playlistId", playlistId)
            requestBody.put("playlistIndex", 0)
            if (nextPageToken!!.isEmpty()) {
                return requestBody
            }
        }

        requestBody.put("continuation", nextPageToken)
        return requestBody
    }

    /**
     * Reads a TVHTML5 next response: a continuation page uses
     * continuationContents.horizontalListContinuation, and a first page uses the first pivot
     * section whose shelfRenderer holds a horizontalListRenderer. Tiles become "youtube" items,
     * and nextPage is set from nextContinuationData only when at least one item was produced.
     */
    fun parseNextItems(json: JSONObject, request: JSONObject): JSONObject {
        val result = JSONObject()
        val list = JsonListHelper.putNewList<JSONObject>(result, "list")

        var playlistVideos: JSONObject = json
        try {
            // Without "contents" a missing horizontalListContinuation throws and the method
            // returns an empty list.
            if (!json.has("contents")) {
                playlistVideos = json.getJSONObject("continuationContents").getJSONObject("horizontalListContinuation")
            } else {
                val sections = json.getJSONObject("contents")
                    .getJSONObject("singleColumnWatchNextResults")
                    .getJSONObject("pivot")
                    .getJSONObject("sectionListRenderer")
                    .getJSONArray("contents")
                // first shelf holding a horizontal list; otherwise the last section is kept
                for (index in 0 until sections.length()) {
                    val section = try {
                        sections.getJSONObject(index)
                    } catch (ignored: Exception) {
                        continue
                    }
                    try {
                        playlistVideos = section.getJSONObject("shelfRenderer")
                            .getJSONObject("content")
                            .getJSONObject("horizontalListRenderer")
                        break
                    } catch (ignored: Exception) {
                        // A section without a horizontal shelf is kept as the candidate, so if
                        // none matches, the last object section is used and normally fails the
                        // items check below.
                        playlistVideos = section
                    }
                }
            }
        } catch (ignored: Exception) {
            return result
        }

        // Runs at most once: it leaves with break when items exist and returns in every other
        // case.
        while (true) {
            try {
                if (playlistVideos.has("items")) {
                    break
                }
                val results6 = playlistVideos.getJSONArray("continuations")
                for (j in 0 until results6.length()) {
                    var token: String? = ""
                    try {
                        // Entries without reloadContinuationData are skipped; the first that has
                        // one decides the result.
                        token = results6.getJSONObject(j).getJSONObject("reloadContinuationData").getString("continuation")
                    } catch (ignored: Exception) {
                        continue
                    }
                    try {
                        val nextPage = JSONObject(request.toString())
                        nextPage.put("continuation", token)
                        // The reload token is fetched at once through getPlaylist with a copy of
                        // the request, and that page's result is returned in place of this one.
                        return getPlaylist(nextPage)
                    } catch (e: Exception) {
                        return result
                    }
                }

                // No items and no reload token gives an empty list.
                return result
            } catch (e: Exception) {
                return result
            }
        }
        try {
            val results = playlistVideos.getJSONArray("items")
            for (i in 0 until results.length()) {
                try {
                    val results2 = results.getJSONObject(i)
                    // Only tileRenderer entries become items; others are ignored.
                    if (results2.has("tileRenderer")) {
                        val playlistEndpoint = results2.getJSONObject("tileRenderer")

                        try {
                            val upcomingEventData = playlistEndpoint.getJSONObject("upcomingEventData")
                            // Tiles with non-empty upcomingEventData are skipped entirely, unlike
                            // the browse parsers, which mark them as "upcoming".
                            if (upcomingEventData.length() > 0) {
                                continue
                            }
                        } catch (ignored: Exception) {
                        }

                        val obj = JSONObject()
                        try {
                            obj.put("type", "youtube")
                            obj.put("addon", this)
                            // This parser uses the first thumbnail, index 0, whereas the browse
                            // parsers use the last.
                            obj.put(
                                "icon",
                                playlistEndpoint.getJSONObject("header")
                                    .getJSONObject("tileHeaderRenderer")
                                    .getJSONObject("thumbnail")
                                    .getJSONArray("thumbnails")
                                    .getJSONObject(0)
                                    .getString("url")
                            )
                            obj.put(
                                "title",
                                playlistEndpoint.getJSONObject("metadata").getJSONObject("tileMetadataRenderer")
                                    .getJSONObject("title")
                                    .getString("simpleText")
                            )
                        } catch (ignored: Exception) {
                            // A tile without icon or title is dropped, along with anything partly
                            // written to obj.
                            continue
                        }

                        // Duration is optional and comes from the header's first overlay text.
                        try {
                            obj.put(
                                "duration",
                                playlistEndpoint.getJSONObject("header")
                                    .getJSONObject("tileHeaderRenderer")
                                    .getJSONArray("thumbnailOverlays")
                                    .getJSONObject(0)
                                    .getJSONObject("thumbnailOverlayTimeStatusRenderer")
                                    .getJSONObject("text")
                                    .getString("simpleText")
                            )
                        } catch (ignored: Exception) {
                        }
                        try {
                            val url = JSONObject()
                            // The tile's contentId becomes the videoId in the url JSON.
                            url.put("videoId", playlistEndpoint.getString("contentId"))
                            url.put("trackingParams", playlistEndpoint.getString("trackingParams"))
                            obj.put("url", url.toString())
                            list.add(obj)
                        } catch (ignored: Exception) {
                        }
                    }
                } catch (ignored: Exception) {
                }
            }

            // If continuations or nextContinuationData is missing, the throw is caught and the
            // items already added are returned without nextPage.
            if (list.size > 0) {
                val mNextPageToken = playlistVideos.getJSONArray("continuations").getJSONObject(0)
                    .getJSONObject("nextContinuationData")
                    .getString("continuation")
                val nextPage = JSONObject(request.toString())
                nextPage.put("continuation", mNextPageToken)
                result.put("nextPage", nextPage)
            }

        } catch (e: Exception) {
            return result
        }

        return result
    }

    /**
     * Fetches one page for a request holding optional playlistId, continuation and type. Without
     * playlistId it posts to browse as the WEB client with a desktop user agent and visitor
     * headers; with playlistId it posts to next as TVHTML5 with a TV user agent. The decoded
     * response goes to the three parsers in order, and the first non-empty list wins.
     */
    fun getPlaylist(request: JSONObject): JSONObject {
        val result = JSONObject()
        val list = JsonListHelper.putNewList<JSONObject>(result, "list")

        var json: JSONObject
        var items: ArrayList<JSONObject?>
        try {
            val playlistId = try {
                // Missing or null playlistId and continuation become "", so buildBrowseBody
                // receives non-null strings.
                if (!request.isNull("playlistId")) request.getString("playlistId") else ""
            } catch (ignored: Exception) { "" }
            val nextPageToken = try {
                if (!request.isNull("continuation")) request.getString("continuation") else ""
            } catch (ignored: Exception) { "" }
            // The user agent also decides which client name and version are sent in context.client
            // below.
            val ua = if (playlistId.isEmpty())
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"
            else
                "Mozilla/5.0(SMART-TV; Linux; Tizen 4.0.0.2) AppleWebkit/605.1.15 (KHTML, like Gecko) SamsungBrowser/9.2 TV Safari/605.1.15"
            val uri = if (playlistId.isEmpty()) "$host/youtubei/v1/browse?key=$apiKey&prettyPrint=false"
            else "$host/youtubei/v1/next?key=$apiKey&prettyPrint=false"

            val client = JSONObject()
            if (playlistId.isEmpty()) {
                client.put("clientName", "WEB")
                client.put("clientVersion", "2.20241007.01.00")
            } else {
                client.put("clientName", "TVHTML5")
                client.put("clientVersion", "7.20240424.00.00")
            }
            client.put("clientScreen", "WATCH")
            // The ",gzip(gfe)" suffix goes only into context.client.userAgent; the User-Agent
            // header gets the bare string.
            client.put("userAgent", ua + ",gzip(gfe)")
            val tvAppInfo = JSONObject()
            tvAppInfo.put("zylonLeftNav", true)
            client.put("tvAppInfo", tvAppInfo)
            client.put("webpSupport", false)
            client.put("animatedWebpSupport", true)
            val locale = if (Build.VERSION.SDK_INT >= 24) SboxApplication.appContext
                .getResources().getConfiguration().getLocales()
                .get(0) else SboxApplication.appContext.getResources().getConfiguration().locale
            client.put("acceptLanguage", locale.getLanguage() + "-" + locale.getCountry())
            client.put("acceptRegion", locale.getCountry())
            // Stored as a string of minutes, for example "330" for +05:30.
            client.put(
                "utcOffsetMinutes", "" + (TimeZone.getDefault()
                    .getOffset(Date().getTime()) / (1000 * 60))
            )
            client.put("visitorData", visitorData)
            val user = JSONObject()
            user.put("enableSafetyMode", false)
            user.put("lockedSafetyMode", false)
            val context = JSONObject()
            context.put("client", client)
            context.put("user", user)
            val type = try {
                if (!request.isNull("type")) request.getString("type") else ""
            } catch (ignored: Exception) { "" }
            // Throws when a first browse page is requested for a type that browseEndpoints lacks,
            // for instance before loadChannel has finished; the catch then returns {"list": []}.
            val requestBody = buildBrowseBody(playlistId, nextPageToken, type)
            requestBody.put("context", context)
            // These overwrite the true values set by buildBrowseBody, so every request sends
            // false.
            requestBody.put("racyCheckOk", false)
            requestBody.put("contentCheckOk", false)

            val headers: MutableMap<String, String> = HashMap()
            headers.put(
                "User-Agent",
                ua
            )
            headers.put("Accept-Encoding", "gzip, deflate, br")
            headers.put("Content-Type", "application/json")
            // The visitor id header and Referer are sent only for browse requests, not for the TV
            // next requests.
            if (playlistId.isEmpty()) {
                headers.put("X-Goog-Visitor-Id", visitorData)
                headers.put("Referer", "https://www.youtube.com/tv")
            }

            // JSON request body; a charset-less media type gets "; charset=utf-8" appended
            var mediaType = "application/json".toMediaTypeOrNull()
            val bodyText = requestBody.toString()
            var charset: Charset = Charsets.UTF_8
            if (mediaType != null) {
                val mediaCharset = mediaType.charset(null)
                if (mediaCharset == null) {
                    mediaType = "$mediaType; charset=utf-8".toMediaTypeOrNull()
                } else {
                    charset = mediaCharset
                }
            }
            val bodyBytes = bodyText.toByteArray(charset)
            checkOffsetAndCount(bodyBytes.size.toLong(), 0L, bodyBytes.size.toLong())
            val body = bodyBytes.toRequestBody(mediaType, 0, bodyBytes.size)

            val proxyOptions = JSONObject()
            proxyOptions.put("useDoh", false)
            val client2 = NetworkClient.getInstance()
            val proxy = client2.createProxy(proxyOptions)
            val resp = proxy.postBody(uri, headers, body).execute()
            if (!resp.isSuccessful) return result
            val bytes = resp.body()?.bytes() ?: return result

            var response: String? = ""
            try {
                response = ContentDecoder.decode(bytes)
            } catch (e: Exception) {
                try {
                    response = FallbackDecoder.decode(bytes)
                } catch (e2: Exception) {
                    response = String(bytes, Charsets.UTF_8)
                }
            }

            // Text that is not JSON throws here and returns the empty result.
            json = JSONObject(response)
            // Initialized here so the parsing block below always has a list to test.
            items = ArrayList<JSONObject?>()

        } catch (e: Exception) {
            return result
        }

        try {
            try {
                // parseTabItems fits first browse pages, parseContinuationItems fits browse
                // continuations, and parseNextItems fits TV next responses.
                val obj = parseTabItems(json, request)
                items = obj["list"] as ArrayList<JSONObject?>
                try {
                    result.put("nextPage", obj.getJSONObject("nextPage"))
                } catch (ignored: Exception) {
                }

            } catch (e: Exception) {
            }
            try {
                // A later parser runs only when the earlier ones produced no items; a nextPage set
                // by an earlier parser stays unless a later one supplies its own.
                if (items.isEmpty()) {
                    val obj = parseContinuationItems(json, request)
                    items = obj["list"] as ArrayList<JSONObject?>

                    try {
                        result.put("nextPage", obj.getJSONObject("nextPage"))
                    } catch (ignored: Exception) {
                    }
                }
            } catch (e: Exception) {
            }
            try {
                if (items.isEmpty()) {
                    // This parser can itself call getPlaylist again when the response holds only a
                    // reload token.
                    val obj = parseNextItems(json, request)
                    items = obj["list"] as ArrayList<JSONObject?>

                    try {
                        result.put("nextPage", obj.getJSONObject("nextPage"))
                    } catch (ignored: Exception) {
                    }
                }
            } catch (e: Exception) {
            }

            // The chosen items are copied into result's list, which is the only list the caller
            // sees.
            list.addAll(items)
        } catch (e: Exception) {
        }

        return result
    }
}
