/*
 * Colour block for the QR code builder DSL: given the colours scope, it paints the dark modules
 * with a two-stop linear gradient along the left diagonal. One shared instance is exposed, since
 * the lambda captures no state.
 */
package app.sbox.leanback.trezorx.ui;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;

public final class ColorsLambda extends Lambda implements Function1 {
    public static final ColorsLambda instance = new ColorsLambda();

    public ColorsLambda() {
        super(1);
    }

    @Override
    public Object invoke(Object receiver) {
        com.github.alexzhirkevich.customqrgenerator.vector.dsl.QrVectorColorsBuilderScope $this$colors = (com.github.alexzhirkevich.customqrgenerator.vector.dsl.QrVectorColorsBuilderScope) receiver;
        Intrinsics.checkNotNullParameter($this$colors, "$this$colors");
        // Each pair holds an offset along the gradient (0 at the start, 1 at the end) and a packed
        // colour value; the list keeps this order.
        kotlin.Pair[] colorStops = new kotlin.Pair[]{
                new kotlin.Pair(Float.valueOf(0.0F), com.github.alexzhirkevich.customqrgenerator.style.ColorKt.Color(4278228616L)),
                new kotlin.Pair(Float.valueOf(1.0F), com.github.alexzhirkevich.customqrgenerator.style.ColorKt.Color(4278211915L))
        };
        List gradientStops = kotlin.collections.CollectionsKt.listOf(colorStops);
        com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorColor.LinearGradient.Orientation orientation = com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorColor.LinearGradient.Orientation.LeftDiagonal;
        $this$colors.setDark(new com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorColor.LinearGradient(gradientStops, orientation));
        // Returns Unit because Kotlin's Function1 contract requires a return value, even though
        // the block works only through side effects on the scope.
        return Unit.INSTANCE;
    }
}
