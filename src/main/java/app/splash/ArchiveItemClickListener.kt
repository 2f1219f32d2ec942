package app.splash

import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import app.sbox.leanback.trezorx.SboxApplication
import org.json.JSONObject

class ArchiveItemClickListener : OnItemViewClickedListener {
    override fun onItemClicked(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?
    ) {
        val archiveItem = item as JSONObject
        val playerActivity = SboxApplication.playerActivity!!
        // Parsing the item's JSON text yields a separate object, so later changes to it leave the
        // list's item untouched.
        val currentArchiveItem = JSONObject(archiveItem.toString())
        // PlayerActivity keeps no archive mode of its own: the item plays as non-live contents,
        // and back, its end or OK on it return to live TV through startLiveTv, which sets both
        // flags again.
        playerActivity.isLive = false
        playerActivity.isTvMode = false
        playerActivity.hideTvArchive()
        playerActivity.loadContents(currentArchiveItem, true)
    }

    companion object {
        val INSTANCE: ArchiveItemClickListener = ArchiveItemClickListener()
    }
}
