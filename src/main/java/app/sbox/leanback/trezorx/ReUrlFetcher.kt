/*
 * Fetches the content URL once without following redirects and returns text that the caller treats
 * as a re-resolved stream URL. A redirect yields its Location header, and a successful HTML
 * response yields its decoded body. Any other response, and any exception, yields an empty string.
 */
package app.sbox.leanback.trezorx

import codec.ContentDecoder
import app.channels.ContentsManager
import network.ClientConfig
import network.NetworkClient
import okhttp3.Request
import org.json.JSONObject
import codec.FallbackDecoder
import kotlin.jvm.internal.Ref

internal class ReUrlFetcher(
    private val playRequest: JSONObject,
    private val url: Ref.ObjectRef<String>
) {
    suspend fun invokeSuspend(): String {
        val jSONObject = try {
            val instance = ContentsManager.getInstance()
            // The Cookie value joins cot_pc and sin with "; " when both are present. For example,
            // notice N and sin S give cot_pc=N; sin=S, and with neither the value is empty.
            var headerProvider = if (instance.defaultNotice.isEmpty()) "" else "cot_pc=${instance.defaultNotice}"
            try {
                val dohReqInfo = instance.dohReqInfo
                val sin = dohReqInfo.getString("sin")
                if (sin.isNotEmpty()) {
                    if (headerProvider.isNotEmpty()) {
                        headerProvider = "$headerProvider; "
                    }
                    headerProvider = "${headerProvider}sin=$sin"
                }
            } catch (exc: Exception) {}

            val opts = JSONObject(playRequest.toString())
            // Setting followRedirects on a copy leaves the caller's request unchanged and lets a
            // 3xx response reach the isRedirect branch below.
            opts.put("followRedirects", false)

            val okHttpClient = NetworkClient.getInstance().buildClient(opts, ClientConfig.DEFAULT)
            val responseProvider = Request.Builder()
                .header("Cookie", headerProvider)
                .url(url.element)
                .build()

            val returnResult = okHttpClient.newCall(responseProvider).execute()
            // isSuccessful covers only 2xx codes, so redirects are checked in a separate branch.
            val contentPayload = if (returnResult.isSuccessful) {
                try {
                    val gzipEncoder = returnResult.header("Content-Type")!!
                    // Only text/html bodies are read; any other type, or a missing Content-Type
                    // header, gives an empty string.
                    if (!gzipEncoder.contains("text/html")) {
                        "" as String
                    } else {
                        val allocator = returnResult.body!!.bytes()
                        try {
                            // The body bytes are tried with ContentDecoder, then FallbackDecoder,
                            // then as plain UTF-8 text, and the first that does not throw wins.
                            ContentDecoder.decode(allocator)
                        } catch (e: Exception) {
                            try {
                                FallbackDecoder.decode(allocator)
                            } catch (e2: Exception) {
                                try {
                                    allocator.toString(Charsets.UTF_8)
                                } catch (e3: Exception) {
                                    "" as String
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    "" as String
                }
            } else if (returnResult.isRedirect) {
                // A redirect without a Location header gives an empty string.
                returnResult.header("Location") ?: ""
            } else {
                "" as String
            }
            returnResult.close()
            contentPayload
        } catch (e: Exception) {
            "" as String
        }
        return jSONObject
    }
}
