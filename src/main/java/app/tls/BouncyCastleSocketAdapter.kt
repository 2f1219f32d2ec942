/*
 * Adapts OkHttp's TLS setup to Bouncy Castle JSSE sockets: it sets ALPN names on a BCSSLSocket and
 * reads back the negotiated protocol. The companion factory lets OkHttp defer choosing this
 * adapter until it sees a socket, and it matches only when the Bouncy Castle platform is available
 * and the socket is a BCSSLSocket.
 */
package app.tls

import okhttp3.Protocol
import okhttp3.internal.platform.BouncyCastlePlatform
import okhttp3.internal.platform.Platform
import javax.net.ssl.SSLSocket
import org.bouncycastle.jsse.BCSSLSocket
import okhttp3.internal.platform.android.DeferredSocketAdapter
import okhttp3.internal.platform.android.SocketAdapter

class BouncyCastleSocketAdapter : SocketAdapter {
    companion object {
        @JvmField
        val factory: DeferredSocketAdapter.Factory = object:  DeferredSocketAdapter.Factory {
            override fun matchesSocket(sslSocket: SSLSocket) =   BouncyCastlePlatform.isSupported && sslSocket is BCSSLSocket

            // Returns a fresh adapter for each matching socket; the adapter holds no state.
            override fun create(sslSocket: SSLSocket) =  BouncyCastleSocketAdapter()
        }
    }

    override fun isSupported(): Boolean {
        return BouncyCastlePlatform.isSupported
    }

    override fun matchesSocket(socket: SSLSocket): Boolean {
        return socket is BCSSLSocket
    }

    override fun getSelectedProtocol(socket: SSLSocket): String? {
        // Assumes the socket is a BCSSLSocket; empty and null results both become null.
        val alpn = (socket as org.bouncycastle.jsse.BCSSLSocket).applicationProtocol
        return if (alpn === null || alpn == "") null else alpn
    }

    override fun configureTlsExtensions(socket: SSLSocket, hostname: String?, protocols: List<Protocol>) {
        if (matchesSocket(socket)) {
            // The parameters are read, changed and written back; sockets of other types are left
            // unchanged, and the hostname is not used.
            val socketParams = (socket as org.bouncycastle.jsse.BCSSLSocket).parameters
            socketParams.setApplicationProtocols(Platform.alpnProtocolNames(protocols).toTypedArray())
            socket.parameters = socketParams
        }
    }

}
