package app.channels

import org.json.JSONObject
import storage.PfxStreams
import app.sbox.secure5.Secure5Service

/**
 * Rebuilds the peer map from the local channel state, mapping each channel
 * hash to its peer URL.
 *
 * @param manager GoblinManager instance for peer map updates
 */
class UpdateLocalChannelJob(
    private val manager: GoblinManager
) {
    fun run() {
        val state = Secure5Service.getState()
        // The map is replaced before the ready check, so a state that is not ready leaves it
        // empty.
        manager.peerMap = JSONObject()
        if (state.ready) {
            val channel = state.channel
            val sourceStr = channel?.get("url") as? String ?: ""
            val channelName = channel?.get("name") as? String ?: ""
            val sourceHashes = channel?.get("hashes") as? ArrayList<String> ?: ArrayList()
            
            for (hash in sourceHashes) {
                manager.peerMap.put(
                    hash,
                    "peer://" + PfxStreams.getPairId() + "/" + hash + "/" + state.peerId
                )
            }
        }
    }
}
