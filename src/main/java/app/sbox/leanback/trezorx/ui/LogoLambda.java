/*
 * Logo block for the QR code builder DSL: it loads the app's logo drawable through the captured
 * fragment's context and sets it on the logo scope, with padding, rounded corners and a relative
 * size. The fragment must be attached when invoke runs, because requireContext throws otherwise.
 */
package app.sbox.leanback.trezorx.ui;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import app.resources.AppResources;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;

public final class LogoLambda extends Lambda implements Function1 {
    public final ProfileFragment.InputQrCodeViewFragment fragment;

    public LogoLambda(ProfileFragment.InputQrCodeViewFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public Object invoke(Object receiver) {
        com.github.alexzhirkevich.customqrgenerator.vector.dsl.QrVectorLogoBuilderScope $this$logo = (com.github.alexzhirkevich.customqrgenerator.vector.dsl.QrVectorLogoBuilderScope) receiver;
        Intrinsics.checkNotNullParameter($this$logo, "$this$logo");

        Resources res = fragment.requireContext().getResources();
        AppResources.PackageLabels ar = AppResources.packageLabels;
        try {
            AppResources.drawableIds.containsKey("trezorx");
        } catch (Exception ignored) {}
        Object appName = AppResources.drawableIds.get("trezorx");
        // If the "trezorx" entry is missing, this throws a null-pointer error instead of passing a
        // bad id to getDrawable.
        Intrinsics.checkNotNull(appName);
        // The map value is a boxed number, read here as an int drawable resource id.
        Drawable drawable = res.getDrawable(((Number) appName).intValue());
        $this$logo.setDrawable(drawable);

        // Padding around the logo is given as a fraction (0.05), not in pixels.
        com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorLogoPadding.Natural logoOffset = new com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorLogoPadding.Natural(0.05F);
        $this$logo.setPadding(logoOffset);

        com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorLogoShape.RoundCorners logoStyle = new com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorLogoShape.RoundCorners(0.3F);
        $this$logo.setShape(logoStyle);

        // Size and corner radius are both 0.3, given as fractions rather than pixel values.
        $this$logo.setSize(0.3F);

        return Unit.INSTANCE;
    }
}
