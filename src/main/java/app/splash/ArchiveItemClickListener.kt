package app.splash

import androidx.leanback.widget.b1_2
import androidx.leanback.widget.o0_2
import androidx.leanback.widget.v0_2
import app.channels.PlaybackSession
import app.sbox.leanback.trezorx.SboxApplication
import org.json.JSONObject

class ArchiveItemClickListener : o0_2 {
    override fun a(
        itemViewHolder: v0_2.a_2?,
        item: Any?,
        rowViewHolder: b1_2.b_2?,
        row: Any?
    ) {
        val archiveItem = item as JSONObject
        val playerActivity = SboxApplication.playerActivity!!
        // Parsing the item's JSON text yields a separate object, so later changes to it leave the
        // list's item untouched.
        val currentArchiveItem = JSONObject(archiveItem.toString())
        // Leaving archive mode resets playback state first. Failures while reinserting the channel
        // or hiding the panel are ignored, so controls and seek state are still reset.
        if (playerActivity.isArchiveMode) {
            playerActivity.isArchiveMode = false
            playerActivity.isArchivePaused = false
            try {
                playerActivity.insertCurrentChannel()
                playerActivity.liveChannelFragment!!.hideChannelPanel()
            } catch (e: Exception) {
            }
            playerActivity.playerView!!.resetControls()
            playerActivity.isSeeking = false
            PlaybackSession.getInstance().currentItem = null
        }
        playerActivity.hideArchiveFragment()
        playerActivity.loadContents(currentArchiveItem, true)
    }

    companion object {
        val INSTANCE: ArchiveItemClickListener = ArchiveItemClickListener()
    }
}
