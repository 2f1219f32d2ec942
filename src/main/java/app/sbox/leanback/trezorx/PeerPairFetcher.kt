/*
 * Asks NptConnector to resolve a connection for the given peer id and key, returning its pair or
 * null.
 */
package app.sbox.leanback.trezorx

import app.sbox.secure5.NptConnector

internal class PeerPairFetcher(
    private val peerId: String,
    private val peerKey: String
) {
    suspend fun invokeSuspend(): Pair<*, *>? =
        NptConnector.resolvePeerLocked(peerId, peerKey)
}
