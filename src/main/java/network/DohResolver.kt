package network

import java.net.InetAddress
import okhttp3.Dns
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps
import org.json.JSONObject

/**
 * DNS over HTTPS at [url] through [client]; every key of each [reqInfos] entry is sent as a
 * header of the DoH request.
 */
class DohResolver(
    client: OkHttpClient,
    url: HttpUrl,
    reqInfos: List<JSONObject>,
    includeIPv6: Boolean,
    post: Boolean,
    resolvePrivateAddresses: Boolean,
    resolvePublicAddresses: Boolean
) : Dns {
    private val delegate: DnsOverHttps = DnsOverHttps.Builder()
        .client(client.newBuilder().addInterceptor { chain ->
            val request = chain.request().newBuilder()
            for (info in reqInfos) {
                for (key in info.keys()) request.header(key, info.optString(key))
            }
            chain.proceed(request.build())
        }.build())
        .url(url)
        .includeIPv6(includeIPv6)
        .post(post)
        .resolvePrivateAddresses(resolvePrivateAddresses)
        .resolvePublicAddresses(resolvePublicAddresses)
        .build()

    override fun lookup(hostname: String): List<InetAddress> = delegate.lookup(hostname)
}
