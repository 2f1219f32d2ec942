/*
 * Lets OkHttp configure TLS on Android's own sockets through android.net.ssl.SSLSockets: it
 * enables session tickets, sets the ALPN protocol names and reads back the negotiated protocol.
 * isSupported limits it to Android API 29 and later, where SSLSockets exists.
 */
package app.tls

import android.annotation.SuppressLint
import android.net.ssl.SSLSockets
import android.os.Build
import okhttp3.Protocol
import okhttp3.internal.platform.Platform
import java.io.IOException
import javax.net.ssl.SSLSocket
import okhttp3.internal.platform.android.SocketAdapter

@android.annotation.SuppressLint("NewApi")
class AndroidSocketAdapter : SocketAdapter {

    override fun matchesSocket(socket: SSLSocket): Boolean {
        return SSLSockets.isSupportedSocket(socket)
    }

    @SuppressLint("NewApi")
    override
    fun getSelectedProtocol(socket: SSLSocket): String? {
        val alpn = socket.applicationProtocol
        // An absent and an empty ALPN result both mean no protocol was negotiated, and both become
        // null.
        return if (alpn === null || alpn == "") null else alpn
    }

    override
    fun isSupported(): Boolean {
        return ProtocolSupport.isAlpnSupported()
    }

    @SuppressLint("NewApi")
    @Throws(IOException::class)
    override
    fun configureTlsExtensions(socket: SSLSocket, hostname: String?, protocols: List<Protocol>) {
        try {
            SSLSockets.setUseSessionTickets(socket, true)

            // sslParameters returns a copy, so the ALPN names are set on that copy and then
            // written back to the socket.
            with(socket.sslParameters) {
                val names = Platform.alpnProtocolNames(protocols)
                applicationProtocols = names.toTypedArray()
                socket.sslParameters = this
            }

        } catch (iae: IllegalArgumentException) {
            throw IOException("Android internal error", iae)
        }
    }

    object ProtocolSupport {
        @JvmStatic
        fun isAlpnSupported(): Boolean {
            return Platform.isAndroid && Build.VERSION.SDK_INT >= 29
        }
    }
}
