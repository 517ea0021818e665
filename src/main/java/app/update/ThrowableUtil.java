package app.update;

public abstract class ThrowableUtil {
    public static final M3.f_2 wrapFailure(Throwable t) {
        b4.h_2.e(t, "exception");
        return new M3.f_2(t);
    }

    public static final void throwOnFailure(Object result) {
        if (result instanceof M3.f_2) {
            throw ThrowableUtil.<RuntimeException>sneakyThrow(((M3.f_2) result).P);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
