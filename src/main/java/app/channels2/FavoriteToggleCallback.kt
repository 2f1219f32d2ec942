/*
 * Receives the result of a PIN dialog for one channel; a true result removes that channel's lock
 * through ContentsManager and rebinds every row so the lock icon updates, while false changes
 * nothing.
 */
package app.channels2

import app.dialog.PinCodeDialogFragment
import app.channels.ContentsManager
import org.json.JSONObject

class FavoriteToggleCallback(val channel: JSONObject,
                             val holder: ChannelViewHolder
) : PinCodeDialogFragment.PinResultCallback {
    override fun onResult(result: Boolean) {
        if (result) {
            ContentsManager.getInstance().removeLock(channel)
            val adapter = holder.listFragment!!.chGridView.adapter as ChannelListAdapter
            adapter.notifyDataSetChanged()
        }
    }
}
