/*
 * Fragment that lets the user jump to a channel by typing its number on the remote. Digit keys
 * build a number string and show it in a text view. The channel catalog is then filtered to
 * channels whose number starts with that string, and the matches are listed in a grid. Every key
 * event restarts a 2-second timer; when it fires, clearInput removes the fragment from the player
 * activity's key listeners, empties the text and hides the root view. onCreateView must run first,
 * because onKey, clearInput and isRootVisible throw while the views or adapter are unset.
 */
package app.splash;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import app.sbox.leanback.trezorx.PlayerActivity;
import app.sbox.leanback.trezorx.R;
import app.sbox.leanback.trezorx.SboxApplication;
import epg.ViewInflater;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public final class NumInputFragment extends Fragment implements View.OnKeyListener {
    public static final int defaultIndex;
    public ChannelAdapter chAdapter;
    public VerticalGridView chGridView;
    public ViewGroup rootView;
    /**
     * Digits typed so far. Empty means no input, and filterChannels then leaves the list empty.
     */
    public String inputNum = "";
    public TextView inputNumText;
    /**
     * Bound to the looper of the thread that constructs the fragment, so clearRunnable runs on
     * that thread.
     */
    public final Handler handler = new Handler();

    /**
     * A single fixed instance, so that removeCallbacks in onKey and clearInput can cancel the
     * pending clear; a fresh lambda each time would not match it.
     */
    public final Runnable clearRunnable = this::clearInput;

    static {
        defaultIndex = 0;
    }

    @Override // android.view.View.OnKeyListener
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // The timer restarts on every key event, whether down or up and digit or not, so input
        // clears 2 seconds after the last key of any kind.
        this.handler.removeCallbacks(this.clearRunnable);
        this.handler.postDelayed(this.clearRunnable, 2000L);
        // A null event throws here, after the timer has already been restarted.
        kotlin.jvm.internal.Intrinsics.checkNotNull(event);
        // Only action 0, ACTION_DOWN, is handled, so each digit is added once per press and the
        // matching key-up returns false.
        if (event.getAction() != 0) {
            return false;
        }
        // Key codes 7..16 are the digits 0..9; a full-length number starts over with the new digit
        switch (keyCode) {
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                // For example, keyCode 12 gives digit 5. The length cap is the catalog's numberWidth.
                this.inputNum = this.inputNum.length() < app.channels.ChannelCatalog.getInstance().getNumberWidth() ? kotlin.jvm.internal.Intrinsics.stringPlus(this.inputNum, Integer.valueOf(keyCode - 7)) : String.valueOf(keyCode - 7);
                TextView textView = this.inputNumText;
                if (textView == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mInputNumText");
                    throw null;
                }
                // With numberWidth 3, pressing 1, 2, 3 and then 4 shows "1", "12", "123" and then
                // "4", because a full-length entry is replaced by the new digit.
                textView.setText(this.inputNum);
                // Any exception from filtering or selection, including the uninitialized-property
                // ones below, is swallowed, so the digit key still counts as handled.
                try {
                    ChannelAdapter channelAdapter = this.chAdapter;
                    if (channelAdapter == null) {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mChAdapter");
                        throw null;
                    }
                    channelAdapter.filterChannels(this.inputNum);
                    VerticalGridView verticalGridView = this.chGridView;
                    if (verticalGridView == null) {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mChGridView");
                        throw null;
                    }
                    // Selection moves back to the first match after each refilter.
                    verticalGridView.setSelectedPosition(0);
                } catch (Exception unused) {
                }
                // Digit keys are consumed; every other key returns false and is left unconsumed.
                return true;
            default:
                return false;
        }
    }

    /**
     * Ends an input session. It runs from clearRunnable after 2 seconds without keys and can also
     * be called directly. Throws if SboxApplication.playerActivity is null.
     */
    public final void clearInput() {
        PlayerActivity playerActivity = SboxApplication.playerActivity;
        kotlin.jvm.internal.Intrinsics.checkNotNull(playerActivity);
        // Once removed from keyListeners, this fragment gets no more key events through that list
        // until it is added again.
        playerActivity.keyListeners.remove(this);
        // Cancels any pending clear, so a direct call is not followed by a second clear later.
        this.handler.removeCallbacks(this.clearRunnable);
        this.inputNum = "";
        TextView textView = this.inputNumText;
        if (textView == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mInputNumText");
            throw null;
        }
        textView.setText("");
        ViewGroup viewGroup = this.rootView;
        if (viewGroup != null) {
            // 8 is View.GONE.
            viewGroup.setVisibility(8);
        } else {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mRootView");
            throw null;
        }
    }

    @Override
    // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(inflater, "inflater");
        View view = inflater.inflate(R.layout.num_input_framgment, container, false);
        ViewGroup viewGroup = (ViewGroup) view.findViewById(R.id.numInputRootView);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(viewGroup, "view.findViewById<ViewGr…p>(R.id.numInputRootView)");
        this.rootView = viewGroup;
        // The root starts hidden, so isRootVisible returns false until something makes it visible.
        viewGroup.setVisibility(8);
        View findViewById = view.findViewById(R.id.inputNumText);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(findViewById, "view.findViewById<TextView>(R.id.inputNumText)");
        this.inputNumText = (TextView) findViewById;
        // The adapter keeps this fragment and passes it to every row holder it creates.
        this.chAdapter = new ChannelAdapter(requireContext(), this);
        View findViewById2 = view.findViewById(R.id.chListView);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(findViewById2, "view.findViewById<Vertic…ridView>(R.id.chListView)");
        VerticalGridView verticalGridView = (VerticalGridView) findViewById2;
        this.chGridView = verticalGridView;
        // Pools up to 5 recycled rows. The key is the num_ch_row layout id, which getItemViewType
        // returns for every row.
        verticalGridView.getRecycledViewPool().setMaxRecycledViews(R.layout.num_ch_row, 5);
        VerticalGridView verticalGridView2 = this.chGridView;
        if (verticalGridView2 == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mChGridView");
            throw null;
        }
        ChannelAdapter channelAdapter = this.chAdapter;
        if (channelAdapter != null) {
            verticalGridView2.setAdapter(channelAdapter);
            return view;
        }
        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mChAdapter");
        throw null;
    }

    public final boolean isRootVisible() {
        ViewGroup viewGroup = this.rootView;
        if (viewGroup != null) {
            // 0 is View.VISIBLE; both INVISIBLE and GONE give false.
            return viewGroup.getVisibility() == 0;
        }
        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mRootView");
        throw null;
    }

    /**
     * Adapter over the channels that match the typed number; each row is a TextView bound from one
     * channel JSONObject.
     */
    public static final class ChannelAdapter extends RecyclerView.Adapter {
        /**
         * Current matches, rebuilt by filterChannels and read by getItemCount and
         * onBindViewHolder.
         */
        public final ArrayList<JSONObject> channels;
        public NumInputFragment fragment;

        /**
         * ctx is accepted but not stored.
         */
        public ChannelAdapter(Context ctx, NumInputFragment fragment) {
            this.channels = new ArrayList<>();
            this.fragment = fragment;
        }

        /**
         * Rebuilds channels for the typed prefix; an empty num leaves the list empty instead of
         * showing every channel.
         */
        public final void filterChannels(String num) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(num, "num");
            this.channels.clear();
            int i = 0;
            // i is used as a flag here: 1 means num is empty and the search is skipped.
            if (num.length() == 0) {
                i = 1;
            }
            if (i == 0) {
                ArrayList arrayList = new ArrayList();
                ArrayList arrayList2 = app.channels.ChannelCatalog.getInstance().getChannels();
                // Parsing and printing again drops leading zeros, so "007" matches the same
                // channels as "7". A value too large for an int throws NumberFormatException out
                // of this method, and onKey catches it.
                String valueOf = String.valueOf(Integer.parseInt(num));
                int size = arrayList2.size();
                int i2 = 0;
                while (i2 < size) {
                    int i3 = i2 + 1;
                    // A channel that fails to read or cast is skipped rather than ending the scan.
                    try {
                        Object obj = arrayList2.get(i2);
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(obj, "channels[i]");
                        JSONObject jSONObject = (JSONObject) obj;
                        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(jSONObject, "src");
                        kotlin.jvm.internal.Intrinsics.checkNotNullParameter("num", "key");
                        int channelNum = 0;
                        try {
                            // A channel without a readable int num counts as 0, so it matches only
                            // when the typed number is all zeros.
                            channelNum = jSONObject.getInt("num");
                        } catch (Exception unused) {
                        }
                        // Prefix test on the decimal text: typing 1 matches channels 1, 10 and 123
                        // but not 21. Ignoring case has no effect on digits.
                        if (kotlin.text.StringsKt.startsWith(String.valueOf(channelNum), valueOf, true)) {
                            arrayList.add(arrayList2.get(i2));
                        }
                    } catch (Exception unused2) {
                    }
                    i2 = i3;
                }
                // Matches keep the catalog's order.
                this.channels.addAll(arrayList);
            }
            // Notifies even for empty input, so the grid clears.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return this.channels.size();
        }

        @Override
        public int getItemViewType(int p) {
            // The layout id doubles as the view type, so onCreateViewHolder receives it as i and
            // inflates that layout.
            return R.layout.num_ch_row;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            // Binding overwrites profile, so a recycled holder refers to the channel it now shows.
            PlaybackItemViewHolder playbackItemViewHolder = (PlaybackItemViewHolder) viewHolder;
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(playbackItemViewHolder, "holder");
            JSONObject jSONObject = this.channels.get(i);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(jSONObject, "chList[position]");
            JSONObject jSONObject2 = jSONObject;
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(jSONObject2, "channel");
            playbackItemViewHolder.profile = jSONObject2;
            // The cast requires the root of the num_ch_row layout to be a TextView.
            TextView textView = (TextView) playbackItemViewHolder.itemView;
            StringBuilder sb = new StringBuilder();
            // The number is zero-padded to the catalog width numberWidth. With 3, channel 7 shows as
            // "007  Name".
            String format = new StringBuilder("%0").append(app.channels.ChannelCatalog.getInstance().getNumberWidth()).append('d').toString();
            Object[] objArr = new Object[1];
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(jSONObject2, "src");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter("num", "key");
            int channelNum = 0;
            try {
                channelNum = jSONObject2.getInt("num");
            } catch (Exception unused) {
            }
            objArr[0] = Integer.valueOf(channelNum);
            String format2 = String.format(format, Arrays.copyOf(objArr, 1));
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(format2, "format(format, *args)");
            sb.append((Object) format2).append("  ");
            // A missing or null name stays null and is appended as the text "null".
            String name = null;
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(jSONObject2, "src");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter("name", "key");
            try {
                if (!jSONObject2.isNull("name")) {
                    name = jSONObject2.getString("name");
                }
            } catch (Exception unused2) {
            }
            sb.append((Object) name);
            textView.setText(sb.toString());
            // The holder handles focus and clicks for its own row view.
            playbackItemViewHolder.itemView.setOnFocusChangeListener(playbackItemViewHolder);
            playbackItemViewHolder.itemView.setOnClickListener(playbackItemViewHolder);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int i) {
            // i is the num_ch_row layout id from getItemViewType, passed to ViewInflater.inflate
            // along with the parent.
            View view = ViewInflater.inflate(p, "parent", i, p, false);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(view, "itemView");
            NumInputFragment numInputFragment = this.fragment;
            return new PlaybackItemViewHolder(view, numInputFragment);
        }
    }
}
