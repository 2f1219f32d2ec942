/*
 * Connects to a peer through a relay client and turns the reported addresses into a local port and
 * a stream URL. A listener writes the outcome into a shared variable. The method polls that
 * variable until a callback fires, then releases the native client. After an optional pause read
 * from GoblinManager, it parses the addresses. The Json setup in the companion's init runs once
 * and is discarded.
 */
package app.sbox.secure5

import com.synedor.goblin.GoblinNptNative
import app.channels.GoblinManager
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import com.synedor.goblin.NptClient
import com.synedor.goblin.NptNativeListener

class NptConnector {

    /**
     * Default values describe a failed connection.
     */
    data class NptConnectionInfo(
        val success: Boolean = false,
        val localPeerId: String = "",
        val localAddress: String = "",
        val remotePeerId: String = "",
        val remoteAddress: String = "",
    )

    companion object {

        init {
            // Json configuration is built at class load; the instance is not kept
            Json {
                ignoreUnknownKeys = true
                isLenient = true
                encodeDefaults = true
            }
        }

        suspend fun resolvePeerLocked(peerId: String, peerKey: String): Pair<Int, String>? {
            // The map has no "secureConnection" key, so the fallback of true applies below.
            val argumentsMap = mapOf(
                "nptServerHost" to "npt-relay.example",
                "nptServerPort" to 61113,
                "peerId" to peerId,
                "peerKey" to peerKey
            )

            // Set only by the listener callbacks and read by the polling loop.
            var result: NptConnectionInfo? = null
            val nptClient = NptClient(object : NptClient.Listener {
                override fun onReady(peerId: String, peerKey: String, localAddress: String) {
                    // No action
                }

                override fun onConnected(
                    localPeerId: String,
                    localAddress: String,
                    remotePeerId: String,
                    remoteAddress: String
                ) {
                    result = NptConnectionInfo(
                        true,
                        localPeerId,
                        localAddress,
                        remotePeerId,
                        remoteAddress
                    )
                }

                override fun onFailure(message: String) {
                    result = NptConnectionInfo(false)
                }
            })

            if (nptClient.nativeClient == null) {
                nptClient.secureConnection = argumentsMap["secureConnection"] as? Boolean ?: true
                nptClient.serverHost = argumentsMap["nptServerHost"] as? String ?: "localhost"
                nptClient.serverPort = argumentsMap["nptServerPort"] as? Int ?: 1234
                nptClient.peerId = argumentsMap["peerId"] as? String ?: ""
                nptClient.peerKey = argumentsMap["peerKey"] as? String ?: ""

                val goblinNative = GoblinNptNative(
                    nptClient.secureConnection,
                    nptClient.serverHost,
                    nptClient.serverPort
                )
                goblinNative.listeners.add(NptNativeListener(goblinNative, nptClient))
                goblinNative.handle.set(
                    goblinNative._create(goblinNative.secure, goblinNative.host, goblinNative.port)
                )
                nptClient.nativeClient = goblinNative
            }

            try {
                // There is no timeout, so only a callback or cancellation ends the wait. The
                // finally block releases the native client in both cases.
                while (result == null) delay(100)
            } finally {
                nptClient.nativeClient?.release()
                nptClient.nativeClient = null
            }

            val connectInfo = result?.takeIf { it.success } ?: return null

            val interval = GoblinManager.getInstance().intervalSeconds
            // The interval is in seconds; for example, 3 waits 3000 ms, and zero or a negative
            // value skips the wait.
            if (interval > 0) delay(interval * 1000L)

            // If the last "|" segment is not numeric, parseInt throws. An address with no "|" is
            // parsed whole.
            return Pair(
                Integer.parseInt(connectInfo.localAddress.split("|").last()),
                "https://${connectInfo.remoteAddress.split("|").first()}:${
                    Integer.parseInt(connectInfo.remoteAddress.split("|").last())
                }/live/1_.m3u8"
            )
        }
    }
}
