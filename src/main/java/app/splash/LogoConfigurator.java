/*
 * A builder lambda for the logo of a vector QR code. When invoked on the logo scope, it sets a
 * camera drawable loaded through the fragment's resources, natural padding of 0.05, round corners
 * of 0.3 and a size of 0.3, then returns Unit. The fragment must be attached, because
 * requireContext throws otherwise.
 */
package app.splash;

import android.os.Build;

import app.sbox.leanback.trezorx.R;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

public final class LogoConfigurator extends Lambda implements Function1 {
    public final MainFragment mainFragment;

    public LogoConfigurator(MainFragment mainFragment) {
        super(1);
        this.mainFragment = mainFragment;
    }

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        com.github.alexzhirkevich.customqrgenerator.vector.dsl.QrVectorLogoBuilderScope logo = (com.github.alexzhirkevich.customqrgenerator.vector.dsl.QrVectorLogoBuilderScope) obj;
        Intrinsics.checkNotNullParameter(logo, "$this$logo");
        // Above API 22 one camera drawable is used; on API 22 and below a different one is used.
        int logoRes = Build.VERSION.SDK_INT > 22 ? R.drawable.baseline_camera_alt_24 : R.drawable.baseline_camera_alt_w;
        logo.setDrawable(this.mainFragment.requireContext().getResources().getDrawable(logoRes));
        logo.setPadding(new com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorLogoPadding.Natural(0.05f));
        logo.setShape(new com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorLogoShape.RoundCorners(0.3f));
        logo.setSize(0.3f);
        return Unit.INSTANCE;
    }
}
