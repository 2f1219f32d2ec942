package app.sbox.leanback.trezorx.guide

import android.view.View
import app.channels.ContentsManager
import app.dialog.PinCodeDialogFragment
import epg.GenreRepository
import org.json.JSONObject

/** PIN result of the guide's unlock entry: a right PIN unlocks the channel and redraws the cell. */
class ProgramUnlockCallback(private val channel: JSONObject, private val view: View?) : PinCodeDialogFragment.PinResultCallback {
    override fun onResult(result: Boolean) {
        if (!result) return
        ContentsManager.getInstance().removeLock(channel)
        val cell = view as? ProgramItemView ?: return
        val entry = cell.entry ?: return
        val repo = GenreRepository.getInstance()
        cell.setValues(entry, repo.visibleStartTime, repo.visibleEndTime, repo.timelineWidth, "")
    }
}
