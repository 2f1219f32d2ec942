package app.splash;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.addons.YoutubeAddon;
import app.addons.YoutubeAddonInitCoroutine;
import app.channels.ContentsManager;
import app.channels.GoblinManager;
import network.NetworkClient;
import app.resources.AppResources;
import app.sbox.leanback.trezorx.R;
import app.sbox.leanback.trezorx.SboxApplication;
import app.sbox.leanback.trezorx.ui.ProfileFragment;
import handlers.JsonObjectsKt;

import com.airbnb.lottie.LottieAnimationView;

import java.util.Date;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Splash screen. onCreateView applies the last saved style, resets the network state and starts
 * the init coroutine. resolveLastProfile then either loads a profile or opens ProfileFragment.
 */
public final class SplashFragment extends Fragment {
    public ImageView bgImage;
    public n8.c_2 logoDrawable;
    public ImageView logoImage;
    public TextView messageLabel;
    public ProgressBar progressBar;

    /**
     * Takes the id from "lastProfileId" and falls back to the last entry of profiles. A missing,
     * unknown or expired profile opens ProfileFragment instead of loading data. Needs progressBar
     * from onCreateView, or it ends in throw null.
     */
    public static void resolveLastProfile(SplashFragment splashFragment, boolean z, int i) {
        Objects.requireNonNull(splashFragment);
        ContentsManager.Companion.getInstance().operatorNotice = "";
        ProgressBar progressBar = splashFragment.progressBar;
        if (progressBar != null) {
            progressBar.setProgress(15);
            // Held in a reference so the load coroutine gets the final id, which may be the
            // fallback.
            h9.v_2 profileIdRef = new h9.v_2<>();
            JSONObject appConfig = ContentsManager.Companion.getInstance().getAppConfig();
            String str = "";
            // A missing key, or one that can't be read, leaves the id as "" rather than failing.
            try {
                if (!appConfig.isNull("lastProfileId")) {
                    str = appConfig.getString("lastProfileId");
                }
            } catch (Exception unused) {
            }
            fb.c_2.d(str);
            profileIdRef.element = str;
            boolean isEmpty = false;
            if (str.length() == 0) {
                isEmpty = true;
            }
            // An empty id and an id absent from pageInfo both count as no usable profile.
            if (isEmpty || !ContentsManager.Companion.getInstance().pageInfo.has((String) profileIdRef.element)) {
                // No usable last profile: fall back to the last known one.
                try {
                    // Throws when profiles is empty (index -1) or the entry lacks "second_key".
                    // Either case lands in the catch. A fallback id missing from pageInfo fails
                    // below instead, where getJSONObject throws.
                    Object obj = ContentsManager.Companion.getInstance().profiles.get(ContentsManager.Companion.getInstance().profiles.size() - 1);
                    fb.c_2.f(obj, "ContentsManager.getInsta…ance().profiles.size - 1)");
                    profileIdRef.element = ((JSONObject) obj).get("second_key").toString();
                } catch (Exception unused2) {
                    // Uses the same slide transition into main_frame as the expired path below.
                    ProfileFragment profileFragment = new ProfileFragment();
                    FragmentActivity fragmentActivity = SboxApplication.mainActivity;
                    fb.c_2.d(fragmentActivity);
                    FragmentManager fragmentManager = fragmentActivity.K();
                    androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(fragmentManager);
                    transaction.h(R.anim.slide_in_right, R.anim.slide_out_right);
                    transaction.b(R.id.main_frame, profileFragment);
                    transaction.d();
                    return;
                }
            }
            JSONObject profile = new JSONObject();
            // Starts true, so any read failure (unknown id, missing expire_date) counts as
            // expired. Example: expire_date 100 becomes 100000 ms and must exceed the current
            // time.
            boolean expired = true;
            try {
                JSONObject candidate = ContentsManager.Companion.getInstance().pageInfo.getJSONObject((String) profileIdRef.element);
                fb.c_2.f(candidate, "ContentsManager.getInsta….getJSONObject(profileId)");
                Date date = new Date();
                // expire_date is stored in seconds
                if (candidate.getLong("expire_date") * 1000 > date.getTime()) {
                    profile = candidate;
                    expired = false;
                }
            } catch (Exception unused3) {
            }
            // No data load starts for an expired or unreadable profile.
            if (expired) {
                ProfileFragment profileFragment2 = new ProfileFragment();
                FragmentActivity fragmentActivity2 = SboxApplication.mainActivity;
                fb.c_2.d(fragmentActivity2);
                FragmentManager fragmentManager2 = fragmentActivity2.K();
                androidx.fragment.app.a_2 transaction2 = new androidx.fragment.app.a_2(fragmentManager2);
                transaction2.h(R.anim.slide_in_right, R.anim.slide_out_right);
                transaction2.b(R.id.main_frame, profileFragment2);
                transaction2.d();
                return;
            }
            // catalog is set before the load coroutine starts.
            ContentsManager.Companion.getInstance().catalog = profile;
            try {
                // The style is saved as "lastStyle" so the next onCreateView can apply it. A
                // profile without "style" skips the save.
                JSONObject style = profile.getJSONObject("style");
                ContentsManager.Companion.getInstance().getAppConfig().put("lastStyle", style);
                ContentsManager.Companion.getInstance().saveConfig();
            } catch (Exception unused4) {
            }
            r9.a0_2 defaultDispatcher = r9.o0_2.a;
            e0.d_2.p(m0.d0_2.a(w9.o_2.a), null, 0, new SplashLoadDataCoroutine(splashFragment, profileIdRef, null), 3, null);
            return;
        }
        // Reached only when progressBar is null, that is, before onCreateView has run.
        fb.c_2.n("mProgressBar");
        throw null;
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        String str;
        fb.c_2.g(layoutInflater, "inflater");
        // The loaded flag is reset every time the splash view is built.
        ContentsManager.Companion.getInstance().loaded = false;
        View inflate = layoutInflater.inflate(R.layout.splash_fragment, viewGroup, false);
        View findViewById = inflate.findViewById(R.id.splashMsgLbl);
        fb.c_2.f(findViewById, "view.findViewById<TextView>(R.id.splashMsgLbl)");
        this.messageLabel = (TextView) findViewById;
        View findViewById2 = inflate.findViewById(R.id.splashBgImg);
        fb.c_2.f(findViewById2, "view.findViewById<ImageView>(R.id.splashBgImg)");
        this.bgImage = (ImageView) findViewById2;
        View findViewById3 = inflate.findViewById(R.id.splashLogoImg);
        fb.c_2.f(findViewById3, "view.findViewById<ImageView>(R.id.splashLogoImg)");
        this.logoImage = (ImageView) findViewById3;
        View findViewById4 = inflate.findViewById(R.id.progressBar);
        fb.c_2.f(findViewById4, "view.findViewById<ProgressBar>(R.id.progressBar)");
        ProgressBar progressBar = (ProgressBar) findViewById4;
        this.progressBar = progressBar;
        AppResources.Companion appResources = AppResources.Companion;
        // The progress bar and the Lottie view start hidden (8 is View.GONE).
        progressBar.setVisibility(8);
        View findViewById5 = inflate.findViewById(R.id.lottieView);
        fb.c_2.f(findViewById5, "view.findViewById<Lottie…ionView>(R.id.lottieView)");
        ((LottieAnimationView) findViewById5).setVisibility(8);
        TextView textView = this.messageLabel;
        if (textView != null) {
            textView.setText(R.string.msg_check_auth);
            // Each style field below falls back to a default when absent, null or not readable as
            // a string.
            JSONObject lastStyle = ContentsManager.Companion.getInstance().getLastStyle();
            try {
                if (!lastStyle.isNull("sbgcolor")) {
                    str = lastStyle.getString("sbgcolor");
                } else {
                    str = "#1A1A1A";
                }
            } catch (Exception unused) {
                str = "#1A1A1A";
            }
            fb.c_2.d(str);
            // parseColor throws on a malformed string. The splash_bg colour resource is used then.
            try {
                ImageView imageView = this.bgImage;
                if (imageView != null) {
                    imageView.setBackgroundColor(Color.parseColor(str));
                } else {
                    fb.c_2.n("mBgImg");
                    throw null;
                }
            } catch (Exception unused2) {
                ImageView imageView2 = this.bgImage;
                if (imageView2 != null) {
                    imageView2.setBackgroundColor(b0.a_2.b(i0(), R.color.splash_bg));
                } else {
                    fb.c_2.n("mBgImg");
                    throw null;
                }
            }
            String str2;
            try {
                if (!lastStyle.isNull("sbg")) {
                    str2 = lastStyle.getString("sbg");
                } else {
                    str2 = "";
                }
            } catch (Exception unused3) {
                str2 = "";
            }
            fb.c_2.d(str2);
            // A background image is requested only for a non-empty "sbg". It draws over the
            // background colour set above.
            if (!(str2.length() == 0)) {
                com.bumptech.glide.j_2<Drawable> bgRequest = com.bumptech.glide.c_2.f(this).p(str2);
                ImageView imageView3 = this.bgImage;
                if (imageView3 != null) {
                    bgRequest.K(imageView3);
                } else {
                    fb.c_2.n("mBgImg");
                    throw null;
                }
            }
            String str3 = "";
            try {
                if (!lastStyle.isNull("logo")) {
                    str3 = lastStyle.getString("logo");
                }
            } catch (Exception unused4) {
            }
            fb.c_2.d(str3);
            // With no logo URL the default logo is wrapped at once. With a URL the same d(50),
            // e(800), b(true) setup runs when Glide delivers the drawable.
            if (str3.length() == 0) {
                this.logoDrawable = new n8.c_2(o(), AppResources.Companion.getDefaultLogo());
                this.logoDrawable.d(50);
                n8.c_2 drawable = this.logoDrawable;
                fb.c_2.d(drawable);
                drawable.e(800);
                ImageView imageView4 = this.logoImage;
                if (imageView4 != null) {
                    imageView4.setImageDrawable(this.logoDrawable);
                    n8.c_2 drawable2 = this.logoDrawable;
                    fb.c_2.d(drawable2);
                    drawable2.b(true);
                } else {
                    fb.c_2.n("mLogoImg");
                    throw null;
                }
            } else {
                // Integer.MIN_VALUE for both sides is Glide's Target.SIZE_ORIGINAL, so the logo
                // loads at its own size.
                com.bumptech.glide.j_2 logoRequest = (com.bumptech.glide.j_2) com.bumptech.glide.c_2.f(this).p(str3).t(Integer.MIN_VALUE, Integer.MIN_VALUE);
                logoRequest.J(new k4.c_2(Integer.MIN_VALUE, Integer.MIN_VALUE) {

                    @Override
                    public void d(Object obj, l4.d_2 transition) {
                        Drawable drawable = (Drawable) obj;
                        fb.c_2.g(drawable, "resource");
                        SplashFragment.this.logoDrawable = new n8.c_2(drawable);
                        n8.c_2 drawable3 = SplashFragment.this.logoDrawable;
                        fb.c_2.d(drawable3);
                        drawable3.d(50);
                        n8.c_2 drawable4 = SplashFragment.this.logoDrawable;
                        fb.c_2.d(drawable4);
                        drawable4.e(800);
                        SplashFragment splashFragment = SplashFragment.this;
                        ImageView imageView = splashFragment.logoImage;
                        if (imageView != null) {
                            imageView.setImageDrawable(splashFragment.logoDrawable);
                            n8.c_2 drawable5 = SplashFragment.this.logoDrawable;
                            fb.c_2.d(drawable5);
                            drawable5.b(true);
                            return;
                        }
                        fb.c_2.n("mLogoImg");
                        throw null;
                    }

                    @Override
                    public void h(Drawable drawable) {
                    }
                }, null, logoRequest, n4.e_2.a);
            }
            String str4;
            try {
                if (!lastStyle.isNull("sfontcolor")) {
                    str4 = lastStyle.getString("sfontcolor");
                } else {
                    str4 = "#FFFFFF";
                }
            } catch (Exception unused5) {
                str4 = "#FFFFFF";
            }
            fb.c_2.d(str4);
            // An invalid "sfontcolor" is ignored, and the label keeps its layout colour.
            try {
                TextView textView2 = this.messageLabel;
                if (textView2 != null) {
                    textView2.setTextColor(Color.parseColor(str4));
                } else {
                    fb.c_2.n("mMsgLbl");
                    throw null;
                }
            } catch (Exception unused6) {
            }
            YoutubeAddon youtubeAddon = YoutubeAddon.INSTANCE;
            // The YouTube addon init is started separately from the splash init.
            e0.d_2.p(m0.d0_2.a(r9.o0_2.b), null, 0, new YoutubeAddonInitCoroutine(null), 3, null);
            // The previous session is closed before the clients are rebuilt. A failing close is
            // ignored.
            try {
                GoblinManager.Companion.getInstance().session.close();
            } catch (Exception unused7) {
            }
            // dohReqInfos and dohReqInfo are cleared before initClients rebuilds the network
            // clients.
            ContentsManager.Companion.getInstance().dohReqInfos.clear();
            ContentsManager.Companion.getInstance().dohReqInfo = new JSONObject();
            NetworkClient.Companion.getInstance().initClients();
            r9.a0_2 defaultDispatcher = r9.o0_2.a;
            // Splash init starts last, after the style and network reset.
            e0.d_2.p(m0.d0_2.a(w9.o_2.a), null, 0, new SplashInitCoroutine(this, null), 3, null);
            return inflate;
        }
        // Reached only when messageLabel is null.
        fb.c_2.n("mMsgLbl");
        throw null;
    }

    @Override // androidx.fragment.app.Fragment
    public void W() {
        this.H = true;
        ContentsManager.Companion.getInstance().setWatching(buildScreenInfo());
    }

    public final JSONObject buildScreenInfo() {
        // "isBackground" is added only when the application instance exists. Otherwise just
        // "screen" is sent.
        JSONObject screenInfo = JsonObjectsKt.jsonOf("screen", "splash");
        try {
            SboxApplication sboxApplication = SboxApplication.instance;
            fb.c_2.d(sboxApplication);
            screenInfo.put("isBackground", sboxApplication.isBackground);
        } catch (Exception unused) {
        }
        return screenInfo;
    }

    @Override // androidx.fragment.app.Fragment
    public void Y() {
        this.H = true;
        ContentsManager.Companion.getInstance().setWatching(buildScreenInfo());
    }
}
