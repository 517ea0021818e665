package app.update;

public abstract class ModeFactory {
    public static M3.b_2 create(M3.d_2 mode, a4.a_2 imageRequestFactory) {
        b4.h_2.e(mode, "mode");
        switch (mode.ordinal()) {
            case 0:
                return new M3.i(imageRequestFactory);
            case 1:
                M3.h_2 adapter = new M3.h_2();
                adapter.Q = M3.k.a;
                adapter.P = imageRequestFactory;

                return adapter;
            case 2:
                M3.m_2 adapter2 = new M3.m_2();
                adapter2.Q = M3.k.a;
                adapter2.P = imageRequestFactory;

                return adapter2;
            default:
                throw new F1.b_2();
        }
    }
}
