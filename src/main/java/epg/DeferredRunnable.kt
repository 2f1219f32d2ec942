/*
 * Runs a deferred action on a channel JSON object, chosen by mode: 0 plays the channel and closes
 * the guide, 1 only plays it, and any other value restores a RecyclerView layout manager state
 * carried in the object. It is built to be posted to a view or handler, so the work runs on a
 * later UI-thread pass.
 */
package epg

import android.os.Parcelable
import androidx.recyclerview.widget.RecyclerView
import app.sbox.leanback.trezorx.SboxApplication
import org.json.JSONObject

class DeferredRunnable(val `channel`: JSONObject, val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                val `channel`: JSONObject = this.channel
                SboxApplication.playerActivity!!.loadContents(`channel`, true)
                SboxApplication.playerActivity!!.hideEpg()

                try {
                    // Refresh failures, including a missing helper, are swallowed so the channel
                    // still plays with the guide closed.
                    SboxApplication.playerActivity!!.epgHelper!!.refresh()
                } catch (e: Exception) {
                }
            }
            1 -> {
                val `channel`: JSONObject = this.channel
                SboxApplication.playerActivity!!.loadContents(`channel`, true)
            }
            else -> {
                val `channel`: JSONObject = this.channel
                try {
                    // Restores a saved layout manager state passed inside the JSON object
                    val `layoutManager`: RecyclerView.LayoutManager = `channel`["layMgr"] as RecyclerView.LayoutManager
                    val `parcelable`: Parcelable = `channel`["parcelable"] as Parcelable
                    `layoutManager`.onRestoreInstanceState(`parcelable`)
                } catch (e: java.lang.Exception) {
                }
            }
        }
    }
}
