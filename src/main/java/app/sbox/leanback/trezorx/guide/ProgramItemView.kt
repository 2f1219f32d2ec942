package app.sbox.leanback.trezorx.guide

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.PopupMenu
import android.widget.TextView
import app.channels.ContentsManager
import app.channels2.DismissFocusListener
import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.SboxApplication
import app.sbox.leanback.trezorx.manager.AlarmManager
import epg.GenreRepository
import epg.GuideFocusListener
import epg.GuideItemClickListener
import epg.GuideKeyListener
import epg.GuideLongClickListener
import epg.PopupMenuItemListener
import epg.TimelineScale
import org.json.JSONObject

/**
 * One cell of the guide: a programme (or a gap) of a channel. Click, long click, menu key and focus
 * go to the guide's listeners; focus shows the programme in the row's detail.
 */
class ProgramItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    TextView(context, attrs, defStyle) {

    var entry: GenreRepository.Program? = null
        private set

    /** Cells no wider than this wait for the ripple before switching channel. */
    var rippleMaxWidth: Int = 0
        private set

    /** Shows this cell's programme in the detail of its row. */
    val focusRunnable = Runnable { (parent as? ProgramRow)?.showDetail(this) }

    init {
        setOnClickListener(GuideItemClickListener.PROGRAM_CLICK)
        setOnLongClickListener(GuideLongClickListener)
        setOnKeyListener(GuideKeyListener)
        onFocusChangeListener = GuideFocusListener
    }

    /**
     * Binds [entry] within the window [fromMillis, toMillis] of [windowWidth] pixels; a gap shows
     * [gapTitle], or the no-information text when that is empty.
     */
    fun setValues(entry: GenreRepository.Program, fromMillis: Long, toMillis: Long, windowWidth: Int, gapTitle: String) {
        this.entry = entry
        rippleMaxWidth = windowWidth
        val params = layoutParams
        if (params != null) {
            params.width = entry.width()
            layoutParams = params
        }
        val program = entry.program
        var title = if (program == null || program.isNull("title")) gapTitle else program.optString("title")
        if (title.isEmpty()) title = resources.getString(R.string.program_title_for_no_information)
        if (program != null && AlarmManager.getInstance().isScheduled(program)) {
            title = "\u23F0 $title"
        }
        text = title
        isActivated = entry.isCurrent()
        // A programme that began before the window keeps its title in sight.
        val hidden = if (entry.startMillis < fromMillis && fromMillis < toMillis)
            TimelineScale.toPixels(fromMillis) - TimelineScale.toPixels(entry.startMillis) else 0
        setPaddingRelative(PADDING + Math.max(0, Math.min(hidden, entry.width() - 4 * PADDING)), 0, PADDING, 0)
    }

    companion object {
        private const val PADDING = 10

        /** The channel menu of a cell: archive, watch now, favourite and lock entries. */
        @JvmStatic
        fun showChannelMenu(channel: JSONObject, view: View) {
            val activity = SboxApplication.playerActivity!!
            val popup = PopupMenu(activity, view, Gravity.END, 0, R.style.SboxPopupMenu)
            val menu = popup.menu
            if (channel.optBoolean("hasArchive")) {
                menu.add(R.string.show_dvr)
            }
            menu.add(R.string.watch_now)
            menu.add(if (ContentsManager.getInstance().isFavorite(channel)) R.string.rm_fav else R.string.add_fav)
            menu.add(if (ContentsManager.getInstance().isLocked(channel)) R.string.unlock else R.string.lock)
            popup.setOnMenuItemClickListener(PopupMenuItemListener(activity, view, channel))
            popup.setOnDismissListener(DismissFocusListener(view))
            popup.show()
        }
    }
}
