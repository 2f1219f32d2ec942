package app.iptv.net

import app.channels.ContentsManager
import com.synedor.goblin.GoblinConfig
import network.NetworkClient
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/**
 * The URL resolver given to the Goblin SDK (GoblinConfig.resolver): the SDK's client gets the
 * app's TLS setup with the client certificate of cmd's pfxInfo, and a secure request carries the
 * session cookie (cot_pc, sin), as the app's own secured-stream requests do.
 */
class IptvUrlResolver private constructor() : GoblinConfig.UrlResolver {

    override fun configureClient(builder: OkHttpClient.Builder, cmd: JSONObject): OkHttpClient.Builder {
        // Without a usable certificate the builder keeps the platform TLS setup.
        try {
            val trustManagers = arrayOf<TrustManager>(NetworkClient.TrustAllManagerAlt())
            val sslSocketFactory = NetworkClient.getInstance().createSslSocketFactory(cmd, trustManagers)
            builder.sslSocketFactory(sslSocketFactory, trustManagers[0] as X509TrustManager)
        } catch (_: Exception) {
        }
        return builder
    }

    override fun configureRequest(builder: Request.Builder, cmd: JSONObject, secure: Boolean): Request.Builder {
        if (!secure) return builder
        val instance = ContentsManager.getInstance()
        var cookie = if (instance.defaultNotice.isEmpty()) "" else "cot_pc=${instance.defaultNotice}"
        try {
            val sin = instance.dohReqInfo.getString("sin")
            if (sin.isNotEmpty()) {
                if (cookie.isNotEmpty()) cookie = "$cookie; "
                cookie = "${cookie}sin=$sin"
            }
        } catch (_: Exception) {
        }
        return builder.header("Cookie", cookie)
    }

    companion object {
        @JvmStatic
        val instance: IptvUrlResolver by lazy { IptvUrlResolver() }
    }
}
