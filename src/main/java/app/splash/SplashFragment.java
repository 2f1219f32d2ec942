/*
 * Splash screen that styles itself from the last saved style, resets network state, starts
 * background work and decides which profile to open. onCreateView binds the views and applies
 * background colour, background image, logo and text colour from ContentsManager's last style. It
 * then launches the YouTube addon setup and a device-check coroutine. resolveLastProfile is the
 * static step that picks a stored, unexpired profile and launches SplashLoadDataCoroutine, or else
 * adds a ProfileFragment over the main frame. onStart and onResume report the splash screen
 * through setWatching.
 */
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
import androidx.fragment.app.FragmentTransaction;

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
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import java.util.Date;
import java.util.Objects;

import org.json.JSONObject;

public final class SplashFragment extends Fragment {
    /**
     * Views bound in onCreateView; other methods read them behind null checks that throw Kotlin's
     * uninitialized-property exception if used earlier.
     */
    public ImageView bgImage;
    /**
     * Shine effect drawn on logoImage; it is replaced when a remote logo finishes loading.
     */
    public LogoShineDrawable logoDrawable;
    public ImageView logoImage;
    public TextView messageLabel;
    public ProgressBar progressBar;

    /**
     * Touches progressBar and commits fragment transactions, so it belongs on the main thread; the
     * fragment is passed in because the method is static.
     */
    public static void resolveLastProfile(SplashFragment splashFragment, boolean z, int i) {
        Objects.requireNonNull(splashFragment);
        ContentsManager.Companion.getInstance().setOperatorNotice("");
        ProgressBar progressBar = splashFragment.progressBar;
        if (progressBar != null) {
            progressBar.setProgress(15);
            // Holds the chosen id in a Ref so the coroutine launched at the end receives the same
            // holder with the final id, whichever branch set it.
            Ref.ObjectRef<String> profileIdRef = new Ref.ObjectRef<>();
            JSONObject appConfig = ContentsManager.Companion.getInstance().getAppConfig();
            String str = "";
            try {
                // A missing or JSON-null lastProfileId, or any read error, leaves the id as the
                // empty string.
                if (!appConfig.isNull("lastProfileId")) {
                    str = appConfig.getString("lastProfileId");
                }
            } catch (Exception unused) {
            }
            Intrinsics.checkNotNull(str);
            profileIdRef.element = str;
            boolean isEmpty = false;
            if (str.length() == 0) {
                isEmpty = true;
            }
            if (isEmpty || !ContentsManager.Companion.getInstance().getPageInfo().has((String) profileIdRef.element)) {
                // No usable last profile: fall back to the last known one.
                try {
                    // Takes the last element of the channel list and uses its "second_key" value
                    // as the id. With an empty list, size 0 gives get(-1), which throws and lands
                    // in the catch, opening the profile screen.
                    Object obj = ContentsManager.Companion.getInstance().getChannelList().get(ContentsManager.Companion.getInstance().getChannelList().size() - 1);
                    Intrinsics.checkNotNullExpressionValue(obj, "ContentsManager.getInsta…ance().profiles.size - 1)");
                    profileIdRef.element = ((JSONObject) obj).get("second_key").toString();
                } catch (Exception unused2) {
                    // With no candidate id at all, a ProfileFragment slides in over the main frame
                    // and loading stops here; add keeps the splash beneath it rather than
                    // replacing it.
                    ProfileFragment profileFragment = new ProfileFragment();
                    FragmentActivity fragmentActivity = SboxApplication.mainActivity;
                    Intrinsics.checkNotNull(fragmentActivity);
                    FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);
                    transaction.add(R.id.main_frame, profileFragment);
                    transaction.commit();
                    return;
                }
            }
            JSONObject profile = new JSONObject();
            boolean expired = true;
            try {
                // When the id, including a fallback one, has no entry in page info, getJSONObject
                // throws and expired stays true, sending the user to the profile screen.
                JSONObject candidate = ContentsManager.Companion.getInstance().getPageInfo().getJSONObject((String) profileIdRef.element);
                Intrinsics.checkNotNullExpressionValue(candidate, "ContentsManager.getInsta….getJSONObject(profileId)");
                Date date = new Date();
                // expire_date is stored in seconds
                if (candidate.getLong("expire_date") * 1000 > date.getTime()) {
                    // Example: expire_date 2000 becomes 2000000 ms and is compared with the
                    // current epoch milliseconds; the profile is kept only when that product is
                    // strictly later than now. A missing or non-numeric expire_date throws and
                    // counts as expired.
                    profile = candidate;
                    expired = false;
                }
            } catch (Exception unused3) {
            }
            if (expired) {
                ProfileFragment profileFragment2 = new ProfileFragment();
                FragmentActivity fragmentActivity2 = SboxApplication.mainActivity;
                Intrinsics.checkNotNull(fragmentActivity2);
                FragmentManager fragmentManager2 = fragmentActivity2.getSupportFragmentManager();
                FragmentTransaction transaction2 = fragmentManager2.beginTransaction();
                transaction2.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);
                transaction2.add(R.id.main_frame, profileFragment2);
                transaction2.commit();
                return;
            }
            // The profile becomes the catalog only after it is known to be unexpired.
            ContentsManager.Companion.getInstance().setCatalog(profile);
            try {
                // Stores the profile's style as lastStyle and saves config, so the next
                // onCreateView styles the splash from it; a profile without "style" skips this
                // without error.
                JSONObject style = profile.getJSONObject("style");
                ContentsManager.Companion.getInstance().getAppConfig().put("lastStyle", style);
                ContentsManager.Companion.getInstance().saveConfig();
            } catch (Exception unused4) {
            }
            // The data load is a coroutine on the main dispatcher, so it starts after this method
            // returns and reads the profile id from profileIdRef.
            BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getMain()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> new SplashLoadDataCoroutine(splashFragment, profileIdRef).load(scope, continuation));
            return;
        }
        // Reached only when progressBar is unset, that is, before onCreateView has bound it.
        Intrinsics.throwUninitializedPropertyAccessException("mProgressBar");
        throw null;
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        String str;
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        // Marks content as not loaded each time the splash view is built.
        ContentsManager.Companion.getInstance().setLoaded(false);
        View inflate = layoutInflater.inflate(R.layout.splash_fragment, viewGroup, false);
        View findViewById = inflate.findViewById(R.id.splashMsgLbl);
        Intrinsics.checkNotNullExpressionValue(findViewById, "view.findViewById<TextView>(R.id.splashMsgLbl)");
        this.messageLabel = (TextView) findViewById;
        View findViewById2 = inflate.findViewById(R.id.splashBgImg);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "view.findViewById<ImageView>(R.id.splashBgImg)");
        this.bgImage = (ImageView) findViewById2;
        View findViewById3 = inflate.findViewById(R.id.splashLogoImg);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "view.findViewById<ImageView>(R.id.splashLogoImg)");
        this.logoImage = (ImageView) findViewById3;
        View findViewById4 = inflate.findViewById(R.id.progressBar);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "view.findViewById<ProgressBar>(R.id.progressBar)");
        ProgressBar progressBar = (ProgressBar) findViewById4;
        this.progressBar = progressBar;
        AppResources.Companion appResources = AppResources.Companion;
        // The progress bar and Lottie animation start hidden (8 is View.GONE); resolveLastProfile
        // still writes progress to the hidden bar.
        progressBar.setVisibility(8);
        View findViewById5 = inflate.findViewById(R.id.lottieView);
        Intrinsics.checkNotNullExpressionValue(findViewById5, "view.findViewById<Lottie…ionView>(R.id.lottieView)");
        ((LottieAnimationView) findViewById5).setVisibility(8);
        TextView textView = this.messageLabel;
        if (textView != null) {
            textView.setText(R.string.msg_check_auth);
            // Each style key falls back to a default when it is absent, JSON null or unreadable:
            // "#1A1A1A" for sbgcolor, empty for sbg and logo, "#FFFFFF" for sfontcolor.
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
            Intrinsics.checkNotNull(str);
            try {
                ImageView imageView = this.bgImage;
                if (imageView != null) {
                    // Color.parseColor throws IllegalArgumentException on an unknown colour
                    // string, which switches to the splash_bg colour resource; "#1A1A1A" parses, a
                    // word like "abc" does not.
                    imageView.setBackgroundColor(Color.parseColor(str));
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mBgImg");
                    throw null;
                }
            } catch (Exception unused2) {
                ImageView imageView2 = this.bgImage;
                if (imageView2 != null) {
                    imageView2.setBackgroundColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.splash_bg));
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mBgImg");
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
            Intrinsics.checkNotNull(str2);
            // A background image URL, when present, is loaded by Glide into bgImage, drawn over
            // the background colour.
            if (!(str2.length() == 0)) {
                RequestBuilder<Drawable> bgRequest = Glide.with(this).load(str2);
                ImageView imageView3 = this.bgImage;
                if (imageView3 != null) {
                    bgRequest.into(imageView3);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mBgImg");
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
            Intrinsics.checkNotNull(str3);
            if (str3.length() == 0) {
                // With no logo URL, the bundled default logo is wrapped in a LogoShineDrawable
                // with shine width 50 and duration 800 and started at once.
                this.logoDrawable = new LogoShineDrawable(getContext(), AppResources.Companion.getDefaultLogo());
                this.logoDrawable.setShineWidth(50);
                LogoShineDrawable drawable = this.logoDrawable;
                Intrinsics.checkNotNull(drawable);
                drawable.setDuration(800);
                ImageView imageView4 = this.logoImage;
                if (imageView4 != null) {
                    imageView4.setImageDrawable(this.logoDrawable);
                    LogoShineDrawable drawable2 = this.logoDrawable;
                    Intrinsics.checkNotNull(drawable2);
                    drawable2.start(true);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mLogoImg");
                    throw null;
                }
            } else {
                // Integer.MIN_VALUE is Glide's Target.SIZE_ORIGINAL, so the remote logo is loaded
                // at its own size rather than scaled to the view.
                RequestBuilder<Drawable> logoRequest = Glide.with(this).load(str3).override(Integer.MIN_VALUE, Integer.MIN_VALUE);
                logoRequest.into(new CustomTarget<Drawable>(Integer.MIN_VALUE, Integer.MIN_VALUE) {

                    @Override
                    public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                        Intrinsics.checkNotNullParameter(drawable, "resource");
                        SplashFragment.this.logoDrawable = new LogoShineDrawable(drawable);
                        LogoShineDrawable drawable3 = SplashFragment.this.logoDrawable;
                        Intrinsics.checkNotNull(drawable3);
                        drawable3.setShineWidth(50);
                        LogoShineDrawable drawable4 = SplashFragment.this.logoDrawable;
                        Intrinsics.checkNotNull(drawable4);
                        drawable4.setDuration(800);
                        SplashFragment splashFragment = SplashFragment.this;
                        ImageView imageView = splashFragment.logoImage;
                        if (imageView != null) {
                            imageView.setImageDrawable(splashFragment.logoDrawable);
                            LogoShineDrawable drawable5 = SplashFragment.this.logoDrawable;
                            Intrinsics.checkNotNull(drawable5);
                            drawable5.start(true);
                            return;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("mLogoImg");
                        throw null;
                    }

                    @Override
                    public void onLoadCleared(Drawable drawable) {
                    }
                });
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
            Intrinsics.checkNotNull(str4);
            // An unparsable font colour is ignored, leaving the label's colour from the layout.
            try {
                TextView textView2 = this.messageLabel;
                if (textView2 != null) {
                    textView2.setTextColor(Color.parseColor(str4));
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mMsgLbl");
                    throw null;
                }
            } catch (Exception unused6) {
            }
            YoutubeAddon.Companion youtubeAddon = YoutubeAddon.Companion;
            // The YouTube addon setup runs on the IO dispatcher, off the main thread, and is not
            // awaited.
            BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new YoutubeAddonInitCoroutine(null));
            try {
                // Cancels and clears GoblinManager's held jobs before new work starts; a failure
                // here does not stop the splash.
                GoblinManager.Companion.getInstance().getJobHolder().cancelAndClear();
            } catch (Exception unused7) {
            }
            // DoH request state is emptied and replaced before initClients, so the clients are set
            // up after the reset.
            ContentsManager.Companion.getInstance().getDohReqInfos().clear();
            ContentsManager.Companion.getInstance().setDohReqInfo(new JSONObject());
            NetworkClient.Companion.getInstance().initClients();
            // The device check is launched last, after the network clients are initialized; on the
            // main dispatcher it runs after onCreateView returns.
            BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getMain()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> new CheckDevCoroutine(this).invoke(scope, continuation));
            return inflate;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mMsgLbl");
        throw null;
    }

    @Override // androidx.fragment.app.Fragment
    public void onStart() {
        super.onStart();
        // The screen info is rebuilt on every start and resume, so isBackground holds the
        // application's state at that moment.
        ContentsManager.Companion.getInstance().setWatching(buildScreenInfo());
    }

    /**
     * Builds {"screen":"splash","isBackground":...}, where isBackground is the application's
     * initialized flag; if the application instance is null or put fails, only the screen key is
     * sent.
     */
    public final JSONObject buildScreenInfo() {
        JSONObject screenInfo = JsonObjectsKt.jsonOf("screen", "splash");
        try {
            SboxApplication sboxApplication = SboxApplication.instance;
            Intrinsics.checkNotNull(sboxApplication);
            screenInfo.put("isBackground", sboxApplication.getInitialized());
        } catch (Exception unused) {
        }
        return screenInfo;
    }

    @Override // androidx.fragment.app.Fragment
    public void onResume() {
        super.onResume();
        ContentsManager.Companion.getInstance().setWatching(buildScreenInfo());
    }
}
