/*
 * Lists profile codes from the app config's codeMap, skips any code flagged true in the content
 * manager's extras, and sorts the rest with the name-order comparator. Each row shows the profile
 * name, the code in upper case and an icon loaded with Glide. A default person drawable is used
 * when no icon URL is set or when loading fails. Rows are bound to ProfileCodeHolder, which
 * receives the row's JSON so that a click can copy its code into the fragment.
 */
package app.channels2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.channels.ContentsManager;
import epg.ViewInflater;
import app.sbox.leanback.trezorx.R;
import app.sbox.leanback.trezorx.SboxApplication;
import app.sbox.leanback.trezorx.ui.ProfileFragment;
import app.vod.xtream.NumOrNameComparator;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public final class ProfileCodeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ProfileFragment fragment;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder z_, int position) {
        ProfileCodeHolder holder = (ProfileCodeHolder) z_;
        // The holder keeps the same JSONObject as the list entry, so a click reads that entry's
        // current code.
        JSONObject codeInfo = this.codes.get(position);
        holder.codeInfo = codeInfo;
        TextView ppNameView = (TextView)holder.itemView.findViewById(R.id.profileName);
        String pname;
        try {
            // A missing or JSON-null name shows as empty text, as does any read failure.
            if (!codeInfo.isNull("name")) {
                pname = codeInfo.getString("name");
            } else {
                pname = "";
            }
        } catch (Exception ex) {
            pname = "";
        }
        ppNameView.setText(pname);

        TextView cnameView = (TextView)holder.itemView.findViewById(R.id.codeName);
        String cname;
        try {
            if (!codeInfo.isNull("code")) {
                cname = codeInfo.getString("code");
            } else {
                cname = "";
            }
        } catch (Exception ex) {
            cname = "";
        }
        // Locale.ROOT keeps upper-casing independent of the device language. Under a Turkish
        // locale, for example, 'i' would otherwise become a dotted capital İ.
        cname = cname.toUpperCase(Locale.ROOT);
        cnameView.setText(cname);

        String picUrl = "";
        try {
            if (!codeInfo.isNull("icon")) {
                picUrl = codeInfo.getString("icon");
            }
        } catch (Exception ex) {

        }

        ImageView iconView = (ImageView)holder.itemView.findViewById(R.id.logoImg);
        // An empty or absent icon URL goes straight to the default drawable without calling Glide.
        // A failed load shows the same drawable through error().
        if(picUrl.length() == 0){
            iconView.setImageResource(R.drawable.ic_baseline_person_w );
        }
        else {
            try {
                // Loads with the application context, so the request follows the application's
                // lifecycle rather than the fragment's.
                Glide.with(SboxApplication.getAppContext()).load(picUrl).error(R.drawable.ic_baseline_person_w).into( iconView);
            }
            catch (Exception ex){

            }
        }
        // Only focus and click listeners are attached here; the holder's key handler is not
        // registered.
        holder.itemView.setOnFocusChangeListener(holder);
        holder.itemView.setOnClickListener(holder);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = ViewInflater.inflate(parent, "parent", viewType, parent, false);

        return new ProfileCodeHolder(view, fragment);
    }

    @Override
    public int getItemCount() {
        return codes.size();
    }

    public int getItemViewType(int viewType) {
        return R.layout.code_gird_row;
    }

    public ArrayList<JSONObject> codes = new ArrayList<>();

    public ProfileCodeAdapter(Context ctx, ProfileFragment fr){
        ArrayList<JSONObject> ccodes = new ArrayList<>();
        try {
            // A missing codeMap, or any failure reading the config, lands in the outer catch and
            // leaves the list empty.
            JSONObject codeMap = ContentsManager.Companion.getInstance().getAppConfig().getJSONObject("codeMap");
            Iterator<String> iterator = codeMap.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    JSONObject codeInfo = codeMap.getJSONObject(key);
                    JSONObject extras = ContentsManager.Companion.getInstance().getExtras();
                    // Each codeMap value needs a code string. An entry without one is skipped by
                    // the inner catch.
                    String code = codeInfo.getString("code");
                    boolean locked = false;

                    // extras maps a code to a boolean. Absent or unreadable values keep locked
                    // false, so the code is listed. For example, extras {"ab": true} hides code
                    // ab, while an empty extras object hides nothing.
                    try {
                        locked = extras.getBoolean(code);
                    }catch (Exception ex){

                    }

                    if(!locked) {
                        ccodes.add(codeInfo);
                    }
                }catch (Exception ex){

                }
            }
        }catch (Exception ex){
            ccodes = new ArrayList<>();
        }
        this.codes=ccodes;
        // Sorted in place after filtering, so row positions follow NAME_ORDER rather than the
        // codeMap's key order.
        Collections.sort(codes, NumOrNameComparator.NAME_ORDER);
        fragment = fr;
    }
}
