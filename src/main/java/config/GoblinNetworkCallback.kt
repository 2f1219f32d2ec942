package config

import android.net.ConnectivityManager
import android.net.Network
import app.channels.GoblinManager
import app.sbox.secure5.Secure5Service

/**
 * Starts the secure peer stream (with the splash load's parameters) when a network becomes
 * available and stops it when the network is lost.
 */
class GoblinNetworkCallback(
    private val goblinManager: GoblinManager,
    private val params: Map<String, Any>
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        if (params.isNotEmpty() && !Secure5Service.running.get()) {
            Secure5Service.start(params)
            goblinManager.started = true
        }
    }

    override fun onLost(network: Network) {
        if (goblinManager.started) {
            Secure5Service.shutdown()
            goblinManager.started = false
        }
    }
}
