package speed

/**
 * Download-rate bookkeeping for the player's debug overlay. The transfer listener that owns it
 * adds the byte counts and calls back once a second with the current and the average rate.
 */
class SpeedTracker(val callback: Callback) {
    var totalBytes = 0L
    var windowBytes = 0L
    var startMs = 0L
    var windowStartMs = 0L

    interface Callback {
        fun onSpeed(bytesPerSecond: Long, averageBytesPerSecond: Double)
    }
}
