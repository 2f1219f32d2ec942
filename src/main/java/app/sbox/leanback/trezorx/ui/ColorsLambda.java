package app.sbox.leanback.trezorx.ui;

import java.util.List;

import fb.c_2;

public final class ColorsLambda extends h9.j_2 implements g9.l_2 {
    /**
     * Holds no state, so the one shared instance serves every call.
     */
    public static final ColorsLambda instance = new ColorsLambda();

    public ColorsLambda() {
        super(1);
    }

    @Override
    public Object d(Object receiver) {
        t4.e_2 $this$colors = (t4.e_2) receiver;
        c_2.g($this$colors, "$this$colors");
        // The gradient runs from the first color at position 0.0 to the second at 1.0, along the
        // left diagonal.
        u8.j_2[] colorStops = new u8.j_2[]{
                new u8.j_2(Float.valueOf(0.0F), c0.g_2.a(4278228616L)),
                new u8.j_2(Float.valueOf(1.0F), c0.g_2.a(4278211915L))
        };
        List gradientStops = androidx.appcompat.widget.k_2.o(colorStops);
        u4.c_2.a_2.a_3 orientation = u4.c_2.a_2.a_3.LeftDiagonal;
        $this$colors.a(new u4.c_2.a_2(gradientStops, orientation));
        return u8.y_2.a;
    }
}
