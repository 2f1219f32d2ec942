package app.channels

import org.json.JSONObject

/**
 * Process-wide state of the current playback: its info, reset when a player screen opens, and the
 * archive item being played, if any.
 */
class PlaybackSession {
    var info: JSONObject = JSONObject()
    var currentItem: JSONObject? = null

    companion object {
        @Volatile
        private var instance: PlaybackSession? = null

        @JvmStatic
        fun getInstance(): PlaybackSession {
            return instance ?: synchronized(this) {
                instance ?: PlaybackSession().also { instance = it }
            }
        }
    }
}
