/*
 * Shapes block for the QR code builder DSL: it gives rounded corners to the dark modules, the
 * finder-pattern balls and their frames. One shared instance is exposed, since the lambda captures
 * no state.
 */
package app.sbox.leanback.trezorx.ui;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;

public final class ShapesLambda extends Lambda implements Function1 {
    public static final ShapesLambda instance = new ShapesLambda();

    public ShapesLambda() {
        super(1);
    }

    @Override
    public Object invoke(Object receiver) {
        com.github.alexzhirkevich.customqrgenerator.vector.dsl.QrVectorShapesBuilderScope $this$shapes = (com.github.alexzhirkevich.customqrgenerator.vector.dsl.QrVectorShapesBuilderScope) receiver;
        Intrinsics.checkNotNullParameter($this$shapes, "$this$shapes");
        // Corner radii are fractions of each shape: 0.3 for dark pixels and frames, and 0.25 for
        // the balls, so the balls come out slightly squarer.
        com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorPixelShape.RoundCorners baseShape = new com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorPixelShape.RoundCorners(0.3F);
        $this$shapes.setDarkPixel(baseShape);
        // The corner flags (and the frame width) keep their defaults.
        com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorBallShape.RoundCorners cornerShape = new com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorBallShape.RoundCorners(0.25F);
        $this$shapes.setBall(cornerShape);
        com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorFrameShape.RoundCorners frameShape = new com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorFrameShape.RoundCorners(0.3F);
        $this$shapes.setFrame(frameShape);
        // Returns Unit because Kotlin's Function1 contract requires a value; the work is done
        // through the scope's setters.
        return Unit.INSTANCE;
    }
}
