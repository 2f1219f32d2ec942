package app.splash;

import fb.Intrinsics;
import g9.Function1;
import h9.Lambda;
import u8.Unit;

public final class ShapeConfigurator extends Lambda implements Function1 {
    public static final ShapeConfigurator INSTANCE = new ShapeConfigurator();

    public ShapeConfigurator() {
        super(1);
    }

    @Override // g9.Function1
    public Object d(Object obj) {
        t4.h_2 shapes = (t4.h_2) obj;
        Intrinsics.g(shapes, "$this$shapes");
        shapes.a(new u4.i_2.b_2(0.3f));
        shapes.c(new u4.b_2.c_2(0.1f, false, false, false, false, 30));
        shapes.b(new u4.e_2.c_2(0.3f, 0.0f, false, false, false, false, 62));
        return Unit.a;
    }
}
