package epg

import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.sbox.leanback.trezorx.R
import java.util.concurrent.TimeUnit

/** Half-hour cells of the guide's timeline, from [startTime] to the repository's end time. */
class TimelineHeaderAdapter(private val res: Resources) : RecyclerView.Adapter<TimelineHeaderAdapter.Holder>() {
    var startTime: Long = 0

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    override fun getItemViewType(position: Int): Int = R.layout.program_guide_table_header_row_item

    override fun getItemCount(): Int {
        val end = GenreRepository.getInstance().endTime
        if (end <= startTime) return 0
        return ((end - startTime + HALF_HOUR_MILLIS - 1) / HALF_HOUR_MILLIS).toInt()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ViewInflater.inflate(parent, "parent", viewType, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val cellStart = startTime + position * HALF_HOUR_MILLIS
        val view = holder.itemView as TextView
        view.text = TimeFormatter.format(cellStart)
        val params = view.layoutParams
        params.width = TimelineScale.toPixels(cellStart + HALF_HOUR_MILLIS) - TimelineScale.toPixels(cellStart)
        view.layoutParams = params
    }

    companion object {
        @JvmField
        val HALF_HOUR_MILLIS: Long = TimeUnit.MINUTES.toMillis(30)
    }
}
