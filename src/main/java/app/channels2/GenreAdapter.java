/*
 * Fills the genre side panel. The row count and each row's genre id come from GenreRepository, and
 * display names come from the catalog's group keys at the same index. Three special ids are
 * replaced by localized labels. Each bound row's view uses its GenreViewHolder as focus, key and
 * click listener. The static lastFocusedPosition is shared with GenreViewHolder so that key
 * handling can tell which row was last recorded across holders.
 */
package app.channels2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import epg.GenreRepository;
import epg.ViewInflater;
import app.channels.ChannelCatalog;
import app.sbox.leanback.trezorx.R;
import app.sbox.leanback.trezorx.SboxApplication;
import app.splash.LiveChannelFragment;

import java.util.ArrayList;

public final class GenreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ArrayList<String> names = new ArrayList<>();
    public LiveChannelFragment fragment;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder z_, int position) {
        GenreViewHolder holder = (GenreViewHolder) z_;
        // Genre ids and names are matched by index across two separate lists, so names needs at
        // least as many entries as the repository has genres, or get throws.
        String genre = GenreRepository.Companion.getInstance().getGenres().get(position);
        String gname = names.get(position);
        holder.genreId = genre;
        TextView titleView = (TextView) holder.itemView;
        // "*" shows the all-channels label, "*fav" shows favourites and "*hist" shows history. Any
        // other id keeps the catalog name at that index.
        if (genre.equals("*")) {
            gname = SboxApplication.getAppContext().getResources().getString(R.string.all_chs);
        } else if (genre.equals("*fav")) {
            gname = SboxApplication.getAppContext().getResources().getString(R.string.fav);
        } else if (genre.equals("*hist")) {
            gname = SboxApplication.getAppContext().getResources().getString(R.string.history);
        }
        titleView.setText(gname);
        holder.itemView.setOnFocusChangeListener(holder);
        holder.itemView.setOnKeyListener(holder);
        holder.itemView.setOnClickListener(holder);
    }

    public GenreAdapter(Context context, LiveChannelFragment fr){
        // Resets the shared focus memory each time an adapter is built, so navigation starts as if
        // the first row was last recorded.
        lastFocusedPosition = 0;
        names = ChannelCatalog.Companion.getInstance().getGroupKeys();
        fragment = fr;
    }

    public int getItemViewType(int p0) {
        return (R.layout.program_guide_side_panel_row);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = ViewInflater.inflate(parent, "parent", viewType, parent, false);
        return new GenreViewHolder(view, fragment);
    }

    @Override
    public int getItemCount() {
        // Returns 0 while the repository has no genre list, so no row is bound before genres
        // exist.
        if(GenreRepository.Companion.getInstance().getGenres() == null){
            return 0;
        }
        return GenreRepository.Companion.getInstance().getGenres().size();
    }

    public static int lastFocusedPosition = 0;
}
