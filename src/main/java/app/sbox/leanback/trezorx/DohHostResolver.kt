/*
 * Resolves one host name to an IP address through DNS-over-HTTPS, and returns the unchanged name
 * if that fails. It first builds a client with DoH turned off and a disk cache attached. It then
 * makes a copy that reaches the DoH endpoint through system DNS. A failed lookup also leaves an
 * error code and message on the owning activity.
 */
package app.sbox.leanback.trezorx

import network.DohResolver
import app.channels.ContentsManager
import network.ClientConfig
import network.NetworkClient
import okhttp3.Cache
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject
import java.io.File
import kotlin.jvm.internal.Ref

internal class DohHostResolver(
    private val host: Ref.ObjectRef<String>,
    private val owner: PlayerActivity
) {
    suspend fun invokeSuspend(): String {
        val reqParams = JSONObject()
        reqParams.put("useDoh", false)
        val okHttpClient = NetworkClient.getInstance().buildClient(reqParams, ClientConfig.DEFAULT)
        val cache = NetworkClient.cacheFor(File(SboxApplication.appContext.cacheDir, "okhttpcache"), 10485760L)
        val builder = okHttpClient.newBuilder()
        builder.cache(cache)
        val httpClient = builder.build()

        // The sbox.doh.url system property overrides the endpoint; otherwise the built-in default
        // is used.
        val dohUrl = System.getProperty("sbox.doh.url", "https://1.1.1.1/dns-query").toHttpUrl()

        val dohReqInfos = ContentsManager.getInstance().dohReqInfos
        val builder2 = httpClient.newBuilder()
        // The client that carries the DoH queries resolves the DoH server's own name with ordinary
        // system DNS.
        builder2.dns(Dns.SYSTEM)
        val httpClient3 = builder2.build()

        val resolverConfigBuilder = DohResolver(httpClient3, dohUrl, dohReqInfos, true, false, false, true)

        return try {
            // Takes the first returned address; an empty result throws and goes to the fallback
            // below.
            resolverConfigBuilder.lookup(host.element)[0].hostAddress
        } catch (exc: Exception) {
            // On any failure the caller gets the original name back, so its host mapping points
            // the name at itself, and the activity holds error code 1002.
            owner.errorMessage = "( Doh Error - Host name = " + host.element + " )"
            owner.loadErrorMessage = "1002"
            host.element
        }
    }
}
