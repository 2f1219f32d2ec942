package epg

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.channels.ChannelCatalog
import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.guide.ProgramRow
import app.sbox.leanback.trezorx.guide.TimelineRow
import com.bumptech.glide.Glide
import org.json.JSONObject

/** One row per channel the guide shows: number, logo and name, the programme row and the detail. */
class ProgramTableAdapter(private val activity: Activity, private val guide: ProgramGuide) :
    RecyclerView.Adapter<ProgramTableAdapter.RowHolder>(), GenreRepository.ProgramListener {

    init {
        // A new player screen builds a new guide; the table of the previous one is let go.
        val repo = GenreRepository.getInstance()
        repo.programListeners.removeAll { it is ProgramTableAdapter }
        repo.items.clear()
        repo.programListeners.add(this)
    }

    inner class RowHolder(view: View) : RecyclerView.ViewHolder(view), GuideItem {
        val row: ProgramRow = view.findViewById<ProgramRow>(R.id.row)
        override var channelId: String = ""

        init {
            row.detailView = view.findViewById(R.id.detail)
        }

        fun bind(channel: JSONObject) {
            channelId = channel.optString("id")
            itemView.findViewById<TextView>(R.id.program_guide_channel_number).text =
                String.format("%0" + Math.max(1, ChannelCatalog.getInstance().numberWidth) + "d", channel.optInt("num"))
            itemView.findViewById<TextView>(R.id.program_guide_channel_name).text =
                if (channel.isNull("name")) "" else channel.optString("name")
            val logo = itemView.findViewById<ImageView>(R.id.program_guide_channel_logo)
            val icon = if (channel.isNull("icon")) "" else channel.optString("icon")
            if (icon.isEmpty()) {
                Glide.with(activity).clear(logo)
                logo.setImageDrawable(null)
            } else {
                Glide.with(activity).load(icon).into(logo)
            }
            row.setChannel(channelId, timelineOffset())
        }

        /** Re-reads this channel's programmes and redraws the row, on the main thread. */
        override fun updateEpg() {
            itemView.post {
                val repo = GenreRepository.getInstance()
                if (!repo.isActive() || channelId.isEmpty()) return@post
                repo.reloadChannel(channelId)
                row.setChannel(channelId, timelineOffset())
            }
        }
    }

    /** How far the timeline is scrolled now, so a newly bound row lines up with it. */
    private fun timelineOffset(): Int =
        activity.findViewById<TimelineRow>(R.id.time_row)?.scrollOffset ?: 0

    override fun getItemViewType(position: Int): Int = R.layout.program_guide_table_row

    override fun getItemCount(): Int = GenreRepository.getInstance().visibleChannels.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder =
        RowHolder(ViewInflater.inflate(parent, "parent", viewType, parent, false))

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        holder.bind(GenreRepository.getInstance().visibleChannels[position])
    }

    override fun onViewAttachedToWindow(holder: RowHolder) {
        GenreRepository.getInstance().items.add(holder)
    }

    override fun onViewDetachedFromWindow(holder: RowHolder) {
        GenreRepository.getInstance().items.remove(holder)
    }

    override fun refresh() {
        notifyDataSetChanged()
    }
}
