package app.sbox.leanback.trezorx.ui;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import resources.AppResources;

import fb.c_2;

public final class LogoLambda extends h9.j_2 implements g9.l_2 {
    public final ProfileFragment.InputQrCodeViewFragment fragment;

    public LogoLambda(ProfileFragment.InputQrCodeViewFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public Object d(Object receiver) {
        t4.f_2 $this$logo = (t4.f_2) receiver;
        c_2.g($this$logo, "$this$logo");

        Resources res = fragment.i0().getResources();
        AppResources.PackageLabels ar = AppResources.packageLabels;
        try {
            AppResources.drawableIds.containsKey("trezorx");
        } catch (Exception ignored) {}
        // The "trezorx" entry must exist and hold a Number, or the unboxing cast below throws.
        Object appName = AppResources.drawableIds.get("trezorx");
        c_2.d(appName);
        // The stored value is used as a drawable resource id, so it must refer to a resource in
        // this app's package.
        Drawable drawable = res.getDrawable(((Number) appName).intValue());
        $this$logo.a(drawable);

        u4.g_2.b_2 logoOffset = new u4.g_2.b_2(0.05F);
        $this$logo.b(logoOffset);

        u4.h_2.b_2 logoStyle = new u4.h_2.b_2(0.3F);
        $this$logo.d(logoStyle);

        $this$logo.c(0.3F);

        return u8.y_2.a;
    }
}
