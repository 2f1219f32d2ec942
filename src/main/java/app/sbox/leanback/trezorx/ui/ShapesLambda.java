package app.sbox.leanback.trezorx.ui;

import fb.c_2;

public final class ShapesLambda extends h9.j_2 implements g9.l_2 {
    /**
     * Holds no state, so the one shared instance serves every call.
     */
    public static final ShapesLambda instance = new ShapesLambda();

    public ShapesLambda() {
        super(1);
    }

    @Override
    public Object d(Object receiver) {
        t4.h_2 $this$shapes = (t4.h_2) receiver;
        c_2.g($this$shapes, "$this$shapes");
        u4.i_2.b_2 baseShape = new u4.i_2.b_2(0.3F);
        $this$shapes.a(baseShape);
        // The trailing 30 and 62 differ between the corner and frame shapes. Keep each with its
        // own constructor.
        u4.b_2.c_2 cornerShape = new u4.b_2.c_2(0.25F, false, false, false, false, 30);
        $this$shapes.c(cornerShape);
        u4.e_2.c_2 frameShape = new u4.e_2.c_2(0.3F, 0.0F, false, false, false, false, 62);
        $this$shapes.b(frameShape);
        return u8.y_2.a;
    }
}
