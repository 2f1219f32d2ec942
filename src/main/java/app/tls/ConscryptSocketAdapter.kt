/*
 * Adapts OkHttp's TLS setup to Conscrypt sockets: it turns on session tickets, sets the ALPN names
 * and reads back the negotiated protocol. The companion factory lets OkHttp choose this adapter
 * lazily, only for Conscrypt sockets and only while the Conscrypt platform is supported.
 */
package app.tls

import okhttp3.Protocol
import okhttp3.internal.platform.ConscryptPlatform
import okhttp3.internal.platform.Platform
import javax.net.ssl.SSLSocket
import org.conscrypt.Conscrypt
import okhttp3.internal.platform.android.DeferredSocketAdapter
import okhttp3.internal.platform.android.SocketAdapter

class ConscryptSocketAdapter : SocketAdapter {
    companion object {
        @JvmField
        val factory: DeferredSocketAdapter.Factory = object:  DeferredSocketAdapter.Factory {
            override fun matchesSocket(sslSocket: SSLSocket) =   ConscryptPlatform.isSupported && Conscrypt.isConscrypt(sslSocket)

            override fun create(sslSocket: SSLSocket) =  ConscryptSocketAdapter()
        }
    }

    override fun getSelectedProtocol(socket: SSLSocket): String? {
        // Sockets that are not Conscrypt sockets report no protocol instead of failing.
        return if (Conscrypt.isConscrypt(socket))
            Conscrypt.getApplicationProtocol(socket)
        else null
    }

    override fun isSupported(): Boolean {
        return ConscryptPlatform.isSupported
    }

    override fun configureTlsExtensions(socket: SSLSocket, hostname: String?, protocols: List<Protocol>) {
        // Other socket types are left untouched, and the hostname is not used.
        if (Conscrypt.isConscrypt(socket)) {
            Conscrypt.setUseSessionTickets(socket, true)
            Conscrypt.setApplicationProtocols(socket, Platform.alpnProtocolNames(protocols).toTypedArray())
        }
    }

    override fun matchesSocket(socket: SSLSocket): Boolean {
        return Conscrypt.isConscrypt(socket)
    }
}
