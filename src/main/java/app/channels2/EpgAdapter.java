/*
 * Lists the programmes of one channel that come after the current time. The list is read from the
 * EPG repository once, in the constructor, and each JSON entry is bound to a ProgramViewHolder
 * inflated from the grid row layout.
 */
package app.channels2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.channels.EpgRepository;
import epg.ViewInflater;
import app.sbox.leanback.trezorx.R;
import app.splash.LiveChannelFragment;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public final class EpgAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public LiveChannelFragment fragment;
    public String channelId = "";
    public ArrayList<JSONObject> epgs = new ArrayList<>();

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ProgramViewHolder programHolder = (ProgramViewHolder) holder;
        JSONObject epg = this.epgs.get(position);
        programHolder.bindProgram(epg);
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = ViewInflater.inflate(parent, "parent", viewType, parent, false);

        return new ProgramViewHolder(view, fragment);
    }

    public EpgAdapter(Context ctx, String chId, LiveChannelFragment fr){
        channelId = chId;
        fragment = fr;
        try {
            // Any exception from the repository leaves the list empty, so the adapter shows no
            // rows instead of failing.
            this.epgs = EpgRepository.Companion.getInstance().getProgramsAfter(channelId, new Date().getTime());
        }
        catch (Exception ex){
            this.epgs = new ArrayList<>();
        }
    }

    public int getItemCount() {
        return epgs.size();
    }

    /**
     * Every position returns the same layout id, which onCreateViewHolder passes to the inflater
     * as the layout to inflate.
     */
    public int getItemViewType(int viewType) {
        return R.layout.epg_gird_row;
    }

}
