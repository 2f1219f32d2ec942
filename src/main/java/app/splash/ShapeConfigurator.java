/*
 * A builder lambda for the shapes of a vector QR code. It sets round corners of 0.3 for dark
 * pixels and frames and 0.1 for the balls, then returns Unit. It keeps no state, so the one shared
 * INSTANCE serves every call.
 */
package app.splash;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

public final class ShapeConfigurator extends Lambda implements Function1 {
    public static final ShapeConfigurator INSTANCE = new ShapeConfigurator();

    public ShapeConfigurator() {
        super(1);
    }

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        com.github.alexzhirkevich.customqrgenerator.vector.dsl.QrVectorShapesBuilderScope shapes = (com.github.alexzhirkevich.customqrgenerator.vector.dsl.QrVectorShapesBuilderScope) obj;
        Intrinsics.checkNotNullParameter(shapes, "$this$shapes");
        shapes.setDarkPixel(new com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorPixelShape.RoundCorners(0.3f));
        shapes.setBall(new com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorBallShape.RoundCorners(0.1f));
        shapes.setFrame(new com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorFrameShape.RoundCorners(0.3f));
        return Unit.INSTANCE;
    }
}
