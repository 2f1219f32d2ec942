/*
 * Copies each speed report, total bytes received and average bytes, into fields on the given
 * player activity.
 */
package app.sbox.leanback.trezorx

import speed.SpeedTracker

class PlayerActivityStatsListener(private val activity: PlayerActivity) : SpeedTracker.Callback {

    override fun onSpeed(bytesReceived: Long, avgBytes: Double) {
        activity.bytesReceived = bytesReceived
        activity.avgBytes = avgBytes
    }

}
