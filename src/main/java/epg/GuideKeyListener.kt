/*
 * Consumes the release of the menu key on a guide program cell and shows the channel menu for that
 * cell's channel; every other key event is left to default handling.
 */
package epg

import android.view.KeyEvent
import android.view.View
import app.sbox.leanback.trezorx.guide.ProgramItemView
import app.channels.ChannelCatalog
import org.json.JSONObject

/**
 * Opens the channel menu when the menu key is released on a program
 */

object GuideKeyListener : View.OnKeyListener {

    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {

        // Action 1 is KeyEvent.ACTION_UP and 82 is KEYCODE_MENU; the matching key-down returns
        // false.
        if (event.action == 1 && keyCode == 82) {
            val `entry`: GenreRepository.Program? = (v as ProgramItemView).entry
            if (`entry` != null) {
                try {
                    val `channel`: JSONObject = ChannelCatalog.getInstance().channelsById.getJSONObject(`entry`.channelKey)
                    ProgramItemView.showChannelMenu(`channel`, v)
                } catch (e: Exception) {
                }
            }
            // The release is consumed even when the cell has no entry or the channel lookup fails.
            return true
        }
        return false
    }

}
