package app.sbox.leanback.trezorx

import stats.StatsMonitor

class PlayerActivityStatsListener(private val activity: PlayerActivity) : StatsMonitor.Listener {

    /**
     * Only stores the latest figures on the activity. Nothing is redrawn here.
     */
    override fun onStats(bytesReceived: Long, avgBytes: Double) {
        activity.bytesReceived = bytesReceived
        activity.avgBytes = avgBytes
    }

}
