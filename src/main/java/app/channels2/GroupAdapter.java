/*
 * Shows channel group names as tags in a grid whose column spans are measured first. getItemCount
 * reports 0 until GroupLayoutListener, on the RecyclerView's first layout pass, derives a column
 * width and sets measuringDone. Its change notice then binds every group. While groupState reports
 * measuring, each row is collapsed and given a TextWidthFitter. setupLayoutManager builds a
 * 52-column span grid from groupState's spans and makes the list visible. All holders share the
 * filter settings parsed in the constructor.
 */
package app.channels2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.channels.ChannelCatalog;
import app.channels.ContentsManager;
import epg.ViewInflater;
import x2.GroupState;
import x2.TextWidthFitter;
import app.sbox.leanback.trezorx.R;
import app.sbox.leanback.trezorx.widget.MultipleSpanGridLayoutManager;
import app.splash.GroupSetFragment;

import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ObservableProperty;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONObject;

public final class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Gates getItemCount. Only GroupLayoutListener sets it, after the column width is known.
     */
    public boolean measuringDone;
    public GroupState groupState;
    public GroupSetFragment channelFragment;

    /**
     * Observable wrapper for the measuring flag, with a back reference to its adapter.
     * getItemCount reads the plain measuringDone field, not this property.
     */
    public static final class MeasuringDoneProperty extends ObservableProperty<Boolean> {
        public final GroupAdapter adapter;

        public MeasuringDoneProperty(Boolean initialValue, GroupAdapter owner) {
            super(initialValue);
            this.adapter = owner;
        }

    }

    public final class GroupLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        public final RecyclerView recyclerView;

        public final GroupAdapter adapter;

        public void onGlobalLayout() {
            // Removed first so the measurement runs only on the first layout pass after each
            // registration.
            this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // Inner width is split into 52 columns by integer division. For example, a width of
            // 1080 with padding of 20 on each side gives (1080 - 40) / 52 = 20, and any remainder
            // is dropped.
            this.adapter.groupState.columnWidth = (this.recyclerView.getWidth() - this.recyclerView.getPaddingStart() - this.recyclerView.getPaddingEnd()) / 52;
            // Must be set before the change notice, because getItemCount() returns 0 until it is true.
            this.adapter.measuringDone = true;
            // tell the adapter's observers that the data set changed
            this.adapter.notifyDataSetChanged();
        }

        public GroupLayoutListener(RecyclerView view, GroupAdapter owner) {
            this.recyclerView=view;
            this.adapter=owner;
        }
    }

    /**
     * Kotlin property reference table for measuringDone, filled once in the static block below.
     */
    public static final KProperty[] propertyRefs;
    public final ReadWriteProperty measuringDoneProperty;

    static {
        KProperty[] refs = new KProperty[1];
        MutablePropertyReference1Impl measuringDoneRef = new MutablePropertyReference1Impl(GroupAdapter.class, "measuringDone", "getMeasuringDone()Z", 0);
        Objects.requireNonNull(Reflection.mutableProperty1(measuringDoneRef));
        refs[0] = measuringDoneRef;
        propertyRefs = refs;
    }

    public GroupAdapter(Context context, GroupSetFragment fr){
        // The property starts at false, matching the default of the measuringDone field.
        measuringDoneProperty = new MeasuringDoneProperty( Boolean.valueOf(false), this);
        channelFragment = fr;


        // Copies the catalog's group names in order. groupState is then created with the same
        // count.
        ArrayList<String> gnames = ChannelCatalog.Companion.getInstance().getGroupNames();
        int cnt = gnames.size();
        for(int i = 0; i<cnt;i++){
            this.groups.add(gnames.get(i));
        }
        this.groupState = new GroupState(this, this.groups.size());

        try {
            // Parses the filter map's string form into a JSONObject. On any failure, settings
            // keeps the empty object from its initializer.
            this.settings = new JSONObject(ContentsManager.Companion.getInstance().getGroupFilterMap().toString());
        } catch (Exception ex){
        }
    }

    public ArrayList<String> groups = new ArrayList<>();

    public JSONObject settings = new JSONObject();

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // setupLayoutManager reads the view back from the fragment instead of taking it as an
        // argument, so this assignment has to come before that call.
        channelFragment.recyclerView=recyclerView;
        // While measuring, the list stays invisible and gets no layout manager here. Otherwise the
        // span grid is set up at once.
        if (this.groupState.isMeasuring()) {
            recyclerView.setVisibility( View.INVISIBLE);
        } else {
            this.setupLayoutManager();
        }

        // Registered in both branches, so each attach triggers one width measurement and a full
        // rebind.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GroupLayoutListener(recyclerView, this));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
        // True during measuring. The label is bound with this flag, and the row is then prepared
        // for width fitting.
        boolean reveal = this.groupState.isMeasuring();
        String groupName = this.groups.get(position);
        categoryViewHolder.bindLabel(groupName, reveal);
        if (reveal) {
            GroupState state = this.groupState;
            TextView titleView = (TextView) categoryViewHolder.itemView;
            // Collapses the row to a height of 1 while measuring, before the fitter is attached to
            // the row's layout pass.
            titleView.getLayoutParams().height = 1;
            TextWidthFitter widthFitter = new TextWidthFitter(titleView, state, position);
            titleView.getViewTreeObserver().addOnGlobalLayoutListener(widthFitter);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = ViewInflater.inflate(parent, "parent", viewType, parent, false);

        return new CategoryViewHolder(view, this.settings, channelFragment);
    }

    public final void setupLayoutManager() {
        RecyclerView recyclerView = channelFragment.getRecyclerView();
        recyclerView.setVisibility(View.VISIBLE);
        Context context = recyclerView.getContext();
        // Uses 52 columns, the same count that columnWidth was derived from, with each group's
        // span taken from groupState.
        recyclerView.setLayoutManager(new MultipleSpanGridLayoutManager(context, 52, this.groupState.getSpans()));
    }

    @Override
    public int getItemCount() {
        // Nothing is bound until the first layout pass sets measuringDone.
        return measuringDone ? this.groups.size() : 0;
    }

    @Override
    public int getItemViewType(int viewType) {
        return R.layout.group_tag_row;
    }


}
