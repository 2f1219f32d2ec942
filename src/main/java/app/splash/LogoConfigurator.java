package app.splash;

import android.os.Build;

import app.sbox.leanback.trezorx.R;

import fb.Intrinsics;
import g9.Function1;
import h9.Lambda;
import u8.Unit;

public final class LogoConfigurator extends Lambda implements Function1 {
    public final MainFragment mainFragment;

    public LogoConfigurator(MainFragment mainFragment) {
        super(1);
        this.mainFragment = mainFragment;
    }

    @Override // g9.Function1
    public Object d(Object obj) {
        t4.f_2 logo = (t4.f_2) obj;
        Intrinsics.g(logo, "$this$logo");
        int logoRes = Build.VERSION.SDK_INT > 22 ? R.drawable.baseline_camera_alt_24 : R.drawable.baseline_camera_alt_w;
        logo.a(this.mainFragment.i0().getResources().getDrawable(logoRes));
        logo.b(new u4.g_2.b_2(0.05f));
        logo.d(new u4.h_2.b_2(0.3f));
        logo.c(0.3f);
        return Unit.a;
    }
}
