/*
 * Kotlin lambda object used as a colors block for a QR vector generator. Given the builder scope,
 * it sets the dark colour to a linear gradient and returns Unit.
 */
package app.splash;

public final class GradientColorsBuilder extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    /**
     * Shared stateless instance. invoke fills the builder passed in as obj and returns Unit.INSTANCE.
     */
    public static final GradientColorsBuilder INSTANCE = new GradientColorsBuilder();

    public GradientColorsBuilder() {
        // super(1) declares an arity of one argument, matching Function1.
        super(1);
    }

    // Two-stop colour gradient running along the left diagonal
    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        com.github.alexzhirkevich.customqrgenerator.vector.dsl.QrVectorColorsBuilderScope builder = (com.github.alexzhirkevich.customqrgenerator.vector.dsl.QrVectorColorsBuilderScope) obj;
        // Throws if invoked with null instead of a builder scope.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(builder, "$this$colors");
        // The stops sit at positions 0 and 1, so the first colour is at the start of the diagonal
        // and the second at its end, with a blend in between; both colours are built with
        // ColorKt.Color.
        builder.setDark(new com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorColor.LinearGradient(kotlin.collections.CollectionsKt.listOf(new kotlin.Pair[]{new kotlin.Pair(Float.valueOf(0.0f), com.github.alexzhirkevich.customqrgenerator.style.ColorKt.Color(4278228616L)), new kotlin.Pair(Float.valueOf(1.0f), com.github.alexzhirkevich.customqrgenerator.style.ColorKt.Color(4278211915L))}), com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorColor.LinearGradient.Orientation.LeftDiagonal));
        return kotlin.Unit.INSTANCE;
    }
}
