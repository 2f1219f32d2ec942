package app.addons

import android.net.Uri
import codec.ContentDecoder
import codec.FallbackDecoder
import network.NetworkClient
import org.json.JSONObject

/**
 * YouTube search add-on: lists the videos that the YouTube Data API v3 finds for the menu's
 * query ({query, isLiveOnly}); play goes through YoutubeAddon.
 */
class YTSearchAddon : BaseAddon() {

    companion object {
        /** Data API key from the connector reply. */
        @JvmStatic
        var apiKey = ""
    }

    /** A menu shown as rows gets one row, titled with the query, that loadSection fills with the results. */
    override fun loadListing(url: String): JSONObject {
        val result = JSONObject()
        val row = JSONObject().put("title", JSONObject(url).optString("query")).put("addon", this).put("url", url)
        JsonListHelper.putNewList<JSONObject>(result, "list").add(row)
        return result
    }

    override fun loadSection(url: String): JSONObject = search(url)

    override fun fetchSections(url: String): JSONObject = search(url)

    /**
     * One page of results; "nextPage" holds the same request with the next page token while the
     * API reports more.
     */
    fun search(url: String): JSONObject {
        val result = JSONObject()
        val list = JsonListHelper.putNewList<JSONObject>(result, "list")
        try {
            val request = JSONObject(url)
            val builder = Uri.parse(System.getProperty("sbox.youtube.api.url", "https://www.googleapis.com") + "/youtube/v3/search").buildUpon()
                .appendQueryParameter("part", "snippet")
                .appendQueryParameter("type", "video")
                .appendQueryParameter("maxResults", "50")
                .appendQueryParameter("q", request.optString("query"))
                .appendQueryParameter("key", apiKey)
            if (request.optBoolean("isLiveOnly")) builder.appendQueryParameter("eventType", "live")
            if (request.optString("pageToken").isNotEmpty()) builder.appendQueryParameter("pageToken", request.getString("pageToken"))

            val proxy = NetworkClient.getInstance().createProxy(JSONObject().apply { put("useDoh", false) })
            val headers = hashMapOf("Accept-Encoding" to "gzip, deflate, br")
            val resp = proxy.get(builder.build().toString(), headers).execute()
            if (!resp.isSuccessful) return result
            val bytes = resp.body()?.bytes() ?: return result
            val json = JSONObject(try {
                ContentDecoder.decode(bytes)
            } catch (e: Exception) {
                try { FallbackDecoder.decode(bytes) } catch (e2: Exception) { String(bytes, Charsets.UTF_8) }
            })

            val items = json.getJSONArray("items")
            for (i in 0 until items.length()) {
                try {
                    val entry = items.getJSONObject(i)
                    val snippet = entry.getJSONObject("snippet")
                    val thumbnails = snippet.getJSONObject("thumbnails")
                    val thumb = thumbnails.optJSONObject("high") ?: thumbnails.optJSONObject("medium") ?: thumbnails.getJSONObject("default")
                    val item = JSONObject()
                    item.put("type", "youtube")
                    item.put("addon", this)
                    item.put("title", snippet.getString("title"))
                    item.put("icon", thumb.getString("url"))
                    item.put("url", JSONObject().put("videoId", entry.getJSONObject("id").getString("videoId")).toString())
                    if (snippet.optString("liveBroadcastContent") == "live") item.put("overlayStyle", "live")
                    list.add(item)
                } catch (e: Exception) {
                }
            }
            val token = json.optString("nextPageToken")
            if (token.isNotEmpty()) {
                result.put("nextPage", JSONObject(request.toString()).put("pageToken", token))
            }
        } catch (e: Exception) {
        }
        return result
    }

    /** The videoId from the item's url JSON; "" when absent. */
    override fun extractId(content: JSONObject): String? {
        return try { JSONObject(content.getString("url")).optString("videoId") } catch (e: Exception) { "" }
    }

    override fun resolveStream(content: JSONObject): JSONObject {
        val videoId = extractId(content) ?: ""
        if (videoId.isEmpty()) return JSONObject()
        return YoutubeAddon.getStreamForVideo(videoId)
    }
}
