/*
 * Fetches the page at YoutubeAddon.host through a proxy created with useDoh set to false, decodes
 * the body, and copies two quoted values found in it into YoutubeAddon.apiKey and
 * YoutubeAddon.visitorData. A non-success response, a missing match or any exception leaves both
 * fields as they were.
 */
package app.addons

import codec.ContentDecoder
import network.NetworkClient
import codec.FallbackDecoder
import java.util.regex.Pattern
import org.json.JSONObject

object ApiKeyLoader {
    // Reads the INNERTUBE_API_KEY and visitor_data values from the YouTube start page.
    suspend fun loadApiKey() {
        try {
            val proxy = NetworkClient.getInstance().createProxy(JSONObject().apply { put("useDoh", false) })
            val url = YoutubeAddon.host + "/"
            val headers = hashMapOf("User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36", "Accept-Encoding" to "gzip, deflate, br")
            val resp = proxy.get(url, headers).execute()

            if (resp.isSuccessful) {
                val bytes = resp.body()!!.bytes()
                // Decoding falls back from ContentDecoder to FallbackDecoder to plain UTF-8, so the
                // patterns always get some text to search.
                val html = try {
                    ContentDecoder.decode(bytes)
                } catch (ex: Exception) {
                    try {
                        FallbackDecoder.decode(bytes)
                    } catch (ignored: Exception) {
                        String(bytes, Charsets.UTF_8)
                    }
                }
                var m = Pattern.compile("\"INNERTUBE_API_KEY\"\\s*:\\s*\"(.+?)\"").matcher(html)
                if (m.find()) {
                    // The pattern has one capture group, so group(groupCount()) returns it. The
                    // lazy match stops at the first closing quote, and only the first occurrence
                    // in the page is used. An empty value keeps the previously stored key.
                    val k = m.group(m.groupCount())
                    if (k.isNotEmpty()) YoutubeAddon.apiKey = k
                }
                // This matches a key/value pair whose key is visitor_data and takes its quoted
                // value. As with the API key, an empty value leaves the old one in place.
                m = Pattern.compile("\"key\"\\s*:\\s*\"visitor_data\",\\s*\"value\":\\s*\"(.+?)\"").matcher(html)
                if (m.find()) {
                    val v = m.group(m.groupCount())
                    if (v.isNotEmpty()) YoutubeAddon.visitorData = v
                }
            }
        } catch (ignored: Exception) {
        }
    }
}
