package epg

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.sbox.leanback.trezorx.R

/** The genre rows of the guide's side panel; focusing one shows its channels in the table. */
class SidePanelAdapter(private val activity: Activity, private val guide: ProgramGuide) :
    RecyclerView.Adapter<SidePanelAdapter.Holder>() {

    private var genres: List<String> = ArrayList(GenreRepository.getInstance().getGenres())

    init {
        // The genre list is rebuilt whenever the guide finishes loading; redraw only when it changed.
        val repo = GenreRepository.getInstance()
        repo.listeners.removeAll { it is GenreWatcher }
        repo.addListener(GenreWatcher())
    }

    private inner class GenreWatcher : GenreRepository.Listener() {
        override fun onUpdate() {
            val now = GenreRepository.getInstance().getGenres()
            if (now != genres) {
                genres = ArrayList(now)
                notifyDataSetChanged()
            }
        }
    }

    inner class Holder(view: View) : RecyclerView.ViewHolder(view), View.OnFocusChangeListener {
        var genreId: String = ""

        init {
            view.onFocusChangeListener = this
        }

        override fun onFocusChange(v: View, hasFocus: Boolean) {
            if (hasFocus) guide.selectGenre(genreId)
        }
    }

    override fun getItemViewType(position: Int): Int = R.layout.program_guide_side_panel_row

    override fun getItemCount(): Int = genres.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ViewInflater.inflate(parent, "parent", viewType, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val genre = genres[position]
        holder.genreId = genre
        (holder.itemView as TextView).text = when (genre) {
            "*" -> activity.getString(R.string.all_chs)
            "*fav" -> activity.getString(R.string.fav)
            "*hist" -> activity.getString(R.string.history)
            else -> genre
        }
    }
}
