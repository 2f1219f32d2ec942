/*
 * Shows a channel information overlay during live playback: the channel number, name and logo, the
 * current and next program from the EPG, and four action buttons. show() registers for EPG
 * updates, makes the overlay visible, fills it through refreshInfo() and starts a 2-second hide
 * timer that every key event on the buttons restarts; hide() undoes all three. Up and down keys on
 * a button step through ChannelCatalog's channel list with wrap-around, store the new channel as
 * the catalog's server info, redraw at once, release the player and start the new channel after a
 * 500 ms pause. refreshInfo() stores the channel id and current program, which onEpgUpdated() and
 * updateProgressBar() later read.
 */
package app.splash;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.sbox.leanback.trezorx.PlayerActivity;
import app.sbox.leanback.trezorx.R;
import app.sbox.leanback.trezorx.SboxApplication;
import app.channels.ChannelCatalog;
import app.channels.ContentsManager;
import app.channels.EpgRepository;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.Target;
import dispatch.RunnableDispatcher;
import kotlin.jvm.internal.Intrinsics;
import epg.DeferredRunnable;
import epg.TimeFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;

/**
 * Overlay fragment that is also the EPG listener, the key listener and the focus listener for its
 * own buttons, so each callback below acts on this one instance's shared fields.
 */
public final class LiveControlFragment extends Fragment implements EpgRepository.EpgListener, View.OnKeyListener, View.OnFocusChangeListener {
    public ViewGroup rootView;
    public TextView chNameLabel;
    public TextView chNumLabel;
    public ImageView chLogoImage;
    public ImageView rNetImage;
    public TextView progNameLabel;
    public TextView progStartLabel;
    public TextView progEndLabel;
    public ViewGroup progressView;
    public TextView nextProgNameLabel;
    public TextView nextProgStartLabel;
    public ViewGroup nextProgView;
    public ProgressBar progressBar;

    public ImageButton epgButton;
    public ImageButton favButton;
    public ImageButton lockButton;
    public ImageButton dvrButton;

    /**
     * True when a theme from 1 to 6 picked the alternative layout; refreshInfo() then switches
     * between the logo and the name label instead of showing both.
     */
    public boolean themedLayout;

    /**
     * Created with the looper of the thread that builds the fragment, so the hide runnable runs on
     * that thread.
     */
    public final Handler hideHandler = new Handler();
    /**
     * Posted 2000 ms after show() or any key event and cancelled by hide(); only one copy is
     * pending at a time because each post is preceded by removeCallbacks.
     */
    public final Runnable hideRunnable = new RunnableDispatcher(this);
    /**
     * Id of the channel last drawn by refreshInfo(); empty until then or when the server info has
     * no id, and used to filter EPG updates.
     */
    public String currentChannelId = "";
    /**
     * Current program entry from the EPG, or an empty object when none is known;
     * updateProgressBar() reads its start and end times.
     */
    public JSONObject currentEpg = new JSONObject();

    /**
     * Holds the delayed channel start queued by up or down keys; clearing it on each press keeps
     * only the latest choice pending.
     */
    public Handler keyHandler = new Handler();

    public LiveControlFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The theme number comes from the last style's "livethemeNo"; any failure, such as a
        // missing key or a null style, falls back to theme 0.
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View v;
        int theme;
        try {
            theme = ContentsManager.Companion.getInstance().getLastStyle().getInt("livethemeNo");
        } catch (Exception e){
            theme = 0;
        }

        // Themes 1..6 use the alternative layout with its own background
        if(theme>0&&theme<=6){
            // Themes 1 to 6 inflate the alternative layout; 0, negative values and anything above
            // 6 use the default layout and get no background from the switch below.
            v = inflater.inflate(R.layout.sbox_live_control_view2, container, false);
            Intrinsics.checkNotNullExpressionValue(v, "inflater.inflate(R.layou…_view2, container, false)");
            themedLayout = true;
        }else{
            v = inflater.inflate(R.layout.sbox_live_control_view, container, false);
            Intrinsics.checkNotNullExpressionValue(v, "inflater.inflate(R.layou…l_view, container, false)");
            themedLayout = false;
        }
        View root = v.findViewById(R.id.liveControlRootView);
        Intrinsics.checkNotNullExpressionValue(root, "view.findViewById<ViewGr…R.id.liveControlRootView)");
        rootView = (ViewGroup)root;

        switch (theme){
            case 1:
                rootView.setBackgroundResource(R.drawable.live_ctr_bg_theme01);
                break;
            case 2:
                rootView.setBackgroundResource(R.drawable.live_ctr_bg_theme02);
                break;
            case 3:
                rootView.setBackgroundResource(R.drawable.live_ctr_bg_theme03);
                break;
            case 4:
                rootView.setBackgroundResource(R.drawable.live_ctr_bg_theme04);
                break;
            case 5:
                rootView.setBackgroundResource(R.drawable.live_ctr_bg_theme05);
                break;
            case 6:
                rootView.setBackgroundResource(R.drawable.live_ctr_bg_theme06);
                break;
        }

        // Starts hidden; only show() makes the overlay visible, and isShowing() reports false
        // until then.
        rootView.setVisibility(View.GONE);

        View viewById = v.findViewById(R.id.liveCurrProgressView);
        Intrinsics.checkNotNullExpressionValue(viewById, "view.findViewById<ViewGr….id.liveCurrProgressView)");
        progressView = (ViewGroup)viewById;
        View viewById2 = v.findViewById(R.id.liveNextProgramView);
        Intrinsics.checkNotNullExpressionValue(viewById2, "view.findViewById<ViewGr…R.id.liveNextProgramView)");
        nextProgView = (ViewGroup)viewById2;
        View viewById3 = v.findViewById(R.id.chLogo);
        Intrinsics.checkNotNullExpressionValue(viewById3, "view.findViewById<ImageView>(R.id.chLogo)");
        chLogoImage = (ImageView)viewById3;
        View viewById4 = v.findViewById(R.id.chName);
        Intrinsics.checkNotNullExpressionValue(viewById4, "view.findViewById<TextView>(R.id.chName)");
        chNameLabel = (TextView)viewById4;
        View viewById5 = v.findViewById(R.id.chNum);
        Intrinsics.checkNotNullExpressionValue(viewById5, "view.findViewById<TextView>(R.id.chNum)");
        chNumLabel = (TextView)viewById5;
        View viewById6 = v.findViewById(R.id.rnetImg);
        Intrinsics.checkNotNullExpressionValue(viewById6, "view.findViewById<ImageView>(R.id.rnetImg)");
        rNetImage = (ImageView)viewById6;
        View viewById7 = v.findViewById(R.id.profileName);
        Intrinsics.checkNotNullExpressionValue(viewById7, "view.findViewById<TextView>(R.id.profileName)");
        progNameLabel = (TextView)viewById7;
        View viewById8 = v.findViewById(R.id.codeName);
        Intrinsics.checkNotNullExpressionValue(viewById8, "view.findViewById<TextView>(R.id.codeName)");
        progStartLabel = (TextView)viewById8;
        View viewById9 = v.findViewById(R.id.epgEndTime);
        Intrinsics.checkNotNullExpressionValue(viewById9, "view.findViewById<TextView>(R.id.epgEndTime)");
        progEndLabel = (TextView)viewById9;
        View viewById10 = v.findViewById(R.id.epgNextProgramName);
        Intrinsics.checkNotNullExpressionValue(viewById10, "view.findViewById<TextVi…(R.id.epgNextProgramName)");
        nextProgNameLabel = (TextView)viewById10;
        View viewById11 = v.findViewById(R.id.nextEpgStartTime);
        Intrinsics.checkNotNullExpressionValue(viewById11, "view.findViewById<TextView>(R.id.nextEpgStartTime)");
        nextProgStartLabel = (TextView)viewById11;
        View viewById12 = v.findViewById(R.id.progressBar);
        Intrinsics.checkNotNullExpressionValue(viewById12, "view.findViewById<ProgressBar>(R.id.progressBar)");
        progressBar = (ProgressBar)viewById12;
        View viewById13 = v.findViewById(R.id.epgListBtn);
        Intrinsics.checkNotNullExpressionValue(viewById13, "view.findViewById<ImageButton>(R.id.epgListBtn)");
        epgButton = (ImageButton)viewById13;
        View viewById14 = v.findViewById(R.id.favBtn);
        Intrinsics.checkNotNullExpressionValue(viewById14, "view.findViewById<ImageButton>(R.id.favBtn)");
        favButton = (ImageButton)viewById14;
        View viewById15 = v.findViewById(R.id.lockBtn);
        Intrinsics.checkNotNullExpressionValue(viewById15, "view.findViewById<ImageButton>(R.id.lockBtn)");
        lockButton = (ImageButton)viewById15;
        View viewById16 = v.findViewById(R.id.dvrBtn);
        Intrinsics.checkNotNullExpressionValue(viewById16, "view.findViewById<ImageButton>(R.id.dvrBtn)");
        dvrButton = (ImageButton)viewById16;

        // Each button gets this fragment as its focus listener, then as its key listener, then a
        // click listener; the null checks throw an uninitialized-property exception if a lookup
        // above left a field unset.
        ImageButton button = epgButton;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mEpgBtn");
        }

        button.setOnFocusChangeListener(this);
        button = favButton;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mFavBtn");
        }

        button.setOnFocusChangeListener(this);
        button = lockButton;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mLockBtn");

        }

        button.setOnFocusChangeListener(this);
        button = dvrButton;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mDvrBtn");

        }

        button.setOnFocusChangeListener(this);
        button = epgButton;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mEpgBtn");

        }

        button.setOnKeyListener(this);
        button = favButton;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mFavBtn");

        }

        button.setOnKeyListener(this);
        button = lockButton;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mLockBtn");

        }

        button.setOnKeyListener(this);
        button = dvrButton;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mDvrBtn");

        }

        button.setOnKeyListener(this);
        button = epgButton;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mEpgBtn");

        }

        // The EPG and lock buttons share one click listener class and the favorite and DVR buttons
        // another; the second argument, 0 or 1, tells the listener which button it serves.
        button.setOnClickListener(new ParentalLockClickListener(this, 0));
        button = favButton;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mFavBtn");

        }

        button.setOnClickListener(new PlayerFavoriteClickListener(this, 0));
        button = lockButton;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mLockBtn");

        }

        button.setOnClickListener(new ParentalLockClickListener(this, 1));
        button = dvrButton;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mDvrBtn");

        }

        button.setOnClickListener(new PlayerFavoriteClickListener(this, 1));
        return v;
    }

    @Override
    public boolean onKey(@Nullable View v, int keyCode, @Nullable KeyEvent event) {
        this.hideHandler.removeCallbacks(this.hideRunnable);
        this.hideHandler.postDelayed(this.hideRunnable, (long)2000);
        Intrinsics.checkNotNull(event);
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Previous channel, wrapping around to the last one
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                // Cancels a channel start still waiting from an earlier press, so fast repeated
                // presses only start the last channel reached.
                this.keyHandler.removeCallbacksAndMessages(null);
                ChannelCatalog catalog = ChannelCatalog.getInstance();
                JSONObject emptyChannel = new JSONObject();
                JSONObject channel;
                Object cha;

                try{
                    String chaId = catalog.getServerInfo().getString("id");
                    // indexOf compares with equals, which JSONObject does not override, so the
                    // match needs the same instance in both collections. With 5 channels and the
                    // current one at index 0, idx becomes -1 and wraps to 4; a channel that isn't
                    // found gives -1 - 1 = -2 and also wraps to the last.
                    int idx = catalog.getChannels().indexOf(catalog.getChannelsById().getJSONObject(chaId)) - 1;
                    if (idx < 0) {
                        idx = catalog.getChannels().size() - 1;
                    }
                    cha = catalog.getChannels().get(idx);
                    Intrinsics.checkNotNullExpressionValue(cha, "channels[index]");
                    channel = (JSONObject) cha;
                } catch(Exception e){
                    channel = emptyChannel;
                }

                // The catalog is updated and the overlay redrawn before playback changes, so the
                // new channel's details show during the 500 ms wait.
                ChannelCatalog.getInstance().setServerInfo(channel);
                this.refreshInfo();
                PlayerActivity playerActivity = SboxApplication.playerActivity;

                // Throws if no player activity is registered with the application, before the
                // player is released.
                Intrinsics.checkNotNull(playerActivity);
                playerActivity.releasePlayer();
                // The second argument, 1, is passed as it stands; the deferred runnable receives
                // the chosen channel after 500 ms unless another press clears it first.
                keyHandler.postDelayed(new DeferredRunnable(channel, 1), 500);
                return true;
            }

            // Next channel, wrapping around to the first one
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                keyHandler.removeCallbacksAndMessages(null);
                ChannelCatalog catalog = ChannelCatalog.getInstance();

                JSONObject emptyChannel = new JSONObject();
                boolean inRange = false;
                JSONObject channel;
                Object cha;

                try{
                    String chaId = catalog.getServerInfo().getString("id");
                    // With 5 channels and the current one at index 4, idx becomes 5, which is not
                    // below the size, so it wraps to 0; a channel not found in the list gives -1 +
                    // 1 = 0, the first channel.
                    int idx = catalog.getChannels().indexOf(catalog.getChannelsById().getJSONObject(chaId)) + 1;
                    if (idx < catalog.getChannels().size()) {
                        inRange = true;
                    }

                    if(!inRange){
                        idx = 0;
                    }

                    cha = catalog.getChannels().get(idx);
                    Intrinsics.checkNotNullExpressionValue(cha, "channels[index]");
                    channel = (JSONObject) cha;
                } catch(Exception e){
                    channel = emptyChannel;
                }

                ChannelCatalog.getInstance().setServerInfo(channel);
                this.refreshInfo();
                PlayerActivity playerActivity = SboxApplication.playerActivity;

                Intrinsics.checkNotNull(playerActivity);
                playerActivity.releasePlayer();
                keyHandler.postDelayed(new DeferredRunnable(channel, 1), 500);
                return true;
            }
        }

        // Non-D-pad keys and key releases fall through without being consumed.
        return false;
    }

    /**
     * Unregisters from EPG updates before hiding so a later update does not redraw the hidden
     * overlay; a channel start already queued on keyHandler is left pending.
     */
    public final void hide() {
        EpgRepository.Companion.getInstance().getListeners().remove(this);
        this.hideHandler.removeCallbacks(this.hideRunnable);
        ViewGroup root = rootView;
        if (root == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRootView");
        }

        root.setVisibility(View.GONE);
    }

    /**
     * Registers for EPG updates first, then draws the current channel, moves focus to the EPG
     * button and starts the 2000 ms hide timer.
     */
    public final void show() {
        EpgRepository.Companion.getInstance().getListeners().add(this);
        ViewGroup root = rootView;
        if (root == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRootView");
        }

        root.setVisibility(View.VISIBLE);
        this.refreshInfo();
        ImageButton button = epgButton;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mEpgBtn");
        }

        // Gives the D-pad a focused button to act on, which is what routes up and down keys into
        // onKey().
        button.requestFocus();
        this.hideHandler.removeCallbacks(this.hideRunnable);
        this.hideHandler.postDelayed(this.hideRunnable, (long)2000);
    }

    /**
     * Redraws every field from the catalog's current server info and the EPG; each JSON read falls
     * back to an empty or zero value, so a sparse channel object still produces a complete
     * overlay.
     */
    public final void refreshInfo() {
        ChannelCatalog channelCatalog = ChannelCatalog.getInstance();
        JSONObject si = channelCatalog.getServerInfo();

        String s;
        try {
            if (!si.isNull("id")) {
                s = si.getString("id");
            } else {
                s = "";
            }
        } catch (Exception e) {
            s = "";
        }
        // Stored before any view work so onEpgUpdated() and the EPG lookup below use the channel
        // being drawn.
        currentChannelId = s;

        TextView chName = chNameLabel;
        if (chName == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mChNameLbl");
        }
        String name;
        try {
            if (!si.isNull("name")) {
                name = si.getString("name");
            } else {
                // A missing name leaves the label empty rather than showing any placeholder.
                name = null;
            }
        } catch (Exception e) {
            name = null;
        }
        chName.setText(name);

        TextView chNum = chNumLabel;
        if (chNum == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mChNumLbl");
        }
        // Zero-padded to the number of digits of the highest channel number
        String numFormat = "%0" + ChannelCatalog.getInstance().getNumberWidth() + 'd';
        int num = 0;
        try {
            num = si.getInt("num");
        } catch (Exception e) {
        }
        // Arrays.copyOf only builds the one-element varargs array for String.format.
        chNum.setText(String.format(numFormat, Arrays.copyOf(new Object []{num}, 1)));

        String iconUrl;
        try {
            if (!si.isNull("icon")) {
                iconUrl = si.getString("icon");
            } else {
                iconUrl = "";
            }
        } catch (Exception e) {
            iconUrl = "";
        }

        // In the themed layout the name is shown and the logo hidden until a bitmap actually
        // arrives, so a slow or failed load never leaves both blank.
        if(themedLayout){
            chLogoImage.setVisibility(View.INVISIBLE);
            chNameLabel.setVisibility(View.VISIBLE);
        }

        if (iconUrl.length() == 0) {
            if(!themedLayout){
                ImageView logo = chLogoImage;
                if (logo == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mChLogoImg");
                }
                // Without an icon URL the default layout gets a generic TV drawable; the themed
                // layout keeps the name label instead.
                logo.setImageResource(R.drawable.ic_baseline_live_tv_w);
            }
        } else {
            try {
                // Loaded with the application context, so the request follows the application's
                // lifecycle rather than this fragment's.
                RequestBuilder<Bitmap> loc = Glide.with(SboxApplication.getAppContext()).asBitmap().load(iconUrl).listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, @Nullable Object model, @NonNull Target<Bitmap> target, boolean isFirstResource) {
                        // Fall back to the channel name when the logo can't be loaded
                        chLogoImage.setVisibility(View.INVISIBLE);
                        chNameLabel.setVisibility(View.VISIBLE);
                        // Returning true tells Glide the failure is handled, so it does not set
                        // the target's error drawable.
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(@NonNull Bitmap resource, @NonNull Object model, @NonNull Target<Bitmap> target, @NonNull DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide deliver the bitmap to the target below, which
                        // then runs setResource.
                        return false;
                    }
                });
                ImageView logoImage = this.chLogoImage;
                if (logoImage == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mChLogoImg");
                }

                loc.into(new BitmapImageViewTarget(logoImage){
                    @Override
                    protected void setResource(@Nullable Bitmap resource) {
                        // Only the themed layout swaps the name label for the logo once the bitmap
                        // is set; the default layout shows both.
                        if(themedLayout){
                            chLogoImage.setVisibility(View.VISIBLE);
                            chNameLabel.setVisibility(View.INVISIBLE);
                        }
                        view.setImageBitmap(resource);
                    }
                });
            } catch (Exception e){

            }
        }

        try{
            // A favorite channel gets the border heart drawable and any other channel the filled
            // one.
            if (ContentsManager.Companion.getInstance().isFavorite(si)) {
                ImageButton fav = favButton;
                if (fav == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mFavBtn");
                }

                fav.setImageResource(R.drawable.ic_baseline_favorite_border_w);
            } else {
                ImageButton fav = favButton;
                if (fav == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mFavBtn");
                }

                fav.setImageResource(R.drawable.ic_baseline_favorite_w);
            }

            // A locked channel gets the open-lock drawable and any other channel the closed-lock
            // one.
            if (ContentsManager.Companion.getInstance().isLocked(si)) {
                ImageButton ic_baseline_lock_open_w = lockButton;
                if (ic_baseline_lock_open_w == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mLockBtn");
                }

                ic_baseline_lock_open_w.setImageResource(R.drawable.ic_baseline_lock_open_w);
            } else {
                ImageButton lock = lockButton;
                if (lock == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mLockBtn");
                }

                lock.setImageResource(R.drawable.ic_baseline_lock_w);
            }


            TextView mProgNameLbl = progNameLabel;
            if (mProgNameLbl == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mProgNameLbl");
            }
            // Both titles are cleared first so a previous channel's program can't survive; the
            // empty checks after the try then choose the placeholder text and hide the program
            // rows.
            mProgNameLbl.setText("");

            TextView mNextProgName = nextProgNameLabel;
            if (mNextProgName == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mNextProgNameLbl");
            }
            mNextProgName.setText("");

            // Programs for the current channel from now on; the first entry is treated as the one
            // playing now and the second as the next one.
            ArrayList<JSONObject> epgs = EpgRepository.Companion.getInstance().getProgramsAfter(currentChannelId, (new Date()).getTime());

            if (epgs.size() > 0) {
                currentEpg = epgs.get(0);
                mProgNameLbl = progNameLabel;
                if (mProgNameLbl == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mProgNameLbl");
                }
                String title;
                try {
                    if (!currentEpg.isNull("title")) {
                        title = currentEpg.getString("title");
                    } else {
                        title = "";
                    }
                } catch (Exception e) {
                    title = "";
                }
                mProgNameLbl.setText(title);
                TextView mProgStartLbl = progStartLabel;
                if (mProgStartLbl == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mProgStartLbl");
                }

                long startMs = 0L;
                try {
                    startMs = currentEpg.getLong("startUtcMs");
                } catch (Exception e) {
                }
                // A missing start time formats 0 rather than leaving the label stale.
                mProgStartLbl.setText(TimeFormatter.format(startMs));

                TextView mProgEndLbl = progEndLabel;
                if (mProgEndLbl == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mProgEndLbl");
                }
                long endMs = 0L;
                try {
                    endMs = currentEpg.getLong("endUtcMs");
                } catch (Exception e) {
                }
                mProgEndLbl.setText(TimeFormatter.format(endMs));
                if (epgs.size() > 1) {
                    JSONObject nextEpg = epgs.get(1);
                    mNextProgName = nextProgNameLabel;
                    if (mNextProgName == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mNextProgNameLbl");
                    }
                    String nextTitle = "";
                    try {
                        if (!nextEpg.isNull("title")) {
                            nextTitle = nextEpg.getString("title");
                        }
                    } catch (Exception e) {
                    }
                    mNextProgName.setText(nextTitle);
                    TextView mNextProgStartLbl = nextProgStartLabel;
                    if (mNextProgStartLbl == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mNextProgStartLbl");
                    }
                    long nextStartMs = 0L;
                    try {
                        nextStartMs = nextEpg.getLong("startUtcMs");
                    } catch (Exception e) {
                    }
                    mNextProgStartLbl.setText(TimeFormatter.format(nextStartMs));
                    mNextProgStartLbl = nextProgStartLabel;
                    if (mNextProgStartLbl == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mNextProgStartLbl");
                    }

                    CharSequence nextStartText = mNextProgStartLbl.getText();

                    Intrinsics.checkNotNullExpressionValue(nextStartText, "mNextProgStartLbl.text");
                    // A non-empty next start time gets one trailing space appended, for example
                    // "21:30" becomes "21:30 ".
                    if (nextStartText.length() != 0) {
                        mNextProgStartLbl = nextProgStartLabel;
                        if (mNextProgStartLbl == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("mNextProgStartLbl");
                        }

                        StringBuilder builder = new StringBuilder();
                        mNextProgStartLbl.setText((builder.append(nextProgStartLabel.getText()).append(' ').toString()));
                    }

                    nextProgView.setVisibility(View.VISIBLE);
                    // Called in both branches so the bar reflects the program just stored in
                    // currentEpg.
                    updateProgressBar();
                } else {
                    nextProgView.setVisibility(View.INVISIBLE);
                    updateProgressBar();
                }
            } else {
                // With no program known, the empty object keeps updateProgressBar() from using the
                // previous channel's times.
                currentEpg = new JSONObject();
                String epgId = "";
                try {
                    if (!si.isNull("epgId")) {
                        epgId = si.getString("epgId");
                    }
                } catch (Exception e) {
                }
                // Queue an EPG request for channels that have EPG data not loaded yet
                if (epgId.length() != 0) {
                    if (!EpgRepository.Companion.getInstance().getEpgCache().has(currentChannelId)) {
                        EpgRepository.Companion.getInstance().getViewModel().getPriorityChannelIds().offer(currentChannelId);
                    }
                }
            }
        } catch (Exception e){
            // Any failure in the favorite, lock or EPG steps leaves the overlay without a current
            // program; labels already set above keep their values.
            currentEpg = new JSONObject();
        }

        TextView mProgNameLbl = progNameLabel;
        if (mProgNameLbl == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mProgNameLbl");
        }

        CharSequence progNameText = mProgNameLbl.getText();
        Intrinsics.checkNotNullExpressionValue(progNameText, "mProgNameLbl.text");
        // An empty title means no program was found, so both program rows are hidden and the
        // placeholder string is shown; requireContext() needs the fragment to be attached when
        // this happens.
        if (progNameText.length() == 0) {
            progressView.setVisibility(View.INVISIBLE);
            nextProgView.setVisibility(View.INVISIBLE);

            mProgNameLbl = progNameLabel;
            if (mProgNameLbl == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mProgNameLbl");
            }

            mProgNameLbl.setText(requireContext().getString(R.string.program_title_for_no_information));
        }

        TextView nextProgName = nextProgNameLabel;
        if (nextProgName == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mNextProgNameLbl");
        }
        CharSequence nextProgNameText = nextProgName.getText();
        Intrinsics.checkNotNullExpressionValue(nextProgNameText, "mNextProgNameLbl.text");
        // Hides the next row whenever there is no next title, including when only one program was
        // found.
        if (nextProgNameText.length() == 0) {
            nextProgView.setVisibility(View.INVISIBLE);
        }

        boolean hasArchive = false;
        try {
            // A missing or non-boolean "hasArchive" counts as false.
            hasArchive = si.getBoolean("hasArchive");
        } catch (Exception e) {
        }
        if (hasArchive) {
            ImageButton dvr = dvrButton;
            if (dvr == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mDvrBtn");
            }

            dvr.setVisibility(View.VISIBLE);
        } else {
            ImageButton dvr = dvrButton;
            if (dvr == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mDvrBtn");
            }

            // GONE rather than INVISIBLE, so the DVR button takes no space in the button row.
            dvr.setVisibility(View.GONE);
        }


    }

    @Override
    public void onEpgUpdated(String channelId) {
        if (!currentChannelId.equals(channelId)) {
            return;
        } else {
            refreshInfo();
        }
    }

    @Override
    @SuppressLint({"UseRequireInsteadOfGet"})
    public void onFocusChange(@Nullable View v, boolean hasFocus) {
        float scale;
        float alpha;
        float elevation;
        if (hasFocus) {
            scale = 1.4F;
            alpha = 1.0F;
            elevation = 0.0F;
        } else {
            scale = 1.0F;
            alpha = 0.5F;
            elevation = 10.0F;
        }

        Intrinsics.checkNotNull(v);
        v.setAlpha(alpha);
        v.setScaleX(scale);
        v.setScaleY(scale);
        v.setElevation(elevation);
    }

    @NonNull
    public final ImageView getRNetImage() {
        // Throws if called before onCreateView() has assigned the view.
        ImageView image = rNetImage;
        if (image == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rNetImg");
        }

        return image;
    }

    /**
     * True only while the root is VISIBLE; the initial GONE state and hide() both give false.
     */
    public final boolean isShowing() {
        ViewGroup root = rootView;
        if (root == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRootView");
        }

        return root.getVisibility() == View.VISIBLE;
    }

    /**
     * Sets the bar's maximum to the program's length and its progress to the time elapsed since it
     * started. For a program running from 0 to 3,600,000 ms with now at 900,000 ms, the max is
     * 3,600,000 and the progress 900,000, a quarter full. Durations and offsets are cast to int,
     * which holds up to about 24.8 days of milliseconds.
     */
    public final void updateProgressBar() {
        try {
            long startMs = currentEpg.getLong("startUtcMs");
            long endMs = currentEpg.getLong("endUtcMs");
            long nowMs = (new Date()).getTime();
            ProgressBar bar = progressBar;
            if (bar == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mProgressBar");
            }

            // ProgressBar clamps progress into 0..max, so a program that has already ended shows a
            // full bar.
            bar.setMax((int) (endMs - startMs));
            bar = progressBar;
            if (bar == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mProgressBar");
            }

            bar.setProgress((int) (nowMs - startMs));
            ViewGroup progress = progressView;
            if (progress == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mProgressView");
            }

            progress.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            ViewGroup progress = progressView;
            if (progress == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mProgressView");
            }

            progress.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Same value as the theme onCreateView() falls back to, which selects the default layout with
     * no themed background.
     */
    public static final int DEFAULT_THEME = 0;
}
