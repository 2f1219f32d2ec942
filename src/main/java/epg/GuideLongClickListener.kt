/*
 * Shows the channel menu when a guide program cell is long-pressed, finding the channel by the
 * cell's channel key.
 */
package epg

import android.view.View
import app.sbox.leanback.trezorx.guide.ProgramItemView
import app.channels.ChannelCatalog
import org.json.JSONObject

/** Handles long key press */
object GuideLongClickListener : View.OnLongClickListener {

    override fun onLongClick(v: View): Boolean {
        val `entry`: GenreRepository.Program? = (v as ProgramItemView).entry
        if (`entry` != null) {
            try {
                val `channel`: JSONObject = ChannelCatalog.getInstance().channelsById.getJSONObject(`entry`.channelKey)
                ProgramItemView.showChannelMenu(`channel`, v)
            } catch (e: Exception) {
            }
        }
        // Reports the long press as handled in every case, even with no entry or a failed lookup.
        return true
    }
}
