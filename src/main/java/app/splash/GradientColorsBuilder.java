package app.splash;

public final class GradientColorsBuilder extends h9.j_2 implements g9.l_2 {
    /**
     * Shared stateless instance. d fills the builder passed in as obj and returns u8.y_2.a.
     */
    public static final GradientColorsBuilder INSTANCE = new GradientColorsBuilder();

    public GradientColorsBuilder() {
        super(1);
    }

    // Two-stop colour gradient running along the left diagonal
    @Override // g9.l_2
    public Object d(Object obj) {
        t4.e_2 builder = (t4.e_2) obj;
        fb.c_2.g(builder, "$this$colors");
        // Stops sit at positions 0.0 and 1.0.
        builder.a(new u4.c_2.a_2(androidx.appcompat.widget.k_2.o(new u8.j_2[]{new u8.j_2(Float.valueOf(0.0f), c0.g_2.a(4278228616L)), new u8.j_2(Float.valueOf(1.0f), c0.g_2.a(4278211915L))}), u4.c_2.a_2.a_3.LeftDiagonal));
        return u8.y_2.a;
    }
}
