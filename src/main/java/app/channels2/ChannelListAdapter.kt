/*
 * Shows one channel group as rows of a RecyclerView. The constructor takes the group's list from
 * ChannelCatalog.groupMap and narrows it with the fragment's current search text, and applyFilter
 * can narrow it again later. channels keeps the full group, while filterChs holds the rows that
 * are counted and bound. Each bind reads the channel JSON defensively, falling back to empty or
 * default values, and asks ContentsManager and the catalog for lock, favourite and playing state.
 * ChannelViewHolder handles each row's input and shares the static selectedPosition with this
 * class for wrap-around navigation.
 */
package app.channels2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.SboxApplication
import app.splash.LiveChannelFragment
import com.bumptech.glide.Glide
import app.channels.ChannelCatalog
import app.channels.ContentsManager
import org.json.JSONObject

class ChannelListAdapter(context: Context, groupId: String,
                         listFragment: LiveChannelFragment?)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Kept so onCreateViewHolder can pass it to each ChannelViewHolder, which checks it for a
     * leading "*".
     */
    var groupId = ""
    var fragment: LiveChannelFragment? = null;
    /**
     * The group's full list, taken from groupMap by cast rather than copied; applyFilter reads
     * from it and never changes it.
     */
    var channels: ArrayList<JSONObject> = ArrayList<JSONObject>()
    /**
     * The rows on screen; getItemCount and onBindViewHolder index into this list, never into
     * channels.
     */
    var filterChs: ArrayList<JSONObject> = arrayListOf()

    companion object {
        // Shared by all adapters and holders: the last row position recorded by the D-pad handlers
        // in ChannelViewHolder, reset to 0 each time an adapter is built.
        var selectedPosition = 0
    }
    init {
         this. groupId = groupId
         this.channels = arrayListOf()
         this.filterChs= arrayListOf()
         selectedPosition = 0
         this.fragment = listFragment;
         // Any failure here, such as an unknown group id or a null fragment, leaves channels
         // empty; if it happens before applyFilter runs, filterChs also stays empty and the list
         // shows no rows.
         try {
            this.channels = (ChannelCatalog.getInstance().groupMap.get(groupId) as ArrayList<JSONObject>?)!!
             var filter = "";
             if (!listFragment!!.searchEdit.text.isNullOrEmpty()) {
                 filter = listFragment!!.searchEdit.text.toString();
             }
             applyFilter(filter);
        }catch (e: Exception){
            this.channels = arrayListOf()
        }
    }

    override fun getItemCount(): Int {
        return filterChs.size
    }

    /**
     * Returns the layout id itself so onCreateViewHolder can inflate it directly; every row uses
     * this one layout.
     */
    override fun getItemViewType(index: Int): Int {
        return R.layout.channel_gird_row
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val cviewHolder = holder as ChannelViewHolder
        val item = filterChs[position]
        cviewHolder.channel = item;
        val title: TextView = cviewHolder.itemView.findViewById(R.id.chName);
        var name: String? = null;
        try {
            // A missing or null name leaves name null, so the row shows no title.
            if (!item!!.isNull("name")) {
                name = item.getString("name");
            }
        } catch (e: Exception) {}
        title.setText(name);

        val groupName: TextView = cviewHolder.itemView.findViewById(R.id.groupName);
        var gname = "";
        try {
            if (!item!!.isNull("groupId")) {
                gname = item.getString("groupId");
            }
        } catch (e: Exception) {gname=""}
        // The group label appears only for holders built for a group id starting with "*", and
        // only when the channel has a non-empty groupId.
        if (gname.length > 0 && cviewHolder.isGroupMatch) {
            groupName.setText(gname);
            groupName.visibility = View.VISIBLE;
        } else {
            groupName.visibility = View.GONE;
        }

        val numberTitle: TextView = cviewHolder.itemView.findViewById<TextView>(R.id.chNum);
        // Builds a zero-padded format from the catalog's number width; with width 3 and num 7 the
        // text is "007", and a channel without num shows as "000".
        var format = "%0"
        format += ChannelCatalog.getInstance().numberWidth
        format += "d"
        var num = 0
        try {
            num = item!!.getInt("num");
        } catch (e: Exception) {}
        numberTitle.setText(String.format(format,num));

        val channelLogoImage: ImageView = cviewHolder.itemView.findViewById<ImageView>(R.id.chLogo);
        var rowImageUrl = "";
        try {
            if (!item!!.isNull("icon")) {
                rowImageUrl = item.getString("icon");
            }
        } catch (e: Exception) {}

        try {
            // Loads the logo at 128 pixels wide with the height left at its original size, showing
            // the TV icon while loading and on error; if Glide throws, the icon is set directly.
            Glide.with(SboxApplication.appContext)
                    .load(rowImageUrl)
                    .placeholder(R.drawable.ic_baseline_live_tv_w)
                    .error(R.drawable.ic_baseline_live_tv_w)
                    .override(128, Int.MIN_VALUE)
                    .into(channelLogoImage);
        } catch (e: java.lang.Exception) {
            channelLogoImage.setImageResource(R.drawable.ic_baseline_live_tv_w)
        }
        val lockIcon: ImageView = cviewHolder.itemView.findViewById<ImageView>(R.id.chBlock);
        if (ContentsManager.getInstance().isLocked(item)) {
            lockIcon.visibility = View.VISIBLE;
        } else {
            lockIcon.visibility = View.GONE;
        }

        val favIcon: ImageView = cviewHolder.itemView.findViewById<ImageView>(R.id.chFav);
        if (ContentsManager.getInstance().isFavorite(item)) {
            favIcon.visibility = View.VISIBLE;
        } else {
            favIcon.visibility = View.GONE;
        }

        val dvrIcon: ImageView = cviewHolder.itemView.findViewById<ImageView>(R.id.chDvr);
        var hasArchive = false
        try {
            hasArchive = item!!.getBoolean("hasArchive");
        } catch (e: Exception) {}
        if (hasArchive) {
            dvrIcon.visibility = View.VISIBLE;
        } else {
            dvrIcon.visibility = View.GONE;
        }
        val playIcon: ImageView = cviewHolder.itemView.findViewById<ImageView>(R.id.isPlayCh);
        try {
            // Marks the row whose id equals the id in the catalog's serverInfo; a missing id on
            // either side throws and hides the marker.
            if (ChannelCatalog.getInstance().serverInfo.getString("id") == item!!.getString("id")) {
                playIcon.setVisibility(View.VISIBLE)
            } else {
                playIcon.setVisibility(View.GONE)
            }
        } catch (e: java.lang.Exception) {
            playIcon.setVisibility(View.GONE)
        }
        // Listeners are set on every bind because holders are reused across positions; the holder
        // itself handles focus, click, long click and keys.
        cviewHolder.itemView.setOnFocusChangeListener(cviewHolder);
        cviewHolder.itemView.setOnClickListener(cviewHolder);
        cviewHolder.itemView.setOnLongClickListener(cviewHolder);
        cviewHolder.itemView.setOnKeyListener(cviewHolder);
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return ChannelViewHolder(itemView,fragment, groupId)
    }

    /**
     * A null or empty filter shows every channel. Otherwise it keeps the channels for which
     * a case-insensitive indexOf on the name does not return -1, and a channel without a name is tested as "".
     */
    fun applyFilter(filterString: String?) {
        // The empty case refills the existing filterChs list, while the other case replaces it
        // with a new list, so anything holding the old list reference does not see the change.
        if (filterString.isNullOrEmpty()) {
            filterChs.clear();
            filterChs.addAll(channels);
        } else {
            val filteredList: ArrayList<JSONObject>  = arrayListOf();
            for (i in 0 until channels.size) {
                try{
                    var chName = "";
                    try {
                        if (!channels[i].isNull("name")) {
                            chName = channels[i].getString("name")
                        }
                    } catch (e: java.lang.Exception){}
                    // Case-insensitive substring test: with filter "news", the names "CNN News"
                    // and "newsline" are kept and "Sport" is dropped.
                    if (chName.indexOf(filterString, 0, true) != -1) {
                        filteredList.add(channels[i]);
                    }
                }catch (e: Exception) {}
            }
            filterChs =  filteredList;
        }
        // Both branches end here, so the RecyclerView rebinds every row against the new filterChs.
        notifyDataSetChanged();
    }
}
